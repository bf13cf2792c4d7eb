/*
 * On receiving track info, removes dialog 3, fills the activity's pending fields and opens dialog
 * 2 to add the item.
 */
package com.mivorio.dev662530.app850641;

final class Audio415231TrackInfoListener implements TrackInfoListener
{
	private final Audio415231 audio;
	private final AudioItem item;

	Audio415231TrackInfoListener(final Audio415231 audio, final AudioItem item)
	{
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.onTrackInfoLoadFinished();
		audio.pendingPath = item.url;
		// A null result leaves the title, artist and album as empty strings, not null. The
		// description is emptied in both cases.
		if (trackInfo != null)
		{
			audio.pendingTitle = trackInfo.title;
			audio.pendingArtist = trackInfo.artist;
			audio.pendingAlbum = trackInfo.album;
		}
		else
		{
			audio.pendingTitle = "";
			audio.pendingArtist = "";
			audio.pendingAlbum = "";
		}
		audio.pendingDescription = "";
		audio.pendingType = item.type;

		audio.applyTrackInfo();
		audio.addingTrack = true;

		// Runs after applyTrackInfo here, while the show-dialog task calls it before filling the
		// fields.
		audio.prepareTrackDialog();
		audio.showDialog(2);
	}
}
