/*
 * Runnable that ends a track info look-up that produced nothing: it closes dialog 3 and tells the
 * user with a toast instead of opening dialog 2.
 */
package com.mivorio.dev662530.app850641;

import android.widget.Toast;

final class Audio415220TrackInfoFailure implements Runnable
{
	final Audio415220 activity;

	Audio415220TrackInfoFailure(Audio415220 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3, then shows a long toast (duration 1).
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
