/*
 * Deserializes an AudioCacheMap from a named index file on the IntentService worker thread and
 * reports the outcome with a local broadcast whose action is BROADCAST_BASE plus the result word.
 * Each request carries the file name and a merge-and-delete flag. The flag is never acted on here;
 * it is only sent back. The static read is also used by AudioCacheUpdater.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache index file from the app's private files folder on a worker thread. The map read is
 * handed over through AudioCacheService.putCacheMap before LOADED is broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_BASE = "com.syvebex.ringtonedoraemonoffline.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.syvebex.ringtonedoraemonoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.syvebex.ringtonedoraemonoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name, echoing MERGE_AND_DELETE.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // A missing file is never opened and gives FILE_NOT_FOUND, which is kept apart from ERROR.
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(fileName, read(this, fileName));
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // A stream that can't be opened or decoded, a class that can't be found, or an
                // object that isn't an AudioCacheMap all give ERROR, and in that case no map is
                // registered.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_BASE + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The flag is copied through unchanged and defaults to false when the request lacks it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        // openFileInput reads from the same private files folder that getFileStreamPath checked
        // above.
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            // Closing the ObjectInputStream also closes the buffered and file streams under it,
            // and the finally block runs even when readObject throws.
            in.close();
        }
    }
}
