/*
 * Failure counterpart of the track info paths: it removes the progress dialog, then shows a long
 * toast instead of the track info dialog, using the activity as the toast's context.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio364757_TrackInfoErrorRunnable implements Runnable {

	Audio364757_TrackInfoErrorRunnable(Audio364757 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio364757.DIALOG_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio364757 activity;
}
