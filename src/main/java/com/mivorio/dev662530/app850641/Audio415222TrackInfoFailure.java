/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev662530.app850641;

import android.widget.Toast;

final class Audio415222TrackInfoFailure implements Runnable {
  final Audio415222 owner;

  Audio415222TrackInfoFailure(Audio415222 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
          owner.removeDialog(3);
          Toast.makeText(owner,
              R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
