/*
 * Receives the outcome of an ArtworkLoadTask for one item. Any status goes to showTrackInfoDialog
 * with the item, and the address of a failed fetch or an unparseable page is kept in lastBadHtml.
 */
package com.mivorio.dev662530.app850641;

final class Audio415220FileChooserListener implements FileChooserListener
{
	final Audio415220 activity;
	final AudioItem audioItem;

	Audio415220FileChooserListener(Audio415220 audio, AudioItem audioItem)
	{
		activity = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		activity.showTrackInfoDialog(audioItem, info);
	}

	@Override
	public final void onError(String text, int number)
	{
		// Only error codes ERROR_BAD_HTML and ERROR_IO store the message; all other codes are ignored.
		if(number != ArtworkLoadTask.ERROR_BAD_HTML)
		{
			if (number != ArtworkLoadTask.ERROR_IO)
				return;
		}

		activity.lastBadHtml = text;
	}
}
