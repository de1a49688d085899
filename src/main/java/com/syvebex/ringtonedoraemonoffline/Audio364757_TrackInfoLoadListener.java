/*
 * Loader callback for one item. A successful load goes to activity.showTrackInfo together with the
 * item captured at construction. A load error shows nothing.
 */
package com.syvebex.ringtonedoraemonoffline;

/**
 * Shows the loaded track info for item. On some errors it records the failing uri.
 */
final class Audio364757_TrackInfoLoadListener implements ItemLoader.ItemListener {
	final Audio364757 activity;
	final AudioItem item;

	Audio364757_TrackInfoLoadListener(Audio364757 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(String uri, int errorCode) {
		// Only codes -3 and -1 record the uri; all other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			// The uri stays in the activity's shared field until something else overwrites it.
			activity.lastFailedStreamUri = uri;
			return;
		}
	}
}
