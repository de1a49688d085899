/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and comment left empty. Unlike TrackInfoDialogListener, it calls populateTrackDialog
 * before these fields are set.
 */
package com.syvebex.ringtonedoraemonoffline;

final class ShowTrackInfoRunnable implements Runnable {
   final Audio364756 owner;
   final AudioItem item;

   ShowTrackInfoRunnable(Audio364756 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(Audio364756.DIALOG_PROGRESS);
      owner.clearDialogState();
      owner.populateTrackDialog();
      owner.itemName = item.title;
      owner.artist = "";
      owner.album = "";
      owner.year = "";
      owner.comment = "";
      owner.itemDetail = item.description;
      owner.prepareTrackDialog();
      owner.infoLoaded = true;
      owner.showDialog(Audio364756.DIALOG_TRACK_INFO);
   }
}
