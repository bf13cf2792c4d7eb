/*
 * Runnable posted for an item whose tags are not looked up. It swaps dialog 3 for dialog 2, and
 * along the way it calls three static access methods on Audio415223 with the owner.
 */
package com.mivorio.dev662530.app850641;

/**
 * Shows the info dialog with only the item's title and description; artist, album, year and
 * shoutcast are cleared.
 */
final class Audio415223DefaultTrackInfo implements Runnable {
	final Audio415223 owner;
	final AudioItem item;
	Audio415223DefaultTrackInfo (Audio415223 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		// Dialog 3 waits on the track info, dialog 2 shows it
		owner.removeDialog(3);
		Audio415223.access$5300 (owner);
		Audio415223.access$5500 (owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after every field is filled and before showingTrackInfo is set.
		Audio415223.access$5100 (owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
