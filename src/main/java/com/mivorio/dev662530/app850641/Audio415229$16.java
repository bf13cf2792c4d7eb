package com.mivorio.dev662530.app850641;

final class Audio415229$16 implements TrackResolver.Callback
{
	final Audio415229 outer;
	final AudioItem item;

	Audio415229$16(Audio415229 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResolved(ResolvedTrack track)
	{
		Audio415229.access$3300(outer, item, track);
	}

	@Override
	public final void onFailed(String url, int errorCode)
	{
		switch (errorCode)
		{
		// Only codes -3 and -1 record the failing URL. Every other code is ignored.
		case -3:
		case -1:
			outer.lastBadUrl = url;
			return;

		default:
			return;
		}
	}

}
