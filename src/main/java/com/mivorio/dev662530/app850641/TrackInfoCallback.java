/*
 * Receives looked-up track details and copies them, with the item's title and description, into
 * the activity's track info fields. It then clears the pending lookup state and shows the track
 * info dialog.
 */
package com.mivorio.dev662530.app850641;

final class TrackInfoCallback implements TrackInfoListener {
	TrackInfoCallback(Audio415232 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio415232 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);

		audio.pendingItem = null;

		audio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.infoTask = null;

		audio.showDialog(2);
	}
}
