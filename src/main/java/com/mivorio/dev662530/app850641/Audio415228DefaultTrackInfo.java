/*
 * Runnable posted when an item's tags are not read. It drops dialog 3, clears trackInfoItem, and
 * opens dialog 2 filled from the item's title and description.
 */
package com.mivorio.dev662530.app850641;

/**
 * Shows the same dialog as a null TrackInfo would, with empty artist, album and year. Here
 * trackInfoTask is cleared before the fields are set.
 */
final class Audio415228DefaultTrackInfo implements Runnable
{
	final Audio415228 owner;
	final AudioItem item;
	Audio415228DefaultTrackInfo(Audio415228 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}
	@Override
	public void run()
	{
		owner.removeDialog(3);
		owner.trackInfoItem = null;
		String artist = "";
		String album = "";
		String year = "";
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 and showingTrackInfo is set before showDialog(2).
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
