package com.syvebex.ringtonedoraemonoffline;

/**
 * Shows the loaded track info for item. On some errors it records the failing url.
 */
final class Audio364757$16 implements ItemLoader.ItemListener {
	final Audio364757 activity;
	final AudioItem item;

	Audio364757$16(Audio364757 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onFileChanged(String url, int httpStatusCode) {
		// Only codes -3 and -1 record the url; all other codes are ignored.
		switch (httpStatusCode) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			return;
		}
	}
}
