/*
 * A Runnable that removes dialog 3, ends the track-info load and opens dialog 2 to add the item.
 */
package com.mivorio.dev662530.app850641;

final class Audio415231ShowDialogTask implements Runnable
{
	private final Audio415231 audio;
	private final AudioItem item;

	Audio415231ShowDialogTask(final Audio415231 audio, final AudioItem item)
	{
		this.audio = audio; this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.onTrackInfoLoadFinished();
		// Here prepareTrackDialog runs before the pending fields are filled, unlike in the
		// track-info listener. Only the path and type come from the item; the text fields are
		// emptied.
		audio.prepareTrackDialog();
		audio.pendingPath = item.url;
		audio.pendingTitle = "";
		audio.pendingArtist = "";
		audio.pendingAlbum = "";
		audio.pendingDescription = "";
		audio.pendingType = item.type;

		audio.applyTrackInfo();
		audio.addingTrack = true;

		audio.showDialog(2);
	}
}
