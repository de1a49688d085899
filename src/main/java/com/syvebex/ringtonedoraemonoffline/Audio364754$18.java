package com.syvebex.ringtonedoraemonoffline;

/**
 * Shows dialog 2 with only the item's title and description. All other track info fields are
 * cleared.
 */
final class Audio364754$18 implements Runnable {
	final Audio364754 this$0;
	final AudioItem val$audioItem;

	Audio364754$18(Audio364754 audio364754, AudioItem audioitem)
	{
		this$0 = audio364754;
		val$audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
