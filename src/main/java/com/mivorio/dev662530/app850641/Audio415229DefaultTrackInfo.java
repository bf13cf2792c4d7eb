/*
 * Runnable posted for an item whose tags are not looked up. It drops dialog 3, clears pendingItem
 * and currentTask, fills only the title and description, and opens dialog 2.
 */
package com.mivorio.dev662530.app850641;

final class Audio415229DefaultTrackInfo implements Runnable
{
	final Audio415229 outer;
	final AudioItem item;

	Audio415229DefaultTrackInfo(Audio415229 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	/**
	 * Fallback that shows dialog 2 with only the item's title and description.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.currentTask = null;
		outer.trackInfoTitle = item.title;
		// All metadata is blanked so no earlier track's details are shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 and showingTrackInfo is set before showDialog(2).
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
