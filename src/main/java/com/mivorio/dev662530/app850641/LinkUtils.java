/*
 * Static helpers that open links in other apps: store links with a web fallback, browser links,
 * links to this app's own screens, and text-message intents built from sms links. targetStore and
 * alternateStorePrefix decide which store form a caller builds.
 */
package com.mivorio.dev662530.app850641;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links in other apps: store links, for the store that this build targets.
 */
public class LinkUtils {
    /** The store this build targets: "play", "amazon" or "alternate". */
    static String targetStore = "play";
    /** With the alternate store: the link prefix that a sub-link is appended to. */
    static String alternateStorePrefix = "";

    public static boolean isAmazonStore() {
        return "amazon".equals(targetStore);
    }

    public static boolean isAlternateStore() {
        return "alternate".equals(targetStore);
    }

    /** The Amazon path of a Play sub-link (details?id=... or developer?id=...), or "" if there is none. */
    public static String toAmazonPath(String subLink) {
        // A placeholder host lets Uri parse the sub-link's query: "details?id=com.x" gives id
        // "com.x" and returns "android?p=com.x".
        String id = Uri.parse("http://x/" + subLink).getQueryParameter("id");
        if (id == null || id.length() == 0) {
            return "";
        } else if (subLink.startsWith("details?")) {
            return "android?p=" + id;
        } else if (subLink.startsWith("developer?")) {
            // A developer id is encoded before it is placed in the query.
            return "android?s=" + Uri.encode(id) + "&showAll=1";
        }
        return "";
    }

    /** The alternate store's link for a sub-link, or null when no alternate store is set. */
    public static String getAlternateStoreUri(Context context, String subLink) {
        // An empty prefix means no alternate store; the context is not used.
        return alternateStorePrefix.length() == 0 ? null : alternateStorePrefix + subLink;
    }

    /** Views the store's own link, else its web link; a toast says when neither opens. */
    public static void openMarketLink(Context context, String primaryUri, String fallbackWebUri) {
        // The store app's own link is tried first; the web link only if no app handles it, then a
        // toast if neither does.
        try {
            context.startActivity(viewIntent(primaryUri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(fallbackWebUri));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Opens the URL in a browser. Throws ActivityNotFoundException when no app takes it.
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // CATEGORY_BROWSABLE limits the targets to apps that accept links from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    /**
     * Opens a screen of this app from a link such as mivorio://Html106282/page.html: the host
     * names the screen's class, and a path is handed on as the NAVIGATION_PAGE extra. False when
     * no screen of the app takes the link.
     */
    public static boolean openAppLink(Context context, Uri uri) {
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        // An empty or missing path adds no NAVIGATION_PAGE extra.
        if ((page != null) && !page.equals("")) {
            intent.putExtra(context.getPackageName() + ".NAVIGATION_PAGE", page);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * An intent that opens a text message to the link's recipients under the link's scheme
     * (sms or smsto); a "body" query parameter becomes the message text.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // The part after the scheme is split at the first "?": "123?body=Hi%20there" addresses
        // "smsto:123" with the decoded body "Hi there"; other parameters are ignored.
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + parts[0]));
        if (parts.length > 1) {
            for (String parameter : parts[1].split("&")) {
                if (parameter.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(parameter.substring(5)));
                }
            }
        }
        return intent;
    }
}
