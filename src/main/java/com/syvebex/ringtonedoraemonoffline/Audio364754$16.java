package com.syvebex.ringtonedoraemonoffline;

final class Audio364754$16 implements ItemLoader.ItemListener {
	final Audio364754 this$0;
	final AudioItem val$audioItem;

	Audio364754$16(Audio364754 audio364754, AudioItem audioitem)
	{
		this$0 = audio364754;
		val$audioItem = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		this$0.showTrackInfo(val$audioItem, loadresult);
	}

	@Override
	public final void onFileChanged(String s, int i)
	{
		// Only codes -3 and -1 store the string in lastBadHtml. Every other code is ignored.
		switch (i)
		{
		default:
			return;

		case -3: 
		case -1: 
			break;
		}
		this$0.lastBadHtml = s;
	}
}
