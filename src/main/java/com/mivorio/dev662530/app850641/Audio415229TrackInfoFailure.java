/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info toast when no track info
 * can be read.
 */
package com.mivorio.dev662530.app850641;

import android.widget.Toast;

final class Audio415229TrackInfoFailure implements Runnable
{
	final Audio415229 outer;

	Audio415229TrackInfoFailure(Audio415229 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
