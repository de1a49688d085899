/*
 * Responds to a track-info callback for one audio item. It closes the progress dialog and fills
 * the activity's track info fields from the item and the callback. It then refreshes the view and
 * opens the track info dialog.
 */
package com.syvebex.ringtonedoraemonoffline;

/**
 * Fills the track info fields for one item, then shows the track info dialog once the progress dialog is removed.
 */
final class Audio364753_TrackInfoDialogListener implements DialogListener {
	final Audio364753 activity;
	final AudioItem item;

	Audio364753_TrackInfoDialogListener(Audio364753 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(Audio364753.DIALOG_PROGRESS);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null callback result blanks artist, album and year, so values from an earlier track
		// are not shown.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio364753.DIALOG_TRACK_INFO);
	}
}
