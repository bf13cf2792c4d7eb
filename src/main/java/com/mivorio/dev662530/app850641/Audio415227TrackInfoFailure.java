/*
 * Runnable for a track info look-up that yields nothing. It removes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev662530.app850641;

import android.widget.Toast;

final class Audio415227TrackInfoFailure
  implements Runnable
{
  final Audio415227 activity;

  Audio415227TrackInfoFailure(Audio415227 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed and no info dialog opens.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
