/*
 * Handles a track info result by removing the progress dialog, resetting the activity's shared
 * track info fields and refilling them from the item and the loaded TrackInfo, then refreshing the
 * view and showing the dialog. The fields are state on the activity, so the steps must run in the
 * order clear, fill, refresh, show.
 */
package com.syvebex.ringtonedoraemonoffline;

/**
 * Fills the track info fields from item and the loaded info, then shows the track info dialog in
 * place of the progress dialog.
 */
final class Audio364757_TrackInfoDialogListener implements DialogListener {
	final Audio364757 activity;
	final AudioItem item;

	Audio364757_TrackInfoDialogListener(Audio364757 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(Audio364757.DIALOG_PROGRESS);

		activity.clearTrackInfo();

		// Set after clearTrackInfo and before refreshTrackInfoView, so the refresh uses this
		// item's values.
		activity.trackInfoTitle = item.title;

		// Null info leaves artist, album and year as empty strings rather than older values.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// The shoutcast field is always empty on this path, and the description always comes from
		// the item, never from the loaded info.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoView();

		// The flag is set before the dialog is prepared and shown.
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio364757.DIALOG_TRACK_INFO);

	}

}
