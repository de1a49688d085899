/*
 * Closes the progress dialog and reports the failure with a long toast showing the
 * unable_to_get_track_info message.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio364756 owner;

   TrackInfoErrorRunnable(Audio364756 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.removeDialog(Audio364756.DIALOG_PROGRESS);
      Toast.makeText(
         owner,
         R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG)
           .show();
   }
}
