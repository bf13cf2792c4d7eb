/*
 * Runnable used when no track info can be read. It builds the unable_to_get_track_info toast with
 * Toast.LENGTH_LONG and shows it once dialog 3 is gone.
 */
package com.mivorio.dev662530.app850641;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the track-info fields stay unchanged and dialog 2 is
 * not shown.
 */
final class Audio415228TrackInfoFailure implements Runnable
{
	final Audio415228 owner;
	Audio415228TrackInfoFailure(Audio415228 _owner)
	{
		owner = _owner;
	}
	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast errorToast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		errorToast.show();
	}
}
