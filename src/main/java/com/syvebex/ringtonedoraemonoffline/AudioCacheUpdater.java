/*
 * Handles only SET_DOWNLOADED requests, each naming an index file, a key and a path. It marks the
 * key with its path, a saved flag and DOWNLOADED status in a map, writes the map with
 * AudioCacheSaver.write, and then broadcasts BROADCAST_BASE plus SAVED or ERROR. Reading an
 * unregistered file reuses AudioCacheLoader.read.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache index file other than AudioCacheService's current one:
 * the map registered under that name, else the one in the file, else a new one, gets the item as
 * downloaded and is written back.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_BASE = "com.syvebex.ringtonedoraemonoffline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    /**
     * Handles SET_DOWNLOADED and broadcasts SAVED or ERROR with all the extras of the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.syvebex.ringtonedoraemonoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is dropped, with no broadcast.
            return;
        }
        String fileName = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            // A registered map is changed in place, so whoever holds it sees the new item.
            // Otherwise a copy read from disk, or a new empty map, is used only for this one
            // write.
            if (cacheMap == null) {
                cacheMap = getFileStreamPath(fileName).exists()
                        ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
            }
            cacheMap.setPath(key, intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.PATH"));
            cacheMap.setSaved(key, true);
            // setStatus calls the map's status listener only when one is set; a map read from disk
            // or created here has none.
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cacheMap);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // Any read or write failure, including a file holding another class, gives ERROR.
            // Changes already made to a registered map stay in memory even when the write fails.
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_BASE + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get the file name, key and
        // path back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
