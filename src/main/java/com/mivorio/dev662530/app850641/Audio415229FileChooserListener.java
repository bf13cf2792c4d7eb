/*
 * Passes the outcome of an ArtworkLoadTask for one item back to Audio415229. Each status,
 * including null after a failure, goes to onTrackInfoLoaded with the item, and failed fetches set
 * lastBadUrl.
 */
package com.mivorio.dev662530.app850641;

final class Audio415229FileChooserListener implements FileChooserListener
{
	final Audio415229 outer;
	final AudioItem item;

	Audio415229FileChooserListener(Audio415229 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		outer.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		switch (errorCode)
		{
		// Only codes ERROR_BAD_HTML and ERROR_IO record the failing URL. Every other code is ignored.
		case ArtworkLoadTask.ERROR_BAD_HTML:
		case ArtworkLoadTask.ERROR_IO:
			outer.lastBadUrl = url;
			return;

		default:
			return;
		}
	}

}
