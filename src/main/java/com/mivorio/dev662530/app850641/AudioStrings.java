/*
 * Resolves a title string: the given resource, or the app's label when the id is -1.
 */
package com.mivorio.dev662530.app850641;

import android.content.Context;

/** The text that "listening to" falls back on when a screen has nothing else to share. */
final class AudioStrings {

	private AudioStrings() {}

	/** A string resource id, or -1 for the app's own label. */
	static String getTitle(Context context, int stringId) {
		if (stringId != -1)
			return context.getString(stringId);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
