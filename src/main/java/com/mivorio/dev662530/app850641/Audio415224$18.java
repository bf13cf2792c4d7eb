package com.mivorio.dev662530.app850641;

final class Audio415224$18 implements Runnable
{

    final Audio415224 activity;
    final AudioItem audioItem;

    Audio415224$18(Audio415224 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio415224.access$5300(activity);
        Audio415224.access$5500(activity);
        // This is the same as the track info path, but with no lookup: only the title and
        // description are filled and every other field is blank.
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio415224.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
