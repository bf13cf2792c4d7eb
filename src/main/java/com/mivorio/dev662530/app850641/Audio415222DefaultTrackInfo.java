/*
 * Runnable that closes dialog 3, clears the owner's gettingTrackInfo and track-info task, and
 * fills the track-info fields with the item's title and description and blank artist, album, year
 * and stream text before showing dialog 2 scrolled to the top.
 */
package com.mivorio.dev662530.app850641;

final class Audio415222DefaultTrackInfo implements Runnable {
  final Audio415222 owner;
  final AudioItem item;

  Audio415222DefaultTrackInfo(Audio415222 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
          owner.removeDialog(3);
          owner.gettingTrackInfo = null;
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
