/*
 * Operations on tracks keyed by source URI: setters for status, progress and saved state, download
 * control, and queries for whether a URI is tracked or cached and where its file is.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the screens bound to it. Keys are the tracks' source URIs.
 */
public interface AudioCacheApi {

    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgress(String key, int progress);

    void setSaved(String key, boolean saved);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Takes an index file name, not a track URI like the other methods.
     */
    void switchCacheFile(String fileName);

    boolean downloadIfMissing(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String fromUri);
}
