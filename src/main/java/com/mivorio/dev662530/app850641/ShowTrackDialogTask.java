/*
 * Runnable that refills and shows the track information dialog for one item using only its title
 * and description. Before redrawing the views it blanks the artist, album, year and shoutcast
 * fields.
 */
package com.mivorio.dev662530.app850641;

final class ShowTrackDialogTask implements Runnable
{
    final Audio415230 audio;
    final AudioItem item;

    ShowTrackDialogTask(Audio415230 a, AudioItem track)
    {
        audio = a;
        item = track;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfoDialog();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are updated only after every field is set, and before showDialog, so the dialog
        // opens with these values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
