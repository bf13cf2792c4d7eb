/*
 * Passes each load result for its item, together with the owner, to Audio415223.access$3300. Names
 * reported through onFileSelected are recorded in the owner's lastFailedUrl.
 */
package com.mivorio.dev662530.app850641;

/**
 * Bound to one owner and one item, both fixed at construction.
 */
final class  Audio415223FileChooserListener implements FileBrowser.FileChooserListener {
	final Audio415223 owner1;
	final AudioItem item;
	Audio415223FileChooserListener (Audio415223 owner, AudioItem item) {
		this.owner1 = owner;
		this.item 	= item;
	}
	@Override
	public final void onLoadResult (FileBrowserResult pl) {
		Audio415223.access$3300(this.owner1, this.item, pl);
	}
	/**
	 * The extra argument is compared with ArtworkLoadTask's error codes, -3 and -1.
	 */
	@Override
	public final void onFileSelected(final String assetName, final int extra) {
		// Remember the asset only for result codes ERROR_BAD_HTML and ERROR_IO
		if (extra == ArtworkLoadTask.ERROR_BAD_HTML ||
			extra == ArtworkLoadTask.ERROR_IO) {
				// Other result codes leave any earlier lastFailedUrl in place.
				owner1.lastFailedUrl = assetName;
		}
	}
}
