/*
 * Opens the store page named by the Market272359_sublink string. LinkUtils decides which store
 * applies: an Amazon path, an alternate store URI, or Google Play. Each case gives
 * LinkUtils.openMarketLink a native store URI and a web fallback.
 */
package com.mivorio.dev662530.app850641;

import android.content.Context;
import android.widget.Toast;

public class Market272359 {
    public void runIntent(Context context) {
        String subLink = context.getApplicationContext().getResources().getString(R.string.Market272359_sublink);
        if (LinkUtils.isAmazonStore()) {
            String uri = LinkUtils.toAmazonPath(subLink);
            // An empty Amazon path shows a toast, while an empty or null alternate URI does
            // nothing.
            if (uri.length() > 0) {
                LinkUtils.openMarketLink(context, "amzn://apps/" + uri, "http://www.amazon.com/gp/mas/dl/" + uri);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (LinkUtils.isAlternateStore()) {
            String uri = LinkUtils.getAlternateStoreUri(context, subLink);
            if ((uri != null) && (!uri.equals(""))) {
                LinkUtils.openMarketLink(context, uri, uri);
            }
        } else {
            String marketUri = "market://" + subLink;
            String webLink = "http://play.google.com/store/" + subLink;
            if (subLink.startsWith("details?")) {
                webLink = "http://play.google.com/store/apps/" + subLink;
            } else if (subLink.startsWith("developer?")) {
                webLink = "http://play.google.com/store/apps/" + subLink;
            } else if (subLink.startsWith("dev?")) {
                webLink = "https://play.google.com/store/apps/" + subLink;
            }
    
            LinkUtils.openMarketLink(context, marketUri, webLink);
        }
    }
}
