/*
 * Callback for a stream's status page: onResult with the info, or on failure onError then
 * onResult(null).
 */
package com.mivorio.dev662530.app850641;

/**
 * Gets the status page of a stream on the main thread. After a failure onError comes first, with
 * the stream's URL and the error code, and then onResult(null).
 */
interface FileChooserListener {
	void onResult(ShoutcastInfo info);

	void onError(String url, int code);
}
