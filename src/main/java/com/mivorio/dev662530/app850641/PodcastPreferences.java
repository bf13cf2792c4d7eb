/*
 * Reads the chosen player type from the app's default shared preferences, falling back to STREAM
 * when nothing is stored.
 */
package com.mivorio.dev662530.app850641;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings, kept in the app's default preferences. */
final class PodcastPreferences {

	static final String PLAYER_TYPE = "PlayerType";

	private PodcastPreferences() {}

	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
