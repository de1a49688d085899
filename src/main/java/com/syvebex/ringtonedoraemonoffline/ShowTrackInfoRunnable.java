package com.syvebex.ringtonedoraemonoffline;

/**
 * Shows the track dialog with only the item's title and subtitle. Artist, album, year and comment
 * are always blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
   final Audio364756 owner;
   final AudioItem item;

   ShowTrackInfoRunnable(Audio364756 owner_, AudioItem item_) {
      owner = owner_;
      item = item_;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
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
      owner.showDialog(2);
   }
}
