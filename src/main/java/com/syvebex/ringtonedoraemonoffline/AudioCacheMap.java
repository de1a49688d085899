/*
 * Per-URI cache records (status, progress, saved flag and file path) live in one HashMap. Getters
 * return defaults for unknown keys without adding them. Setters go through item, so any write
 * makes the key tracked. Paths for new downloads combine a hash of the URI with the file name
 * guessed from it, under a folder in the public Music directory.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The items of one cache index file, keyed by source URI. It is shared between AudioCacheService
 * and the loader, saver and updater services, so every access is synchronized. The index file
 * holds the map in Java serialization; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {

    /** Told when a downloaded file is deleted. */
    public interface CacheDeleteListener {
        void onCacheFileDeleted(String key, String path, boolean success);
    }

    /**
     * A single shared instance with no delete listener; anything written to it is seen by every
     * user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are transient, so a map read back from a file has them null until they are
     * set again.
     */
    public transient CacheDeleteListener deleteListener;
    public transient CacheStatusListener statusListener;

    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The item of the key, added when it is missing. */
    private CacheItem item(String key) {
        // Callers already hold this map's lock; item itself is private and not synchronized.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** Sets the status, tracking the key if it is new, and tells the status listener. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            // Only the write happens under the lock. The listener is copied into a local and
            // called outside the lock, so a listener that calls back into the map doesn't run
            // inside it, and clearing statusListener concurrently can't cause a call on null.
            item(key).status = status;
        }
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // An untracked key reads as NONE and is not added.
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).cached = saved;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** The path of the key's file, or "" when there is none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** The cache folder, in the public Music folder of the external storage. */
    public String getDirectory() {
        // The folder is only named here, not created.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache folder for the URI: the file name the URL gives, after a hash of the
     * whole URI so that two URIs ending in the same name do not share a file.
     */
    public String createPath(String key) {
        String fileName = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /** The key's item, or an empty one when the key is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() rather than null, and the key is not added.
        return item != null ? item : CacheItem.empty();
    }

    /** Copies the other map's items into this one; they replace items of the same key. */
    public synchronized void merge(AudioCacheMap other) {
        // The other map is locked while its entries are copied. Only references are copied, so
        // after a merge both maps share the same CacheItem objects, and a change through one map
        // is seen in the other.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Synchronized so the items can't change while defaultWriteObject serializes them.
     * defaultWriteObject writes the HashMap and skips the transient listeners.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
