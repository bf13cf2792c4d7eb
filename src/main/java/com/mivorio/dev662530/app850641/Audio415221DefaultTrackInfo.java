/*
 * Runnable that closes dialog 3, clears the owner's pending item and track-info task, and fills
 * the track-info fields with the item's title and description and blank artist, album, year and
 * stream text before showing dialog 2 scrolled to the top.
 */
package com.mivorio.dev662530.app850641;

final class Audio415221DefaultTrackInfo implements Runnable {
  final Audio415221 owner;
  final AudioItem item;

  Audio415221DefaultTrackInfo(Audio415221 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
          owner.removeDialog(3);
          owner.pendingItem = null;
          owner.trackInfoTask = null;
          owner.trackInfoTitle = item.title;
          owner. trackInfoArtist = "";
          owner. trackInfoAlbum  = "";
          owner. trackInfoYear   = "";
          owner. trackInfoShoutcast = "";
          owner. trackInfoDescription = item.description;
          owner.trackInfoScrollY = 0;
	          owner.showingTrackInfo = true;
        owner.showDialog(2);
        }
}
