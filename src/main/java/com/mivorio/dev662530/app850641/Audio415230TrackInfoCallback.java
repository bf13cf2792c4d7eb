/*
 * Writes the track fields directly, but goes through Audio415230's hook methods for pendingItem,
 * trackInfoScrollY and infoTask. Those methods set them to null, 0 and null.
 */
package com.mivorio.dev662530.app850641;

/**
 * Fills audio's track info fields for one track, then shows dialog 2.
 */
final class Audio415230TrackInfoCallback implements TrackInfoListener
{
    final Audio415230 audio;
    final AudioItem item;

    Audio415230TrackInfoCallback(Audio415230 a, AudioItem track)
    {
        audio = a;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        // Called as soon as dialog 3 is gone, before any field is written.
        audio.resetTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year empty. Title and
        // description always come from the item.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // infoTask is cleared after showingTrackInfo is set and right before dialog 2 opens.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
