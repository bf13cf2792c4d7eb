/*
 * Wires the shared playlist screen to its own playlist manager, arrays and layouts, and runs track
 * info look-ups with per-item callbacks built here. The small hook methods let those callbacks
 * reset pendingItem, trackInfoScrollY and infoTask from outside the class. lastBadUrl is handed to
 * every look-up and is kept across restarts under the LastBad7Html key.
 */
package com.mivorio.dev662530.app850641;

import android.os.Bundle;

/**
 * The playlist screen 415230. Its track-info look-up reports through TrackLoadCallback,
 * Audio415230TrackInfoCallback, ShowTrackDialogTask and TrackInfoErrorTask.
 */
public class Audio415230 extends AudioPlaylistActivity {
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
	void onTrackInfoLoaded(AudioItem item, ShoutcastInfo info) {
		showStreamInfo(item, info);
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
	void saveTrackInfo(Bundle state) {
		// The superclass state is saved first here and restored first below, so this key only adds
		// to it.
		super.saveTrackInfo(state);
		state.putString("LastBad7Html", lastBadUrl);
	}

	@Override
	void restoreTrackInfo(Bundle state) {
		super.restoreTrackInfo(state);
		lastBadUrl = state.getString("LastBad7Html");
	}
}
