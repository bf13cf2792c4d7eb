/*
 * A Runnable that removes dialog 3 from the activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev662530.app850641;

import android.widget.Toast;

final class Audio415231ErrorToast implements Runnable
{
	private final Audio415231 audio;

	Audio415231ErrorToast(final Audio415231 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
