/*
 * Resolves theme attributes against a Context. Resource ids come from Theme.resolveAttribute, and
 * colours from a one-entry TypedArray that is recycled in every case. wrap builds a
 * ContextThemeWrapper so a caller can resolve attributes under another theme.
 */
package com.mivorio.dev662530.app850641;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme attributes: the toolbar theme, its text colours and the primary colour. */
final class ThemeAttrs {

	private ThemeAttrs() {}

	/** The resource id a theme attribute points to, or 0 when the theme does not set it. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references until a final value is reached.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	static Context wrap(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getPrimaryTextColor(Context context) {
		// Without a textColorPrimary entry, the fixed colour 0xDFFFFFFF is used.
		return getTextColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	static int getSecondaryTextColor(Context context, int fallback) {
		return getTextColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour value of an attribute such as colorPrimary, or 0 when the theme lacks it. */
	static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			// A missing attribute gives 0, which cannot be told apart from a transparent colour.
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	private static int getTextColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			ColorStateList colors = a.getColorStateList(0);
			// A null list means the attribute is unset, so the caller's fallback is used;
			// otherwise the state-less default colour is returned.
			return colors != null ? colors.getDefaultColor() : fallback;
		} finally {
			a.recycle();
		}
	}
}
