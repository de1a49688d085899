/*
 * Runs playlist work as an IntentService. It loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, and saves it back to a file, one queued intent
 * at a time on a worker thread. Each outcome is reported through local broadcasts. Each status
 * change is also written to shared preferences, so the static helpers can read it without a
 * service instance. The static currentPlaylist links the actions: a load or setCurrentPlaylist
 * must come before expand or save, since both read it. Cancel requests skip the queue:
 * onStartCommand runs on the main thread and flags the loader and builder while the worker is
 * still busy.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.syvebex.ringtonedoraemonoffline.Playlist.PlaylistBuilder;
import com.syvebex.ringtonedoraemonoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364757_PlaylistManager extends IntentService {
    /**
     * Every ACTION_* constant is built from this prefix, and getActionPrefix exposes it so callers
     * can match the whole family.
     */
    private final static String ACTION_PREFIX = "com.syvebex.ringtonedoraemonoffline.Audio364757.PlaylistManager.";

    /**
     * Extra keys use their own prefix, separate from the action and broadcast prefixes, so
     * receivers must use these exact constants.
     */
    private final static String EXTRA_PREFIX = "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private final static String BROADCAST_PREFIX = "com.syvebex.ringtonedoraemonoffline.Audio364757.PlaylistManager.broadcast.";

    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Sent for any failed or cancelled action; EXTRA_STATUS holds the status name, and the
     * filename and playlist id are added only when known.
     */
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * A value of zero or less turns off the age check; a load intent without this extra falls back
     * to one day.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Read only when the expand intent's filename is not the empty string.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Key under which the status enum's name is stored in the service's private preferences file.
     */
    private final static String STATUS_KEY = "STATUS";

    /**
     * Static so it outlives each service instance; expand and save read it, and load and expand
     * replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status;

    private volatile PlaylistLoader loader;

    private volatile PlaylistBuilder expander;

    /**
     * Set only by onStartCommand. Once true, it stays true for the life of this instance, so a
     * later load or expand handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast depends on it being set first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Starts as UNKNOWN in memory only; preferences are not touched until the first setStatus.
     */
    public Audio364757_PlaylistManager() {
        super("Audio364757_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so the file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364757_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds a stale or missing file, or hits an
     * IOException. Each case except cancellation leaves a status explaining it, which
     * onHandleIntent puts into its not-loaded broadcast. The loader is stored in the field so
     * onStartCommand can cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status; a failed one is an
                // ERROR_LOADING.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return null;
                // Worked example: now is 10000 and lastModified is 4000, so the age is 6000. With
                // a max age of 5000 the status becomes STALE and null is returned; with 0 the
                // check is skipped.
                long playlistAge = now - loader.lastModified;
                // A negative age, where lastModified lies after now, also counts as stale.
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent updates currentPlaylist and sends the
                // loaded broadcast.
                AudioService.playlistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets other components check progress without binding to the service. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not one of the enum's constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.syvebex.ringtonedoraemonoffline.Audio364757.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Either ends with SAVED plus a saved broadcast, or with ERROR_SAVING plus an error broadcast.
     * A null playlist, a null or empty filename, or an IOException all lead to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist and replaces the field, so a cancel or onDestroy
            // during the save acts on this loader.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent savedBroadcastIntent = new Intent();
                    savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedBroadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the in-memory field and the preferences copy. commit() writes synchronously, which is
     * acceptable here because it runs on the worker thread; readStatus sees the new value once
     * commit returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.syvebex.ringtonedoraemonoffline.Audio364757.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field rather than taking it as a parameter, so callers must call setStatus
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and isSavingOrExpanding counts it too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader job is left alone while the status is SAVING, so a save in progress is not marked
     * cancelled. Any other loading or saving loader is marked cancelled, and a builder that is
     * still loading or building is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isLoading() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on IntentService's single worker thread, so load, expand and save intents never
     * overlap. Each one ends with exactly one outcome broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent sets 0 here, so intents made by it skip the age check; other
                // callers get one day unless they set the extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from any of the three sources wins, even when a playlist was
                    // loaded. The result is then CANCELLED_LOADING plus an error broadcast, and
                    // currentPlaylist stays unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast goes out, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds the status loadPlaylist left, for example STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the filename extra is missing or empty; no file access is
                    // tried.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String basePlaylistId = playlist.id;
                    // All four resource ids must be supplied: the default 0 is not a valid
                    // resource, and Resources.getStringArray throws NotFoundException for it.
                    int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING after the
                    // expansion.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the base playlist's id and title, and the
                            // following lines copy its other metadata so the expanded playlist
                            // keeps them.
                            expander = new PlaylistBuilder(this, playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(fileNamesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                expander.annotation = playlist.annotation;
                                expander.info = playlist.info;
                                expander.folder = playlist.folder;
                                expander.updateMode = playlist.updateMode;
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during building is checked before success, so a built
                    // playlist is thrown away if the builder reports cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before currentPlaylist is
                            // replaced and the expanded broadcast is sent.
                            AudioService.playlistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // Runs only after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand; the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on its own success path; this early call covers
                // the moment before it runs.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before IntentService queues it. This
     * lets a cancel reach a job already running on the worker thread. super still queues the
     * cancel intent, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its cancellation of any
                // loader or builder still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
