/*
 * Takes the result of a track-info lookup, closes dialog 3, and clears gettingTrackInfo and the
 * task. It copies the item's title and description and the result's artist, album and year into
 * the owner, then opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev662530.app850641;

final class Audio415222TrackInfoHandler implements TrackInfoListener {
  final Audio415222 owner;
  final AudioItem item;

  Audio415222TrackInfoHandler(Audio415222 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
          owner.removeDialog(3);
          owner.gettingTrackInfo = null;
          owner.trackInfoTitle = item.title;
          // A null result still opens the dialog, just with blank artist, album and year.
          if (trackInfo != null) {
	            owner. trackInfoArtist = trackInfo.artist;
	            owner. trackInfoAlbum  = trackInfo.album;
	            owner. trackInfoYear   = trackInfo.year;
	          } else {
	            owner. trackInfoArtist = "";
	            owner. trackInfoAlbum  = "";
	            owner. trackInfoYear   = "";
	          }
          owner. trackInfoShoutcast = "";
          owner. trackInfoDescription = item.description;
          owner.trackInfoScrollY = 0;
          owner.showingTrackInfo = true;
          owner.trackInfoTask = null;
        owner.showDialog(2);
        }
}
