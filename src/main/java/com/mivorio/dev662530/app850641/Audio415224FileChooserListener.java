package com.mivorio.dev662530.app850641;

final class Audio415224FileChooserListener implements FileChooserListener
{

    final Audio415224 activity;
    final AudioItem audioItem;

    Audio415224FileChooserListener(Audio415224 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(audioItem, shoutcastinfo);
    }

    /**
     * Error code and text come from ArtworkLoadTask.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Only the -3 and -1 codes keep the response text
        if (i == -3 || i == -1)
        {
            // Other error codes leave lastBadHtml unchanged, so it keeps its earlier value.
            activity.lastBadHtml = s;
        }
    }
}
