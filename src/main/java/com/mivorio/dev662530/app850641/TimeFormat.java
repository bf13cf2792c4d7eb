/*
 * Clamps negative input to zero and drops leftover milliseconds. For example, 3725000 gives
 * 1:02:05 and 65999 gives 1:05; Locale.US keeps the digits ASCII.
 */
package com.mivorio.dev662530.app850641;

/** Formats a player position or duration in milliseconds as m:ss, or h:mm:ss from one hour on. */
final class TimeFormat {

	private TimeFormat() {}

	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
