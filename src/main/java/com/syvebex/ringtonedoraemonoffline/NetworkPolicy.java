/*
 * Both checks come down to the external storage state, so downloads are allowed exactly when that
 * storage is mounted read-write.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.os.Environment;

/**
 * Tells where downloaded tracks may go and whether the cache may download at all. The cache folder
 * (AudioCacheMap.getDirectory) is in the public external storage.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /**
     * True when the external storage that holds the public cache folder is mounted and writable.
     */
    public static boolean storeInPublicFolder() {
        // MEDIA_MOUNTED excludes MEDIA_MOUNTED_READ_ONLY, so read-only storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads are allowed when they have a folder to go to.
     */
    public static boolean allowDownloads() {
        return storeInPublicFolder();
    }
}
