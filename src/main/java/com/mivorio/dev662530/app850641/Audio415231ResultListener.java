/*
 * Forwards a picked result, together with the item given at construction, to the activity's
 * handleSelectedTrack. On error, it saves the browsed path only for two result codes.
 */
package com.mivorio.dev662530.app850641;

final class Audio415231ResultListener implements FileChooserListener
{
	private final Audio415231 audio;
	private final AudioItem item;

	Audio415231ResultListener(final Audio415231 audio, final AudioItem item)
	{
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo trackInfo)
	{
		// The item comes from the constructor, not from the result.
		audio.handleSelectedTrack(item, trackInfo);
	}

	@Override
	public final void onError(final String currentPath, final int closeResult)
	{
		// Only ERROR_BAD_HTML and ERROR_IO record the last browsed path. Other results leave
		// currentBrowsePath unchanged.
		switch (closeResult)
		{
		case ArtworkLoadTask.ERROR_BAD_HTML:
		case ArtworkLoadTask.ERROR_IO:
			audio.currentBrowsePath = currentPath;
			break;
		}
	}
}
