package com.mivorio.dev662530.app850641;

/**
 * Shows the same dialog as a null TrackInfo would, with empty artist, album and year. Here
 * prepareTrackInfo runs before the fields are set.
 */
final class Audio415228$18 implements Runnable
{
	final Audio415228 owner;
	final AudioItem item;
	Audio415228$18(Audio415228 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}
	@Override
	public void run()
	{
		owner.removeDialog(3);
		Audio415228.dismissLoadingDialog(owner);
		String artist = "";
		String album = "";
		String year = "";
		Audio415228.prepareTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio415228.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
