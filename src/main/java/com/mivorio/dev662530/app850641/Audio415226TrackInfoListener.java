/*
 * Handles a finished track-info lookup for one item by removing dialog 3, cancelling the lookup,
 * copying the item's title and description plus any artist, album and year from the result, then
 * preparing and showing dialog 2.
 */
package com.mivorio.dev662530.app850641;

final class Audio415226TrackInfoListener implements TrackInfoListener
{
    final Audio415226 owner;
    final AudioItem item;

    Audio415226TrackInfoListener(final Audio415226 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelGetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, just with empty artist, album and year fields.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.finishGetTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
