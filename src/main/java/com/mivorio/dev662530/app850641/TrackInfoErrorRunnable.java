/*
 * Closes dialog 3 on audio and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev662530.app850641;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Audio415232 audio) {
		this.audio = audio;
	}

	final Audio415232 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
