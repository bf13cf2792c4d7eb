package com.mivorio.dev662530.app850641;

final class Audio415227$18
  implements Runnable
{
  final Audio415227 activity;
  final AudioItem item;

  Audio415227$18(Audio415227 paramAudio415227, AudioItem paramAudioItem)
  {
    this.activity = paramAudio415227;
    this.item = paramAudioItem;
  }

  /**
   * This fallback shows only the item's title and description. The button is updated before
   * trackInfoShown becomes true.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.removeTrackInfoIcon();
    this.activity.updateTrackInfoButton();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoGenre = "";
    this.activity.trackInfoDescription = this.item.description;
    // The text is refreshed before dialog 2 opens so it shows these values.
    this.activity.updateTrackInfoText();
    this.activity.trackInfoShown = true;
    this.activity.showDialog(2);
  }
}
