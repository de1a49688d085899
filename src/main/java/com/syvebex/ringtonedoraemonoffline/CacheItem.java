/*
 * Plain mutable record whose fields callers read and write directly; it is Serializable, so an
 * item can be stored or passed whole.
 */
package com.syvebex.ringtonedoraemonoffline;

import java.io.Serializable;

/**
 * One track of the audio cache: whether its file is downloaded and kept (cached), where it is
 * (path), its status, and the position saved for it (progress).
 */
public class CacheItem implements Serializable {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public boolean cached;
    /**
     * Starts as "" rather than null.
     */
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /**
     * An item that is not cached, has no path and no status.
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so callers may change it freely.
        return new CacheItem();
    }
}
