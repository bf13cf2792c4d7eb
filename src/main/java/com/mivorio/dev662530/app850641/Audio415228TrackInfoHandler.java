/*
 * Applies one TrackInfo result to Audio415228's dialog fields for the item it was created with. It
 * clears trackInfoItem at the start and trackInfoTask just before dialog 2 opens.
 */
package com.mivorio.dev662530.app850641;

/**
 * Fills the owner's track-info fields and shows dialog 2 after removing dialog 3. When info is
 * null, artist, album and year become empty strings.
 */
final class Audio415228TrackInfoHandler implements TrackInfoListener
{
	final Audio415228 owner;
	final AudioItem item;
	Audio415228TrackInfoHandler(Audio415228 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}
	@Override
	public void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.trackInfoItem = null;
		// The locals start empty and are overwritten only when info is not null, so both branches
		// write the same three fields.
		String artist = "";
		String album = "";
		String year = "";
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			artist = info.artist;
			album = info.album;
			year = info.year;
			owner.trackInfoArtist = artist;
			owner.trackInfoAlbum = album;
			owner.trackInfoYear = year;
		}
		else
		{
			owner.trackInfoArtist = artist;
			owner.trackInfoAlbum = album;
			owner.trackInfoYear = year;
		}
		// Always cleared on this path. The fields are set before trackInfoScrollY and showDialog
		// so the dialog shows these values.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset goes back to 0 for each new item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
