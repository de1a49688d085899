/*
 * Receives load results for one AudioItem on behalf of an Audio364756 owner, forwarding successes
 * to it and recording the URI of two kinds of failure.
 */
package com.syvebex.ringtonedoraemonoffline;

final class AudioItemPlaylistCallback implements ItemLoader.ItemListener {
   final Audio364756 owner;
   final AudioItem item;

   AudioItemPlaylistCallback(Audio364756 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoadError(String uri, int errorCode) {
      // only these two error types are remembered
      switch (errorCode) {
         case -3: case -1: {
            // A later error overwrites the stored URI.
            owner.lastFailedStreamUri = uri;
            break;
         }
         default: {
            break;
         }
      }
   }

   @Override
   public final void onLoaded(LoadResult result) {
      // The item goes along with the result so the owner knows which entry the result belongs to.
      owner.applyLoadResult(item, result);
   }
}
