/*
 * Runnable that closes the dialog and shows a long toast saying the track information could not be
 * fetched.
 */
package com.mivorio.dev662530.app850641;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio415230 audio;

    TrackInfoErrorTask(Audio415230 a)
    {
        audio = a;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
