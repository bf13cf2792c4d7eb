/*
 * Both methods return the Uri they are given, the same object, whatever code is passed; nothing is
 * parsed or changed.
 */
package com.mivorio.dev662530.app850641;

import android.net.Uri;

/**
 * Rewrites links before Html106282 hands them to other apps. The meaning of the numeric codes is
 * not known, so each link is handed on as given.
 */
public class UriRewriter {
    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /** The link to give the external browser: the link itself. */
    public static Uri toExternal(Uri uri) {
        return uri;
    }
}
