/*
 * Receives the TrackInfo read for one item and copies its artist, album and year, plus the item's
 * own title and description, into the activity's fields. It then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev662530.app850641;

final class Audio415220TrackInfoHandler implements TrackInfoListener
{
	final Audio415220 activity;
	final AudioItem audioItem;

	Audio415220TrackInfoHandler(Audio415220 audio, AudioItem audioItem)
	{
		activity = audio;
		this.audioItem = audioItem;
	}

	/**
	 * A null trackInfo leaves the title, artist and album empty, but the item title and
	 * description are still shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.pendingItem = null;
		
		activity.trackInfoTitle = audioItem.title;
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared on every call, so no value from an earlier item stays in this field.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		// The fields must be filled before the scroll offset is reset and before dialog 2 is shown.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.infoTask = null;

		activity.showDialog(2);
	}
}
