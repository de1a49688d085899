package com.syvebex.ringtonedoraemonoffline;

/**
 * Ties a track load for one AudioItem back to its Audio364756. Results are applied to that same
 * item.
 */
final class AudioItemPlaylistCallback implements ItemLoader.ItemListener {
   final Audio364756 owner;
   final AudioItem item;

   AudioItemPlaylistCallback(Audio364756 owner_, AudioItem item_) {
      owner = owner_;
      item = item_;
   }

   @Override
   public final void onFileChanged(String uri, int errorType) {
      // only these two error types are remembered
      switch (errorType) {
         case -3: case -1: {
            // The failing URI is stored, not message text, and a later error overwrites it.
            owner.errorMessage = uri;
            break;
         }
         default: {
            break;
         }
      }
   }

   @Override
   public final void onLoaded(LoadResult result) {
      owner.applyLoadResult(item, result);
   }
}
