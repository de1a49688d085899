/*
 * Replaces the progress dialog with the track-info dialog once track metadata arrives, taking
 * artist, album and year from the TrackInfo and the title and detail from the item.
 */
package com.syvebex.ringtonedoraemonoffline;

final class TrackInfoDialogListener implements DialogListener {
   final Audio364756 owner;
   final AudioItem item;

   TrackInfoDialogListener(Audio364756 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(Audio364756.DIALOG_PROGRESS);
      owner.clearDialogState();
      owner.itemName = item.title;
      // A null TrackInfo still opens the dialog, with artist, album and year set to empty strings.
      if (trackInfo != null) {
         owner.artist = trackInfo.artist;
         owner.album = trackInfo.album;
         owner.year = trackInfo.year;
      }
      else {
         owner.artist = "";
         owner.album = "";
         owner.year = "";
      }
      owner.comment = "";
      owner.itemDetail = item.description;
      owner.prepareTrackDialog();
      owner.infoLoaded = true;
      // Here populateTrackDialog runs after prepareTrackDialog and after infoLoaded is set, the
      // reverse of ShowTrackInfoRunnable's order.
      owner.populateTrackDialog();
      owner.showDialog(Audio364756.DIALOG_TRACK_INFO);
   }
}
