/*
 * Swaps the progress dialog for the track info dialog and fills the activity's shared track info
 * fields from the item alone, with no loaded metadata.
 */
package com.syvebex.ringtonedoraemonoffline;

/**
 * Shows the track info dialog with only the item's title and description when no track info is available.
 */
final class Audio364757_ShowTrackInfoRunnable implements Runnable {

	Audio364757_ShowTrackInfoRunnable(Audio364757 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio364757.DIALOG_PROGRESS);

		activity.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled, unlike Audio364757_TrackInfoDialogListener.
		activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are always empty here, since only the item's title and
		// description are available.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// The view is refreshed only after all six fields are set, and showingTrackInfo is set
		// before the dialog is shown.
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio364757.DIALOG_TRACK_INFO);
	}

	final Audio364757 activity;
	final AudioItem item;
}
