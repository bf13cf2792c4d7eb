/*
 * Handles an ArtworkLoadTask outcome for one item. Any status, including null after a failure,
 * goes to showTrackInfo, while onError keeps the failed address only for the fetch and page
 * errors.
 */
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
        // The item bound at construction pairs the status with the track it was requested for.
        activity.showTrackInfo(audioItem, shoutcastinfo);
    }

    /**
     * Error code and text come from ArtworkLoadTask.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Only the ERROR_BAD_HTML and ERROR_IO codes keep the response text
        if (i == ArtworkLoadTask.ERROR_BAD_HTML || i == ArtworkLoadTask.ERROR_IO)
        {
            // Other error codes leave lastBadHtml unchanged, so it keeps its earlier value.
            activity.lastBadHtml = s;
        }
    }
}
