/*
 * Gives this playlist screen its own track info dialog. Results are staged in the pending fields,
 * addingTrack gates fillTrackInfo, and only these fields plus currentBrowsePath are saved across
 * restarts. Stream statuses go through handleSelectedTrack, which clears infoTask and pendingItem
 * at once and fills the dialog on the handler's thread. saveTrackInfo and restoreTrackInfo here do
 * not call the superclass versions.
 */
package com.mivorio.dev662530.app850641;

import android.os.Bundle;

/**
 * The playlist screen 415231. Its track-info look-up reports through Audio415231ResultListener,
 * Audio415231TrackInfoListener, Audio415231ShowDialogTask and Audio415231ErrorToast into the
 * fields of a pending track, which dialog 2 shows under their headings.
 */
public class Audio415231 extends AudioPlaylistActivity {
	/**
	 * Staged values that fillTrackInfo shows under each heading. The path and type come from the
	 * item itself.
	 */
	String pendingPath;
	String pendingTitle;
	String pendingArtist;
	String pendingAlbum;
	String pendingDescription;
	TrackType pendingType;
	/**
	 * Set to true once handleSelectedTrack has filled the pending fields. While it is false
	 * fillTrackInfo writes nothing, and it is saved under ShowingTrackInfo.
	 */
	boolean addingTrack;
	/** The stream address whose status page failed last (-1 or -3); it is not asked again. */
	volatile String currentBrowsePath;

	public Audio415231() {
		super(Audio415231_PlaylistManager.class, "Audio415231/playlist_850641_662530_415231", R.array.Audio415231_track_files,
				R.array.Audio415231_track_titles, R.array.Audio415231_track_descriptions, R.array.Audio415231_track_types,
				R.layout.audio_list_row_audio415231, R.string.Audio415231_activity_title, R.layout.audio_track_info_audio415231);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio415231_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio415231_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo(AudioItem item) {
		if (item == null)
			handler.post(new Audio415231ErrorToast(this));
		else
			getTrackInfo(item, currentBrowsePath, new Audio415231ResultListener(this, item),
					new Audio415231TrackInfoListener(this, item), new Audio415231ShowDialogTask(this, item));
	}

	/** Shows a stream's status in dialog 2: its song with the title, its listeners as the description. */
	void handleSelectedTrack(final AudioItem item, final ShoutcastInfo info) {
		// Both clears run at once on the calling thread, while the dialog work waits for the
		// handler.
		prepareTrackDialog();
		onTrackInfoLoadFinished();
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				pendingPath = item.url;
				// The title and description are derived from info by streamTitle and streamStatus,
				// and artist and album are always empty for a stream.
				pendingTitle = streamTitle(item, info);
				pendingArtist = "";
				pendingAlbum = "";
				pendingDescription = streamStatus(info);
				pendingType = item.type;
				applyTrackInfo();
				// Set only after every pending field is filled, just before dialog 2 is requested.
				addingTrack = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	void onTrackInfoLoadFinished() {
		pendingItem = null;
	}

	void applyTrackInfo() {
		trackInfoScrollY = 0;
	}

	void prepareTrackDialog() {
		infoTask = null;
	}

	@Override
	void fillTrackInfo() {
		if (!addingTrack)
			return;
		showSection(R.id.title_heading, R.id.title_line, R.id.title_text, pendingTitle);
		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, pendingArtist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, pendingAlbum);
		showSection(R.id.description_heading, R.id.description_line, R.id.description_text, pendingDescription);
		showSection(R.id.path_heading, R.id.path_line, R.id.path_text, pendingPath);
		showSection(R.id.type_heading, R.id.type_line, R.id.type_text, pendingType != null ? pendingType.name() : null);
	}

	@Override
	void saveTrackInfo(Bundle state) {
		// Uses the same key that the other screens use for their failed address, and
		// ShowingTrackInfo stores addingTrack.
		state.putString("LastBad7Html", currentBrowsePath);
		state.putBoolean("ShowingTrackInfo", addingTrack);
		state.putString("PendingPath", pendingPath);
		state.putString("PendingTitle", pendingTitle);
		state.putString("PendingArtist", pendingArtist);
		state.putString("PendingAlbum", pendingAlbum);
		state.putString("PendingDescription", pendingDescription);
		state.putSerializable("PendingType", pendingType);
	}

	@Override
	void restoreTrackInfo(Bundle state) {
		currentBrowsePath = state.getString("LastBad7Html");
		// A missing key reads as false, so fillTrackInfo then leaves the dialog untouched.
		addingTrack = state.getBoolean("ShowingTrackInfo");
		pendingPath = state.getString("PendingPath");
		pendingTitle = state.getString("PendingTitle");
		pendingArtist = state.getString("PendingArtist");
		pendingAlbum = state.getString("PendingAlbum");
		pendingDescription = state.getString("PendingDescription");
		// getSerializable returns null when the key is absent, and fillTrackInfo covers that case
		// with its null check on pendingType.
		pendingType = (TrackType) state.getSerializable("PendingType");
	}
}
