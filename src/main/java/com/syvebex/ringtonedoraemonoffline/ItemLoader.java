/*
 * Holds only the ItemListener callback type; the private constructor keeps the class from being
 * instantiated.
 */
package com.syvebex.ringtonedoraemonoffline;

/** A track's details as the screens' older track-info listeners receive them. */
public final class ItemLoader {

    private ItemLoader() {
    }

    /** Told the details that were found, or the track's URI and the code of the error. */
    public interface ItemListener {
        void onLoaded(LoadResult result);

        void onLoadError(String uri, int errorCode);
    }
}
