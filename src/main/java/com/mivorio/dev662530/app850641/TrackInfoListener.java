/*
 * Single-method callback through which a finished tag read reports its TrackInfo.
 */
package com.mivorio.dev662530.app850641;

/** Gets the tags of a file track on the main thread; null when they could not be read. */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
