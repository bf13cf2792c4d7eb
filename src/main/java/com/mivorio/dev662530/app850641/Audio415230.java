package com.mivorio.dev662530.app850641;

import android.os.Bundle;

/**
 * The playlist screen 415230. Its track-info look-up reports through TrackLoadCallback,
 * Audio415230TrackInfoCallback, ShowTrackDialogTask and TrackInfoErrorTask.
 */
public class Audio415230 extends AudioPlaylistActivity {
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/** The stream address whose status page failed last (-1 or -3); it is not asked again. */
	volatile String lastBadUrl;

	public Audio415230() {
		super(Audio415230_PlaylistManager.class, "Audio415230/playlist_850641_662530_415230", R.array.Audio415230_track_files,
				R.array.Audio415230_track_titles, R.array.Audio415230_track_descriptions, R.array.Audio415230_track_types,
				R.layout.audio_list_row_audio415230, R.string.Audio415230_activity_title, R.layout.audio_track_info);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio415230_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio415230_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo(AudioItem item) {
		if (item == null)
			handler.post(new TrackInfoErrorTask(this));
		else
			getTrackInfo(item, lastBadUrl, new TrackLoadCallback(this, item),
					new Audio415230TrackInfoCallback(this, item), new ShowTrackDialogTask(this, item));
	}

	/** Shows a stream's status in dialog 2. */
	void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
		prepareTrackInfoDialog();
		resetTrackInfoDialog();
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				trackInfoTitle = streamTitle(item, info);
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoShoutcast = streamStatus(info);
				trackInfoDescription = item.description;
				updateTrackInfoViews();
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	void resetTrackInfoDialog() {
		pendingItem = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		infoTask = null;
	}

	@Override
	void fillTrackInfo() {
		if (showingTrackInfo)
			fillTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
	}

	@Override
	void saveTrackInfo(Bundle state) {
		state.putString("LastBad7Html", lastBadUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	void restoreTrackInfo(Bundle state) {
		lastBadUrl = state.getString("LastBad7Html");
		showingTrackInfo = state.getBoolean("ShowingTrackInfo");
		trackInfoTitle = state.getString("TrackInfoTitle");
		trackInfoArtist = state.getString("TrackInfoArtist");
		trackInfoAlbum = state.getString("TrackInfoAlbum");
		trackInfoYear = state.getString("TrackInfoYear");
		trackInfoShoutcast = state.getString("TrackInfoShoutcast");
		trackInfoDescription = state.getString("TrackInfoDescription");
	}
}
