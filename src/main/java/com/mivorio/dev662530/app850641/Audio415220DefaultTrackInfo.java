/*
 * Runnable that shows dialog 2 for an item without any looked-up tags, after closing dialog 3 and
 * clearing the activity's pending item and info task.
 */
package com.mivorio.dev662530.app850641;

final class Audio415220DefaultTrackInfo implements Runnable
{
	final Audio415220 activity;
	final AudioItem audioItem;

	Audio415220DefaultTrackInfo(Audio415220 audio, AudioItem audioItem)
	{
		activity = audio;
		this.audioItem = audioItem;
	}

	/**
	 * Fallback path that shows dialog 2 using only the item's own title and description, with
	 * every track field blank.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.infoTask = null;
		
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// Blanked as well, so no value from an earlier item stays in the dialog.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
