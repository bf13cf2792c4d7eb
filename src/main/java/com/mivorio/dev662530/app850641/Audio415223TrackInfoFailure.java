/*
 * Runnable that closes dialog 3 when a track info look-up cannot run and reports
 * unable_to_get_track_info to the user instead.
 */
package com.mivorio.dev662530.app850641;

import android.widget.Toast;

final class  Audio415223TrackInfoFailure implements Runnable {
	final Audio415223 owner;
	Audio415223TrackInfoFailure (Audio415223 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		// Dialog 3 waits on the track info
		owner.removeDialog(3);
		// On this path no info dialog is shown, only a long toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
