/*
 * Connects an ArtworkLoadTask for one item to Audio415228. Each status, or null after a failed
 * fetch, goes with the item to showTrackInfo.
 */
package com.mivorio.dev662530.app850641;

/**
 * Only ERROR_BAD_HTML and ERROR_IO record the url in owner.lastBadHtml; other codes are ignored.
 */
final class Audio415228FileChooserListener implements FileChooserListener
{
	final Audio415228 owner;
	final AudioItem item;
	Audio415228FileChooserListener (Audio415228 _owner, AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}
	@Override
	public void onError(String url, int errorCode)
	{
		if ((errorCode == ArtworkLoadTask.ERROR_BAD_HTML) ||
			(errorCode == ArtworkLoadTask.ERROR_IO))
		{
			owner.lastBadHtml = url;
		}
	}
	@Override
	public void onResult(ShoutcastInfo info)
	{
		// Also reached right after onError, with a null status.
		owner.showTrackInfo(item, info);
	}
}
