/*
 * Runnable that opens dialog 2 for an item without reading its tags. It closes dialog 3, clears
 * gettingTrackInfo and infoTask on the activity, and fills the track info fields from the item
 * alone.
 */
package com.mivorio.dev662530.app850641;

final class Audio415224DefaultTrackInfo implements Runnable
{

    final Audio415224 activity;
    final AudioItem audioItem;

    Audio415224DefaultTrackInfo(Audio415224 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.gettingTrackInfo = null;
        activity.infoTask = null;
        // This is the same as the track info path, but with no lookup: only the title and
        // description are filled and every other field is blank.
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Zeroed along with the fields so that dialog 2 starts at its top, the same as on the
        // look-up path.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
