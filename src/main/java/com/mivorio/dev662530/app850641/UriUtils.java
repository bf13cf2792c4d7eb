/*
 * Static helpers over android.net.Uri. They recognise the app's own scheme and the schemes a
 * WebView loads, build a short readable name for a link, and rebuild tel: links from their
 * dialable characters.
 */
package com.mivorio.dev662530.app850641;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the kinds of link that Html106282 meets apart and names them in its toasts.
 */
public class UriUtils {
    /** Links with this scheme open a screen of the app itself. */
    public static final String APP_SCHEME = "mivorio";
    /**
     * Names longer than this are cut to 49 characters plus an ellipsis, 50 in all.
     */
    private static final int MAX_DISPLAY_LENGTH = 50;

    public static boolean isAppLink(Uri uri) {
        // The comparison is case-sensitive, and a Uri with no scheme is never an app link.
        return APP_SCHEME.equals(uri.getScheme());
    }

    /**
     * Host and path where the link has a host, for example "example.com/page.html", else the part
     * after the scheme, for example the address of a mailto: link.
     */
    public static String getDisplayName(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return uri.getSchemeSpecificPart();
        }
        String path = uri.getPath();
        return (path == null) ? host : host + path;
    }

    /** Shortens a long display name so that it fits in a toast. */
    public static String formatDisplayName(String name) {
        if (name.length() <= MAX_DISPLAY_LENGTH) {
            return name;
        }
        // Example: a 60-character name keeps its first 49 characters and gains "…".
        return name.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** Keeps only what a dialer dials: digits, '+', '*', '#' and the pause and wait characters. */
    public static Uri normalizePhone(Uri uri) {
        // The scheme-specific part "12-34 56" becomes "123456"; the result is always a tel: Uri
        // with no fragment.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** True for the schemes that the WebView loads itself. */
    public static boolean loadsInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // The checks are case-sensitive; any other scheme, or none, gives false.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "data".equals(scheme) || "about".equals(scheme);
    }
}
