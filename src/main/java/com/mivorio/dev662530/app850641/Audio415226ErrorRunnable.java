/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev662530.app850641;

import android.widget.Toast;

final class Audio415226ErrorRunnable implements Runnable
{
    final Audio415226 owner;

    Audio415226ErrorRunnable(final Audio415226 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
