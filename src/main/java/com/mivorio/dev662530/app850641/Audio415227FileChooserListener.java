/*
 * Passes the result of an ArtworkLoadTask for one item back to Audio415227. Every status,
 * including null after a failure, goes with the item to showTrackInfo, and failed fetches leave
 * their address in lastBadHtml.
 */
package com.mivorio.dev662530.app850641;

final class Audio415227FileChooserListener
  implements FileChooserListener
{
  final Audio415227 activity;
  final AudioItem item;

  Audio415227FileChooserListener(Audio415227 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_BAD_HTML and ERROR_IO are recorded as lastBadHtml. Every other status is ignored.
    if ((code == ArtworkLoadTask.ERROR_BAD_HTML) || (code == ArtworkLoadTask.ERROR_IO))
      this.activity.lastBadHtml = url;
  }
}
