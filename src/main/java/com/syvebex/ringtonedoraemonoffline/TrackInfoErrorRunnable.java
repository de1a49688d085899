package com.syvebex.ringtonedoraemonoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio364756 owner;

   TrackInfoErrorRunnable(Audio364756 owner_) {
      owner = owner_;
   }

   /**
    * owner serves as the toast's Context. Toast needs a Looper thread, so this must run on one,
    * such as the UI thread.
    */
   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(
         owner,
         R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG)
           .show();
   }
}
