/*
 * Passes a successful ShoutcastInfo lookup for the stored item to the owner's showTrackInfo. On
 * failure it saves the failing URL on the owner, but only for the two error codes checked below.
 */
package com.mivorio.dev662530.app850641;


final class Audio415221FileChooserListener implements FileChooserListener {
  final Audio415221 owner;
  final AudioItem item;

  Audio415221FileChooserListener(Audio415221 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
          owner.showTrackInfo(item, info);
        }

  @Override
  public final void onError(String url, int httpStatusCode) {
          // Only ERROR_BAD_HTML and ERROR_IO record the URL. Any other code leaves lastFailedUrl
          // unchanged.
          if (httpStatusCode == ArtworkLoadTask.ERROR_BAD_HTML
                  || httpStatusCode == ArtworkLoadTask.ERROR_IO) {
            owner.lastFailedUrl = url;
          }
           }
}
