package com.syvebex.ringtonedoraemonoffline;

import android.widget.Toast;

final class Audio364753_TrackInfoErrorRunnable implements Runnable {
	final Audio364753 activity;

	Audio364753_TrackInfoErrorRunnable(Audio364753 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio364753.DIALOG_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
