/*
 * Receives the TrackInfo read for one item and moves it, with the item's own title and
 * description, into the owner's track info fields. It then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev662530.app850641;

final class Audio415223TrackInfoHandler implements TrackInfoListener {
	final Audio415223 owner;
	final AudioItem item;
	Audio415223TrackInfoHandler (Audio415223 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/**
	 * Fills in the info fields with the item title,
	 * description, and any results from the query,
	 * then shows the track info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 waits on the track info, dialog 2 shows it
		owner.removeDialog(3);
		// Cleared as soon as a result arrives, before any field is written.
		owner.pendingAudioItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position restarts at 0 for every new item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// trackInfoTask is dropped once its result has been used.
		owner.trackInfoTask = null;
		// showingTrackInfo is set before the dialog is shown.
		owner.showDialog(2);
	}
}
