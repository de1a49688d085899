package com.syvebex.ringtonedoraemonoffline;

final class Audio364753_TrackInfoLoadListener implements ItemLoader.ItemListener {
	final Audio364753 activity;
	final AudioItem item;

	Audio364753_TrackInfoLoadListener(Audio364753 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(String uri, int errorCode)
	{
		// Only codes -3 and -1 store the string in lastFailedStreamUri. Every other code is ignored.
		switch (errorCode)
		{
		default:
			return;

		case -3: 
		case -1: 
			break;
		}
		activity.lastFailedStreamUri = uri;
	}
}
