/*
 * Runs as a foreground IntentService that serializes the AudioCacheMap currently registered under
 * a file name and then broadcasts BROADCAST_BASE plus SAVED or ERROR with that name. The static
 * write and startForeground are shared with AudioCacheUpdater, so both services write the same
 * Java serialization format and use the same notification. A name is never read from disk here:
 * only a map already in memory can be saved.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under a file name (AudioCacheService.putCacheMap) to that index
 * file in the app's private files folder, on a worker thread.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_BASE = "com.syvebex.ringtonedoraemonoffline.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.syvebex.ringtonedoraemonoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service goes foreground in onCreate, before onHandleIntent handles any request.
        startForeground(this);
    }

    /**
     * Broadcasts SAVED, or ERROR when no map is registered or the file can't be written.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A file name with no registered map is not treated as an empty map; the result simply
        // stays ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                // A write failure is only logged, and the broadcast reports ERROR.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_BASE + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name. The map's own synchronized
        // writeObject keeps it unchanged while it is written.
        ObjectOutputStream out = new ObjectOutputStream(
                new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeObject(cacheMap);
        } finally {
            // Closing flushes the buffer, so the file is complete only after close returns, and an
            // exception from close reaches the caller.
            out.close();
        }
    }

    /**
     * The saver and the updater are started with startForegroundService, so they go foreground at
     * once, on AudioCacheService's "audio_cache" channel.
     */
    static void startForeground(Service service) {
        // Both services post under the same notification id, so they share one notification.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }
}
