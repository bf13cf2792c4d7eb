package com.mivorio.dev662530.app850641;

final class Audio415220$17 implements TrackInfoListener
{
	final Audio415220 activity;
	final AudioItem audioItem;

	Audio415220$17(Audio415220 audio, AudioItem audioItem)
	{
		activity = audio;
		this.audioItem = audioItem;
	}

	/**
	 * A null trackInfo leaves the title, artist and album empty, but the item title and
	 * description are still shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio415220.endTrackInfoRequest(activity);
		
		activity.infoItemTitle = audioItem.title;
		if(trackInfo != null)
		{
			activity.infoTitle = trackInfo.title;
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
		}
		else
		{
			activity.infoTitle = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
		}
		activity.infoComment = "";
		activity.infoItemDescription = audioItem.description;

		// The fields must be filled before prepareTrackInfo runs and before dialog 2 is shown.
		Audio415220.prepareTrackInfo(activity);
		activity.infoAvailable = true;
		Audio415220.clearTrackInfoTask(activity);

		activity.showDialog(2);
	}
}
