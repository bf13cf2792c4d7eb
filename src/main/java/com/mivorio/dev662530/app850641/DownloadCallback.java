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
		// Only result codes -3 and -1 keep the returned HTML on audio. All other codes are
		// ignored.
		if (resultCode == -3 ||
			resultCode == -1) {
			audio.lastBadHtml = badHtml;
		}
	}
}
