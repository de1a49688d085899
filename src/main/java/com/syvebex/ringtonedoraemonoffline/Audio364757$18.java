package com.syvebex.ringtonedoraemonoffline;

/**
 * Shows dialog 2 with only the item's title and description when no track info is available.
 */
final class Audio364757$18 implements Runnable {

	Audio364757$18(Audio364757 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled, unlike Audio364757$17.
		activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio364757 activity;
	final AudioItem item;
}
