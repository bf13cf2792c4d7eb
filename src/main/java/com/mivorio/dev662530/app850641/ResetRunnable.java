/*
 * Closes dialog 3 on audio and opens dialog 2 with the track info reset to the item's title and
 * description. It clears the artist, album, year and shoutcast fields and the scroll position.
 */
package com.mivorio.dev662530.app850641;

final class ResetRunnable implements Runnable {
	ResetRunnable(Audio415232 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio415232 audio;
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);
		
		audio.pendingItem = null;
		
		audio.infoTask = null;
		
		audio.trackInfoTitle = item.title;
		
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
