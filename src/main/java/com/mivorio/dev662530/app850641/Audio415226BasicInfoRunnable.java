/*
 * Fills the owner's track-info fields from the item alone, blanking artist, album, year and
 * Shoutcast text, after cancelling any pending lookup and removing dialog 3, then marks the info
 * as showing and shows dialog 2.
 */
package com.mivorio.dev662530.app850641;

final class Audio415226BasicInfoRunnable implements Runnable
{
    final Audio415226 owner;
    final AudioItem item;

    Audio415226BasicInfoRunnable(final Audio415226 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelGetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.finishGetTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
