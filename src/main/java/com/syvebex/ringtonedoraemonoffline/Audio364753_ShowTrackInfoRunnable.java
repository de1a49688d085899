package com.syvebex.ringtonedoraemonoffline;

/**
 * Shows the track info dialog with only the item's title and description. All other track info fields are
 * cleared.
 */
final class Audio364753_ShowTrackInfoRunnable implements Runnable {
	final Audio364753 activity;
	final AudioItem item;

	Audio364753_ShowTrackInfoRunnable(Audio364753 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio364753.DIALOG_PROGRESS);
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
		activity.showDialog(Audio364753.DIALOG_TRACK_INFO);
	}
}
