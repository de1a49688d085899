package com.syvebex.ringtonedoraemonoffline;

import android.widget.Toast;

final class Audio364753$19 implements Runnable {
	final Audio364753 this$0;

	Audio364753$19(Audio364753 audio364753)
	{
		this$0 = audio364753;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
