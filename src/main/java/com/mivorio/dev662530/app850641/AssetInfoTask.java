/*
 * Reads the tags of a track stored in the app's assets in the background, pointing a
 * MediaMetadataRetriever at the asset's byte range within its file. It hands the TrackInfo, or
 * null on any runtime failure, to the listener.
 */
package com.mivorio.dev662530.app850641;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packed in the app's assets. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return MetadataFetchTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever and the descriptor are released on both the success and failure paths,
			// so the task owns the descriptor it is given.
			MetadataFetchTask.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// The descriptor is gone already.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
