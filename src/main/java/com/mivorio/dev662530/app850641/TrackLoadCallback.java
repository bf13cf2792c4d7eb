/*
 * Listener that hands a successful lookup result for one item to the activity and, on failure,
 * records the failing path for two error codes.
 */
package com.mivorio.dev662530.app850641;

final class TrackLoadCallback implements FileChooserListener
{
    final Audio415230 audio;
    final AudioItem item;

    TrackLoadCallback(Audio415230 a, AudioItem track)
    {
        audio = a;
        item = track;
    }

    @Override
    public final void onResult(ShoutcastInfo urlInfo)
    {
        audio.onTrackInfoLoaded(item, urlInfo);
    }

    @Override
    public final void onError(String filePath, int errCode)
    {
        // Remember the path reported with error code ERROR_BAD_HTML or ERROR_IO
        if (errCode == ArtworkLoadTask.ERROR_BAD_HTML || errCode == ArtworkLoadTask.ERROR_IO)
        {
            audio.lastBadUrl = filePath;
        }
    }
}
