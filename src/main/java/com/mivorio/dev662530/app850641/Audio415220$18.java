package com.mivorio.dev662530.app850641;

final class Audio415220$18 implements Runnable
{
	final Audio415220 activity;
	final AudioItem audioItem;

	Audio415220$18(Audio415220 audio, AudioItem audioItem)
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
		Audio415220.endTrackInfoRequest(activity);
		Audio415220.clearTrackInfoTask(activity);
		
		activity.infoItemTitle = audioItem.title;
		activity.infoTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoItemDescription = audioItem.description;
		
		Audio415220.prepareTrackInfo(activity);
		activity.infoAvailable = true;
		activity.showDialog(2);
	}
}
