/*
 * Runnable that opens dialog 2 for an item without a tag look-up. It closes dialog 3, clears
 * pendingItem and trackInfoTask, and fills only the title and description.
 */
package com.mivorio.dev662530.app850641;

final class Audio415227DefaultTrackInfo
  implements Runnable
{
  final Audio415227 activity;
  final AudioItem item;

  Audio415227DefaultTrackInfo(Audio415227 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * This fallback shows only the item's title and description. The task is cleared before
   * showingTrackInfo becomes true.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingItem = null;
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    // Artist, album, year and shoutcast are blanked so that nothing from the previous item appears
    // in dialog 2.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll position is reset before dialog 2 opens so it starts at the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
