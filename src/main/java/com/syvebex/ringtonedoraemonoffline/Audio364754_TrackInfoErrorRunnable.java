package com.syvebex.ringtonedoraemonoffline;

import android.widget.Toast;

final class Audio364754_TrackInfoErrorRunnable implements Runnable {
	final Audio364754 activity;

	Audio364754_TrackInfoErrorRunnable(Audio364754 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio364754.DIALOG_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
