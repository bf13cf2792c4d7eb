/*
 * Binds the shared playlist screen to its own playlist manager, asset arrays and layouts, and
 * builds fresh per-item callbacks for every track info look-up. A null item gets only the error
 * runnable. Otherwise the superclass look-up receives the last failed status address along with
 * the callbacks. That address survives a restart through saveTrackInfo and restoreTrackInfo under
 * the LastBad7Html key.
 */
package com.mivorio.dev662530.app850641;

import android.os.Bundle;

/**
 * The playlist screen 415226. Its track-info look-up reports through Audio415226FileChooserListener,
 * Audio415226TrackInfoListener, Audio415226BasicInfoRunnable and Audio415226ErrorRunnable.
 */
public class Audio415226 extends AudioPlaylistActivity {
	/** The stream address whose status page failed last (-1 or -3); it is not asked again. */
	volatile String lastBadHtml;

	public Audio415226() {
		super(Audio415226_PlaylistManager.class, "Audio415226/playlist_850641_662530_415226", R.array.Audio415226_track_files,
				R.array.Audio415226_track_titles, R.array.Audio415226_track_descriptions, R.array.Audio415226_track_types,
				R.layout.audio_list_row_audio415226, R.string.Audio415226_activity_title, R.layout.audio_track_info);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio415226_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio415226_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	void getTrackInfo(AudioItem item) {
		if (item == null)
			handler.post(new Audio415226ErrorRunnable(this));
		else
			getTrackInfo(item, lastBadHtml, new Audio415226FileChooserListener(this, item),
					new Audio415226TrackInfoListener(this, item), new Audio415226BasicInfoRunnable(this, item));
	}

	/** Shows a stream's status in dialog 2. */
	void showShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		showStreamInfo(item, info);
	}

	void cancelGetTrackInfo() {
		// Small hooks that reset pendingItem, trackInfoScrollY and infoTask to null, 0 and null.
		pendingItem = null;
	}

	void finishGetTrackInfo() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		infoTask = null;
	}

	@Override
	void saveTrackInfo(Bundle state) {
		// The superclass state is saved first, and the extra key sits beside it in the same
		// Bundle.
		super.saveTrackInfo(state);
		state.putString("LastBad7Html", lastBadHtml);
	}

	@Override
	void restoreTrackInfo(Bundle state) {
		super.restoreTrackInfo(state);
		lastBadHtml = state.getString("LastBad7Html");
	}
}
