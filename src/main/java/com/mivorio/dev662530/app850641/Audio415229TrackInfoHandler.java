/*
 * Receives the TrackInfo read for one item and copies it, with the item's own title and
 * description, into Audio415229's dialog fields. It clears pendingItem and currentTask before
 * dialog 2 replaces dialog 3.
 */
package com.mivorio.dev662530.app850641;

final class Audio415229TrackInfoHandler implements TrackInfoListener
{
	final Audio415229 outer;
	final AudioItem item;

	Audio415229TrackInfoHandler(Audio415229 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Removes dialog 3 before dialog 2 is shown with the fetched details.
		outer.removeDialog(3);
		// pendingItem is cleared as soon as the result arrives, while currentTask is cleared only
		// after showingTrackInfo is set.
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// If no track info comes back, the metadata fields are blanked so nothing from an earlier
		// track remains.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// This is always blank on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Every newly shown item starts at scroll offset 0.
		outer.trackInfoScrollY = 0;
		// Set before showDialog, so the dialog is built with the flag already true.
		outer.showingTrackInfo = true;
		outer.currentTask = null;
		outer.showDialog(2);
	}

}
