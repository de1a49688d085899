/*
 * Runs an Android service that keeps an AudioCacheMap linking remote audio URIs to local files. It
 * starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services and
 * turns their local broadcasts into AudioCache.broadcast.* events for the rest of the app.
 * Requests arrive as onStartCommand actions or through the bound AudioCacheApi methods, and
 * onCreate must run first because it creates the broadcast manager, the notification channel and
 * the four receivers. Each started download raises pendingDownloads and adds its URI to
 * downloadingUris, and the receivers undo both. When the count reaches zero, the map is saved if
 * it changed and the foreground notification is removed. Maps are also kept in a static table
 * keyed by cache file name: startSaving registers a map there before handing only the name to the
 * saver, and the load path reads maps back from it.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service and as a bound one: onBind wraps this instance in a
 * ServiceBinder, and onUnbind returns true, so Android calls onRebind rather than onBind when
 * clients bind again.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * onCreate creates and registers each of these four receivers only while its field is null,
     * and onDestroy unregisters it and sets the field back to null, so a receiver is never
     * registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * cacheStatusListener forwards every status change to this listener, but only when it is
     * non-null.
     */
    private CacheStatusListener listener;
    /**
     * Holds the URIs whose download replies this service is still counting. It is null rather than
     * empty when nothing is pending: addDownloading creates it, and the receivers drop it once it
     * empties.
     */
    private Set<String> downloadingUris;
    /**
     * Names the cache file that cacheMap belongs to, and stays empty until switchCacheFile or a
     * load sets it. download sends it with each request, and the receivers compare the echoed name
     * against it to decide whether a reply is for the current cache.
     */
    private String currentFileName = "";
    /**
     * Counts the downloads this service started that have not yet completed, been cancelled or
     * failed. Every decrement clamps it at zero, and reaching zero triggers the
     * save-and-stop-foreground step.
     */
    private int pendingDownloads;
    /**
     * Set only when the saver reports SAVED for savingFileName, so a cancelled or failed save
     * leaves the map marked as changed.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change and by each accepted load or merge; hasChangedSinceSave
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Name of the load now running. startLoading skips a request for the same name, and the
     * loader's LOADED, CANCELLED and error replies clear it back to empty.
     */
    private String loadingFileName;
    /**
     * Name of a load to start once the current save finishes; each of the saver's three outcomes
     * starts it if it is non-empty, and startLoading clears it when that name is loaded directly.
     */
    private String queuedFileName = "";
    /**
     * Name of the save now running. startSaving drops a second request for the same name, and the
     * saver replies are matched against it before anything else is done.
     */
    private String savingFileName;
    /**
     * Assigned in onCreate; every broadcast this service sends or receives goes through it, so all
     * of them stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    // Cache maps by cache file name, shared by all instances.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty name and creates the table lazily on the first valid call. A null
     * map removes the entry, so putCacheMap("a", null) forgets cache "a", while a non-null map
     * replaces any earlier map under that name.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been put, and when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(fileName);
        }
        return result;
    }

    /**
     * Starts a save of the current map under currentFileName, but only when lastChangeTime is
     * newer than lastSaveTime. startSaving ignores an empty name, so nothing is written while no
     * cache file is current.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Turns FileDownloader replies into cache state, app broadcasts and notification updates. A
     * reply counts as this cache's when the file name it echoes equals currentFileName, or when
     * the current map already tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.AUDIO_CACHE_FILENAME");
            // A reply with no cache file name is never counted as the current cache; it can pass
            // only through the isTracked check.
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                // For example, if a download was requested while "a" was current and the user then
                // switched to "b", a reply naming "a" for a URI that b's map does not track is
                // dropped here.
                if (!isCurrentCache && !cacheMap.isTracked(fromUri)) {
                    // Ignore message for a different cache.
                    return;
                }
                String toPath = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.TO_PATH");
                // The status change goes through the map's status listener, which stamps
                // lastChangeTime and broadcasts STATUS_CHANGE. Recording the URI in
                // downloadingUris lets a later CANCELLED reply pass isDownloadPending.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                addDownloading(fromUri);
                broadcastDownloading(fromUri, toPath);
            }

            if ("com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                String toPath;
                // Covers replies for the current cache and for URIs the current map tracks; the
                // map is updated before any autoplay or broadcast, so listeners already see the
                // item as saved.
                if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                    toPath = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.TO_PATH");
                    cacheMap.setSaved(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    // The autoplay PendingIntent is sent only after the item is marked DOWNLOADED;
                    // a PendingIntent that has already been cancelled is silently skipped.
                    if (intent.getBooleanExtra("com.syvebex.ringtonedoraemonoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvebex.ringtonedoraemonoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // Must be computed before the URI is removed from downloadingUris below,
                    // because isDownloadPending returns false after the removal.
                    boolean countedByThisService = isCurrentCache || isDownloadPending(fromUri);
                    // Remove it from the set of active downloads.
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                    }
                    // The set is dropped once empty. isDownloadPending and addDownloading both accept null.
                    if (downloadingUris != null && downloadingUris.isEmpty()) {
                        downloadingUris = null;
                    }
                    // DOWNLOADED goes out for every accepted reply, whether or not this service
                    // was counting the URI.
                    broadcastDownloaded(fromUri, toPath);
                    // Example: with two downloads started, pendingDownloads is 2. The first
                    // DOWNLOADED brings it to 1 and nothing else happens; the second brings it to
                    // 0, which saves the map if it changed and removes the foreground
                    // notification.
                    if (countedByThisService) {
                        // Decrement count
                        pendingDownloads -= 1;
                        // The clamp keeps the count at zero even if more replies arrive than
                        // downloads were started here.
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
                // Runs even when the branch above also ran, so a URI tracked by the current map
                // but requested under another cache file is recorded in both places.
                if (!isCurrentCache) {
                    // Record the download in the cache file it belongs to.
                    toPath = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.TO_PATH");
                    // Skipped when the reply names no cache file or gives no target path, because
                    // the updater needs both to find and change the entry.
                    if (cacheFileName != null && cacheFileName.length() > 0) {
                        if (toPath != null && toPath.length() > 0) {
                            // All downloader extras are copied first, so the autoplay extras go
                            // along with the request; the file name, key and path are then set
                            // explicitly. The updater is started as a foreground service through
                            // ContextCompat.
                            Intent updaterIntent = new Intent("com.syvebex.ringtonedoraemonoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress for tracked downloads only updates the shared notification; the cache map
            // is not touched.
            if ("com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (!isCurrentCache && !cacheMap.isTracked(fromUri)) {
                    // Ignore message for a different cache.
                    return;
                }

                long progressBytes = intent.getLongExtra("com.syvebex.ringtonedoraemonoffline.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.syvebex.ringtonedoraemonoffline.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.TO_PATH");
                // Shows just the file name. For example, "/data/audio/song.mp3" gives "song.mp3",
                // "C:\a\b.ogg" gives "b.ogg" only because it has no forward slash, a bare "b.ogg"
                // is kept as is, and a null path leaves the text empty.
                String fileName = "";
                if (toPath != null) {
                    int slash = toPath.lastIndexOf('/');
                    if (slash < 0) {
                        slash = toPath.lastIndexOf('\\');
                    }
                    if (slash >= 0) {
                        fileName = toPath.substring(slash + 1);
                    } else {
                        // File path is already the file name
                        fileName = toPath;
                    }
                }
                // The long byte counts are cast to int because setProgress takes ints. Notifying
                // with the same id that startForeground used replaces the foreground notification
                // instead of adding a second one.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // Cancel replies set CANCELLED on the current map. Unlike DOWNLOADED and ERROR, a
            // current-cache reply changes the count only while the URI is still in
            // downloadingUris.
            if ("com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (!isCurrentCache && !cacheMap.isTracked(fromUri)) {
                    // Ignore message for a different cache.
                    return;
                }

                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                // The status is set for any tracked URI, but the count changes only for downloads
                // this service is waiting on (the downloader reports a cancel twice).
                if (isDownloadPending(fromUri)) {
                    // Remove it from the set of active downloads.
                    if (downloadingUris != null) {
                        // The set and counter bookkeeping here matches the DOWNLOADED branch, so a
                        // cancel frees a pending slot just as a completion does.
                        downloadingUris.remove(fromUri);
                    }
                    if (downloadingUris != null && downloadingUris.isEmpty()) {
                        downloadingUris = null;
                    }
                    // Decrement count
                    pendingDownloads -= 1;
                    // Reaching zero after a cancel also saves and leaves the foreground, so
                    // cancelling the last running download ends the notification.
                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // Error replies mark the item ERROR, then report the failure to the app, and finally
            // release the pending slot.
            if ("com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (!isCurrentCache && !cacheMap.isTracked(fromUri)) {
                    // Ignore message for a different cache.
                    return;
                }

                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.ERROR_MESSAGE");
                // When the downloader supplied a message, it is sent in the FILE extra of an
                // AudioCache ERROR broadcast; otherwise broadcastError sends FILE as an empty
                // string.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.syvebex.ringtonedoraemonoffline.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FILE", errorMessage);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // Like DOWNLOADED and unlike CANCELLED, a reply for the current cache decrements
                // the count even when its URI is no longer in downloadingUris.
                if (isCurrentCache || isDownloadPending(fromUri)) {
                    // Remove it from the set of active downloads.
                    if (downloadingUris != null) {
                        downloadingUris.remove(fromUri);
                    }
                    if (downloadingUris != null && downloadingUris.isEmpty()) {
                        downloadingUris = null;
                    }
                    // Decrement count
                    pendingDownloads -= 1;
                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. A reply whose file name differs from savingFileName is
     * ignored, so only the save that startSaving launched affects state. Each outcome clears
     * savingFileName so that name can be saved again, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvebex.ringtonedoraemonoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
                    // hasChangedSinceSave stays true, and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(saveFileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // The queued load begins only after the save result is known, and
                        // queuedFileName is cleared afterwards.
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.syvebex.ringtonedoraemonoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    broadcastCancelled(saveFileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.syvebex.ringtonedoraemonoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFileName = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName  = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone; for
     * example "old.cache" is stored under "notfound_old.cache". mergeAndDeleteCacheFile reads the
     * same key and skips such names. apply() writes the change asynchronously.
     */
    private static void markNotFound(Context context, String loadFileName) {
        if (loadFileName != null && loadFileName.length() > 0) {
            SharedPreferences config = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (config != null) {
                SharedPreferences.Editor editor = config.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + loadFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies for two kinds of load. Normal loads from startLoading are
     * matched against currentFileName or loadingFileName. Merge-and-delete loads from
     * mergeAndDeleteCacheFile carry MERGE_AND_DELETE and fold an older cache file into the current
     * one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syvebex.ringtonedoraemonoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME");
                if (loadFileName != null && loadFileName.length() > 0) {
                    // A merge is done only when the loaded name is not the current file and the
                    // static table holds a map for it; otherwise nothing is merged and no LOADED
                    // broadcast is sent.
                    if (intent.getBooleanExtra("com.syvebex.ringtonedoraemonoffline.extra.MERGE_AND_DELETE", false)) {
                        // If loadFileName is truly not the current cache filename, then
                        // do a merge and delete.
                        boolean doMergeAndDelete = false;
                        if (loadFileName != null && loadFileName.length() > 0) {
                            if (!loadFileName.equals(currentFileName)) {
                                AudioCacheMap loadedCacheMap = getCacheMap(loadFileName);
                                if (loadedCacheMap != null) {
                                    // Merge the current cached items into the loaded cache,
                                    // and make THAT the current cache.
                                    if (loadedCacheMap != null) {
                                        // Attaching both listeners makes status changes and file
                                        // deletions in the adopted map reach this service's
                                        // broadcasts.
                                        loadedCacheMap.deleteListener = cacheDeleteListener;
                                        loadedCacheMap.statusListener = cacheStatusListener;
                                        if (loadedCacheMap != cacheMap && cacheMap != null) {
                                            loadedCacheMap.merge(cacheMap);
                                        }
                                        // The loaded map, now holding the current items, replaces
                                        // cacheMap and is registered under currentFileName, so it
                                        // carries on as the current cache under the current name.
                                        cacheMap = loadedCacheMap;
                                        putCacheMap(currentFileName, cacheMap);
                                    }

                                    // Delete the loadFileName file.
                                    File loadFile = getFileStreamPath(loadFileName);
                                    // The old cache file is deleted asynchronously, and only if it
                                    // still exists; the callback ignores the result.
                                    String filePath = loadFile.getAbsolutePath();
                                    if (loadFile.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {

                                            }
                                        });
                                        deleteTask.execute(filePath);
                                    }

                                    // Marking the name as not found stops later
                                    // mergeAndDeleteCacheFile calls from loading it again, even if
                                    // the deletion above failed.
                                    markNotFound(AudioCacheService.this, loadFileName);

                                    if (loadFileName != null && loadFileName.length() > 0 && cacheMaps != null) {
                                        // Removing the old name from the static table means
                                        // getCacheMap no longer finds the merged map under it.
                                        cacheMaps.remove(loadFileName);
                                    }
                                    doMergeAndDelete = true;
                                }
                            }
                        }
                        // Stamping lastChangeTime marks the merged map as unsaved, so the next
                        // saveIfChanged writes it under the current name.
                        if (doMergeAndDelete) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadFileName);
                        }
                    } else {
                        // A normal load is applied only when it is still for the current file; a
                        // reply for a file the service has since switched away from changes
                        // nothing.
                        if (loadFileName.equals(currentFileName)) {
                            // With copyPrevious true, setCurrentFile merges the items of the map
                            // in use into the map found in the static table and makes it cacheMap.
                            // If no map is registered under the name, it creates an empty one and
                            // starts another load.
                            setCurrentFile(loadFileName, true);

                            if (loadFileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadFileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.syvebex.ringtonedoraemonoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME");
                // A cancel counts only for the load in progress; a cancel for another name leaves
                // loadingFileName alone.
                if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                    broadcastCancelled(loadFileName);
                    loadingFileName = "";
                }
            } else if ("com.syvebex.ringtonedoraemonoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadFileName = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME");
                // A missing file during merge-and-delete is only recorded, with no error
                // broadcast. A missing file during a normal load is reported as an error if it was
                // the load in progress.
                if (intent.getBooleanExtra("com.syvebex.ringtonedoraemonoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, loadFileName);
                } else {
                    if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.syvebex.ringtonedoraemonoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadFileName = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME");
                // Errors from merge-and-delete loads are ignored; for normal loads, only the load
                // in progress broadcasts an error and clears loadingFileName.
                if (!intent.getBooleanExtra("com.syvebex.ringtonedoraemonoffline.extra.MERGE_AND_DELETE", false)) {
                    if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, which come from updates started for downloads that belong
     * to another cache file. The URI arrives in the KEY extra and the file path in the PATH extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvebex.ringtonedoraemonoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.KEY");
                if (uri == null || uri.length() == 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.PATH");
                // Autoplay runs here for those downloads, after the other cache file has been
                // updated.
                if (intent.getBooleanExtra("com.syvebex.ringtonedoraemonoffline.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvebex.ringtonedoraemonoffline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches. Only a URI this service is still
                // counting also changes the set and the counter, and may trigger the save-and-stop
                // step.
                if (isDownloadPending(uri)) {
                    // Remove it from the set of active downloads.
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                    }
                    if (downloadingUris != null && downloadingUris.isEmpty()) {
                        downloadingUris = null;
                    }
                    broadcastDownloaded(uri, toPath);
                    // Decrement count
                    pendingDownloads -= 1;
                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, toPath);
                }
            } else if ("com.syvebex.ringtonedoraemonoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.KEY");
                if (uri == null || uri.length() == 0) {
                    return;
                }
                // A cancelled update only releases the pending slot; no app broadcast is sent for
                // it.
                if (isDownloadPending(uri)) {
                    // Remove it from the set of active downloads.
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                    }
                    if (downloadingUris != null && downloadingUris.isEmpty()) {
                        downloadingUris = null;
                    }
                    // Decrement count
                    pendingDownloads -= 1;
                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.syvebex.ringtonedoraemonoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.KEY");
                if (uri == null || uri.length() == 0) {
                    return;
                }
                // A failed update is treated like a cancel here: the pending slot is released with
                // no broadcast.
                if (isDownloadPending(uri)) {
                    // Remove it from the set of active downloads.
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                    }
                    if (downloadingUris != null && downloadingUris.isEmpty()) {
                        downloadingUris = null;
                    }
                    // Decrement count
                    pendingDownloads -= 1;
                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Given to each AudioCacheMap this service uses. It turns a deletion result into a DELETED
     * broadcast, or into an ERROR broadcast carrying the localized unable_to_delete_file message
     * with the path.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onCacheFileDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created during construction with only the delete listener. Field initializers run in text
     * order, so cacheStatusListener is still null here, and onCreate attaches it later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);

    /**
     * Every status change stamps lastChangeTime, which marks the map as unsaved. It then
     * broadcasts STATUS_CHANGE with the enum name in STATUS and the key in FILE, and finally
     * forwards the change to listener.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus cacheStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.syvebex.ringtonedoraemonoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.STATUS", cacheStatus.name());
            intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, cacheStatus);
            }
        }
    };

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond getting the service
     * running. START_NOT_STICKY tells Android not to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.syvebex.ringtonedoraemonoffline.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.syvebex.ringtonedoraemonoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName; if both are empty,
            // startSaving ignores the request. ONLY_IF_CHANGED defaults to false, so the plain
            // action always saves.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.syvebex.ringtonedoraemonoffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave())
                saveCacheFile(fileName);
        } else if (action.equals("com.syvebex.ringtonedoraemonoffline.AudioCache.action.LOAD_CACHE")) {
            // The same fallback applies to loads, and startLoading ignores an empty name or a
            // repeat of the load already running.
            String fileName = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoading(fileName);
        } else if (action.equals("com.syvebex.ringtonedoraemonoffline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.syvebex.ringtonedoraemonoffline.AudioCache.action.DOWNLOAD")) {
            // The extras are passed straight to download, and its boolean result is discarded on
            // this path.
            String fromUri = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.syvebex.ringtonedoraemonoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.syvebex.ringtonedoraemonoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvebex.ringtonedoraemonoffline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.syvebex.ringtonedoraemonoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks Android to call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Must finish before any request is handled, because the receivers, the broadcast manager and
     * the notification manager are all created here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, notifications need a channel. This low-importance "audio_cache"
        // channel hides notifications from the lock screen and shows no badge, lights or
        // vibration; getNotificationBuilder uses the same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replace a missing or placeholder AudioCacheMap with a fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The new map gets the delete listener here, and the status listener is added on the
            // next line.
            cacheMap = new AudioCacheMap(cacheDeleteListener);
        }
        // Attached here rather than in the field initializer, because cacheStatusListener is
        // declared after cacheMap and would still be null there.
        cacheMap.statusListener = cacheStatusListener;

        // Each filter lists every action its receiver's onReceive checks, so a broadcast is
        // delivered only to the receiver that handles it.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.syvebex.ringtonedoraemonoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.syvebex.ringtonedoraemonoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.syvebex.ringtonedoraemonoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing the name on registration means no save reply can match a stale name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.syvebex.ringtonedoraemonoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.syvebex.ringtonedoraemonoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.syvebex.ringtonedoraemonoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.syvebex.ringtonedoraemonoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load reply can match a stale loadingFileName.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.syvebex.ringtonedoraemonoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.syvebex.ringtonedoraemonoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.syvebex.ringtonedoraemonoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Makes fileName the current cache. Example: switching to "b" when the table already holds b's
     * map adopts that map with both listeners and, if copyPrevious is set, merges the old map's
     * items into it. With no map for "b", an empty map is registered and a load begins.
     */
    private void setCurrentFile(String fileName, boolean copyPrevious) {
        AudioCacheMap newCacheMap = getCacheMap(fileName);
        // Get the correct cache.
        if (newCacheMap == null) {
            // The empty map is registered before the load starts, so the LOADED reply, which calls
            // setCurrentFile again, finds a map under this name.
            cacheMap = new AudioCacheMap(cacheDeleteListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            newCacheMap.deleteListener = cacheDeleteListener;
            newCacheMap.statusListener = cacheStatusListener;
            // Merging is skipped when the new map is the same object as the old one, since a map
            // would otherwise merge into itself.
            if (copyPrevious && cacheMap != null) {
                if (newCacheMap != cacheMap) {
                    newCacheMap.merge(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        // Set in both branches, so LOADED replies for this name are accepted from now on.
        currentFileName = fileName;
    }

    /**
     * Receivers are unregistered first so no callbacks reach a dying service. saveIfChanged must
     * run before cacheMap is set to null, since startSaving needs a non-null map. Clearing the
     * listeners stops the map, which stays in the static table, from calling back into this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * For example, a lastChangeTime of 1000 and a lastSaveTime of 900 means unsaved changes. When
     * both are still 0, as they are at creation, it reports no change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and shared by download and the progress handler. Because setContentText changes
     * the shared builder, download resets the text to empty before each new foreground
     * notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * A request for the name already being saved is dropped, not queued. The map is registered
     * under the name before the saver starts, because only the name travels in the intent.
     * ContextCompat starts the saver as a foreground service.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(fileName, cacheMap);
                    saverIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    private void saveCacheFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Loads are started with plain startService, unlike saves. loadingFileName is set before the
     * request goes out, so a repeat call for the same name does nothing until a reply clears it.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Being a set, it keeps each URI once however often it is added. The ArraySet is created on
     * first use, after a receiver has dropped the emptied set.
     */
    private void addDownloading(String fromUri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(fromUri);
    }

    /**
     * These broadcast helpers use the AudioCache.broadcast.* actions with CATEGORY_DEFAULT, and
     * are sent only through the local broadcast manager.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syvebex.ringtonedoraemonoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syvebex.ringtonedoraemonoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syvebex.ringtonedoraemonoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URI and whenever the set has been dropped, so callers need no null
     * check of their own.
     */
    final boolean isDownloadPending(String fromUri) {
        return (downloadingUris != null && fromUri != null &&
                downloadingUris.contains(fromUri));
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syvebex.ringtonedoraemonoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syvebex.ringtonedoraemonoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syvebex.ringtonedoraemonoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is sent empty. broadcastErrorMessage uses the same action but puts the URI in
     * FILE and adds ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.syvebex.ringtonedoraemonoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.syvebex.ringtonedoraemonoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    // region Service calls

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus cacheStatus) {
        // Each service call checks cacheMap for null because onDestroy sets it to null, and bound
        // clients may still call afterwards.
        if (cacheMap != null) {
            cacheMap.setStatus(key, cacheStatus);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        // Progress is stored on the item in the map; the download notification is driven only by
        // downloader broadcasts.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setSaved(String key, boolean isSaved) {
        // Only the item's saved flag changes; no file on disk is created or deleted here.
        if (cacheMap != null) {
            cacheMap.setSaved(key, isSaved);
        }
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already counted returns true at once, so a repeated request neither starts a
        // second download nor raises pendingDownloads again.
        if (isDownloadPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            boolean itemIsCached = false;
            // With overwrite set, the cache check is skipped and a fresh download always starts.
            if (!overwrite) {
                itemIsCached = cacheMap.isCached(fromUri);
            }
            if (itemIsCached) {
                String existingPath = cacheMap.getPath(fromUri);
                File existingFile = new File(existingPath);
                // A cached entry whose file has vanished falls through to a fresh download; when
                // the file is present, the item is marked READY and ALREADY_IN_CACHE reports the
                // existing path.
                if (existingFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.syvebex.ringtonedoraemonoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.TO_PATH", existingPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // When NetworkPolicy disallows downloads, nothing is queued and the method returns
            // false.
            if (NetworkPolicy.allowDownloads()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // The cache directory is created before the path is assigned; the mkdirs result is
                // not checked.
                File parentFile = new File(cacheMap.getDirectory());
                parentFile.mkdirs();

                // The new path is stored in the map, and the downloader is given the path read
                // back from the map.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cache check above is skipped.
                downloadIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.syvebex.ringtonedoraemonoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Only a download that starts is counted and shows the notification.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter rises before startForeground, and the URI joins downloadingUris
                // after the downloader is started; the reply receivers use both to release this
                // slot.
                pendingDownloads += 1;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                addDownloading(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Asks the loader to load fileName with MERGE_AND_DELETE, whose reply is handled by the merge
     * branch of the loader receiver. Names marked not found in preferences and the current file
     * name are skipped.
     */
    public final void mergeAndDeleteCacheFile(String fileName) {
        if (fileName.length() > 0) {
            // Skip files already known to be missing.
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences config = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (config != null) {
                    notFound = config.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Example: with "a" current, switching to "b" registers and saves a's map, then makes b
     * current without copying a's items into it. When no file is current yet, the first switch
     * carries the unnamed map's items into "b". A repeat of the current name does nothing.
     */
    @Override
    public final void switchCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                if (currentFileName != null && currentFileName.length() > 0) {
                    // Keep the current cache map registered and save it before switching.
                    putCacheMap(currentFileName, cacheMap);
                    saveCacheFile(currentFileName);
                } else {
                    setCurrentFile(fileName, true);
                    return;
                }
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * A plain download with no overwrite and no autoplay, so an item already cached with its file
     * present only reports ALREADY_IN_CACHE.
     */
    @Override
    public final boolean downloadIfMissing(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request, which carries the current file name.
     * The counter changes later, when the downloader's CANCELLED reply arrives.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.syvebex.ringtonedoraemonoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.syvebex.ringtonedoraemonoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Also gated by NetworkPolicy.allowDownloads. Returns true whenever the item is cached, even
     * if its path is empty or the asynchronous delete later fails; that outcome arrives as a
     * DELETED or ERROR broadcast.
     */
    @Override
    public final boolean deleteCache(final String fromUri) {
        boolean success = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkPolicy.allowDownloads()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    // The item is reset to unsaved and READY only once the file is
                                    // really gone, so a failed delete leaves it marked as saved.
                                    if (deleted) {
                                        cacheMap.setSaved(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            // The file is already gone; only the item is reset.
                            cacheMap.setSaved(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    success = true;
                }
            }
        }

        return success;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // Without a map, an empty CacheItem is returned rather than null.
        CacheItem result = null;
        if (cacheMap != null) {
            result = cacheMap.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final boolean isTracked(String fromUri) {
        // Returns false when there is no map.
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        // Returns false when there is no map.
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final String getCachePath(String fromUri) {
        // Returns an empty path when there is no map.
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        } else {
            return "";
        }
    }
    // endregion
}
