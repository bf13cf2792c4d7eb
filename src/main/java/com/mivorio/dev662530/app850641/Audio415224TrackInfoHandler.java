/*
 * Receives the TrackInfo read for one item and writes it, with the item's title and description,
 * into the activity's fields. It clears gettingTrackInfo and infoTask and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev662530.app850641;

final class Audio415224TrackInfoHandler implements TrackInfoListener
{

    final Audio415224 activity;
    final AudioItem audioItem;

    Audio415224TrackInfoHandler(Audio415224 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // gettingTrackInfo is cleared before any field is written, while infoTask is cleared only
        // after showingTrackInfo is set.
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = audioItem.title;
        // A null trackinfo blanks artist, album and year rather than keeping values from an
        // earlier item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and the title and description always come from
        // the audio item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Each newly shown item starts at scroll offset 0, whatever offset the last dialog had.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        // All fields are set before dialog 2 is shown.
        activity.showDialog(2);
    }
}
