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
        // Only error codes -3 and -1 keep the returned html on the owner; every other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
