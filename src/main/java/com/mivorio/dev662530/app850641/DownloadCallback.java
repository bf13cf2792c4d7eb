package com.mivorio.dev662530.app850641;

final class DownloadCallback implements FileChooserListener {
	DownloadCallback(Audio415232 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio415232 audio;
	final AudioItem item;

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String badHtml, int resultCode) {
		// Only ERROR_BAD_HTML and ERROR_IO keep the returned HTML on audio. All other codes are
		// ignored.
		if (resultCode == ArtworkLoadTask.ERROR_BAD_HTML ||
			resultCode == ArtworkLoadTask.ERROR_IO) {
			audio.lastBadHtml = badHtml;
		}
	}
}
