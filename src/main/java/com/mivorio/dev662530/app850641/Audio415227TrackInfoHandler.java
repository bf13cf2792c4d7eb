/*
 * Takes the TrackInfo read for one item and copies it, with the item's own title and description,
 * into Audio415227's track info fields. It clears pendingItem and trackInfoTask around the switch
 * from dialog 3 to dialog 2.
 */
package com.mivorio.dev662530.app850641;

final class Audio415227TrackInfoHandler
  implements TrackInfoListener
{
  final Audio415227 activity;
  final AudioItem item;

  Audio415227TrackInfoHandler(Audio415227 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Removes dialog 3 before showing dialog 2.
    this.activity.removeDialog(3);
    // pendingItem is released as soon as the result arrives, before any field is written.
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // With null info, artist, album and year are blanked. The stream block is always blank.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // All fields and the scroll position are updated before the flag and dialog, so dialog 2 shows current
    // values.
    this.activity.showingTrackInfo = true;
    // trackInfoTask is cleared only after the flag is set, just before the dialog opens.
    this.activity.trackInfoTask = null;
    this.activity.showDialog(2);
  }
}
