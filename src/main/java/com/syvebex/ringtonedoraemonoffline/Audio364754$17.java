package com.syvebex.ringtonedoraemonoffline;

/**
 * Fills the track info fields for one item, then shows dialog 2 once dialog 3 is removed.
 */
final class Audio364754$17 implements DialogListener {
	final Audio364754 this$0;
	final AudioItem val$audioItem;

	Audio364754$17(Audio364754 audio364754, AudioItem audioitem)
	{
		this$0 = audio364754;
		val$audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$audioItem.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.refreshTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
