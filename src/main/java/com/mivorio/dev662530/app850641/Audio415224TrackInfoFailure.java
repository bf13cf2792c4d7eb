/*
 * Runnable that ends a track info look-up that has no result. Dialog 3 is closed and a toast
 * reports the failure, and every track info field is left as it was.
 */
package com.mivorio.dev662530.app850641;

import android.widget.Toast;

final class Audio415224TrackInfoFailure implements Runnable
{

    final Audio415224 activity;

    Audio415224TrackInfoFailure(Audio415224 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG, so the message stays up for the longer period.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
