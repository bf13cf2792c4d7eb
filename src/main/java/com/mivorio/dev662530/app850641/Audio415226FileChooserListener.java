/*
 * Passes file chooser results to the owner: a result goes with the item to showShoutcastInfo, and
 * an error may leave the returned html on the owner as lastBadHtml.
 */
package com.mivorio.dev662530.app850641;

final class Audio415226FileChooserListener implements FileChooserListener
{
    final Audio415226 owner;
    final AudioItem item;

    Audio415226FileChooserListener(final Audio415226 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        owner.showShoutcastInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only ERROR_BAD_HTML and ERROR_IO keep the returned html on the owner; every other code
        // is ignored.
        switch (errorCode) {
            case ArtworkLoadTask.ERROR_BAD_HTML:
            case ArtworkLoadTask.ERROR_IO:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
