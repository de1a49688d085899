package com.syvebex.ringtonedoraemonoffline;

/**
 * Shows dialog 2 with only the item's title and description. All other track info fields are
 * cleared.
 */
final class Audio364753$18 implements Runnable {
	final Audio364753 this$0;
	final AudioItem val$audioItem;

	Audio364753$18(Audio364753 audio364753, AudioItem audioitem)
	{
		this$0 = audio364753;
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
