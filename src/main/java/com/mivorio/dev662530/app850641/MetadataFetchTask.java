package com.mivorio.dev662530.app850641;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track on the web (or of a local file path). */
final class MetadataFetchTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	MetadataFetchTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String url = params[0];
			if (url.startsWith("http://") || url.startsWith("https://"))
				retriever.setDataSource(url, new HashMap<String, String>());
			else
				retriever.setDataSource(url);
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// Nothing is left to free.
		}
	}
}
