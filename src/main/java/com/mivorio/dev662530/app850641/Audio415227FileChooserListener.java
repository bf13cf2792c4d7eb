package com.mivorio.dev662530.app850641;

final class Audio415227FileChooserListener
  implements FileChooserListener
{
  final Audio415227 activity;
  final AudioItem item;

  Audio415227FileChooserListener(Audio415227 paramAudio415227, AudioItem paramAudioItem)
  {
    this.activity = paramAudio415227;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    this.activity.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only statuses -3 and -1 are recorded as lastBadHtml. Every other status is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
