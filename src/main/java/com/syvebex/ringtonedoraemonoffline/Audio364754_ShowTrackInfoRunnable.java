package com.syvebex.ringtonedoraemonoffline;

/**
 * Shows the track info dialog with only the item's title and description. All other track info fields are
 * cleared.
 */
final class Audio364754_ShowTrackInfoRunnable implements Runnable {
	final Audio364754 activity;
	final AudioItem item;

	Audio364754_ShowTrackInfoRunnable(Audio364754 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio364754.DIALOG_PROGRESS);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio364754.DIALOG_TRACK_INFO);
	}
}
