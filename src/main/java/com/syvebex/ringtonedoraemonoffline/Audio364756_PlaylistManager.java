/*
 * Runs queued LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread,
 * while CANCEL acts at once in onStartCommand on the main thread. Each step writes its
 * PlaylistStatus both to a volatile field and to private shared preferences under "STATUS", so the
 * static query methods can read progress from any context. Results go out as local broadcasts
 * carrying the status, filename or playlist id. A static current playlist links the actions: a
 * successful LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a file. EXPAND and
 * SAVE therefore depend on an earlier LOAD in the same process.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364756_PlaylistManager extends IntentService {
    /**
     * Every broadcast action starts with the string returned by getActionPrefix, so receivers
     * outside this class match results through that prefix.
     */
    private static final String ACTION_CANCEL =
        "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =
        "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager.action.SAVE";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
        "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
        "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
        "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR =
        "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys are public and use a shorter prefix than the actions. Callers building EXPAND
     * or SAVE intents set these keys themselves, because only LOAD has a factory method.
     */
    public static final String EXTRA_STATUS =
        "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
        "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate and used for every broadcast, so results reach only receivers
     * registered with LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Used only when a LOAD intent carries no
     * max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent replaces them on the worker thread. That lets a cancel reach whichever loader
     * or builder is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * broadcastError and the NOT_LOADED broadcast send this value, so updateStatus must run before
     * they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance that stops between intents.
     */
    private static Playlist currentPlaylist;

    public Audio364756_PlaylistManager() {
        super("Audio364756_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests it only when
     * maxAgeMillisecs > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD, null,
                       context, Audio364756_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when loading neither failed nor was cancelled and the file is not
     * stale, and sets FRESH in that case. Otherwise it returns null and sets STALE, NOT_FOUND or
     * ERROR_LOADING. After a cancellation it sets nothing, leaving LOADING for the caller to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isFailed() && !loader.isCancelled()) {

                    long age = now - loader.lastModified;

                    // Worked example: with maxAge 86400000 (a day) and a file modified two days
                    // ago, age is 172800000, which exceeds maxAge, so the result is STALE and
                    // null. A modification time in the future gives a negative age and is also
                    // treated as stale.
                    if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);

                    // Tell the audio service about the playlist.
                    AudioService.playlistLoaded(playlist);
                } else if (loader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }

            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException. This catch must stay ahead
                // of the general one to report NOT_FOUND.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // UNKNOWN means no error was met; only errors overwrite the status set above.
            if (errorStatus != PlaylistStatus.UNKNOWN) {
                updateStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preferences file and key that updateStatus writes, and returns UNKNOWN when
     * the key is absent. valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
            "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                         prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the shared prefix of every ACTION_ constant, including its trailing dot.
     */
    public static String getActionPrefix() {
        return "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio364756_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio364756_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the persisted value, so they report the last status written even after
     * the writing service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not marked cancelled while status is SAVING, so a save in
        // progress is left to finish. An expander that is still loading or building is always
        // cancelled.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
                (loader.isLoading() || loader.isSaving())) {

            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null &&
            (expander.isLoading() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // playlistId stays null unless EXPAND finds a current playlist. Error broadcasts add it
        // only when non-null.
        String filename, playlistId = null;

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                updateStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always sets
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that loaded before
                    // the cancel is dropped and CANCELLED_LOADING is reported.
                    if (cancelled ||  ((loader != null && loader.isCancelled()) ||
                                       expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            // Notify the playlist recipient.
                            Intent intentSent = new Intent();
                            intentSent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            intentSent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new one.
                            Audio364756_PlaylistManager.setCurrentPlaylist(
                                playlist);
                            intentSent.putExtra(EXTRA_FILENAME, filename);
                            intentSent.putExtra(EXTRA_PLAYLIST_ID,
                                                playlist.id);
                            this.broadcastManager.sendBroadcast(intentSent);
                        }

                    } else {
                        // Not cancelled but null: status holds the reason loadPlaylist set (STALE,
                        // NOT_FOUND or ERROR_LOADING), and it is sent as EXTRA_STATUS.
                        Intent intentSent = new Intent();
                        intentSent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        intentSent.addCategory(Intent.CATEGORY_DEFAULT);
                        intentSent.putExtra(EXTRA_STATUS, status.name());
                        intentSent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(intentSent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING makes isExpanding, isLoadingOrExpanding and isSavingOrExpanding all
                // return true until a later status is written.
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Start from the current playlist
                Playlist currentPlaylist =
                    Audio364756_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {

                    playlistId = currentPlaylist.id;

                    // Callers must supply all four IDs. Resources.getStringArray throws
                    // NotFoundException for an ID that names no resource, and the default here is
                    // 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                                                EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                                              EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs both the flag and a non-empty filename. A missing filename
                    // gives null, which passes this check but makes savePlaylist report
                    // ERROR_SAVING.
                    boolean saveOnExpansion = !"".equals(filename) &&
                                              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier ends the intent before any builder is created.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {


                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is stored in the field before building, so a CANCEL
                                // handled in onStartCommand can reach it while it works.
                                this.expander = new Playlist.PlaylistBuilder(this,
                                    currentPlaylist.id,
                                    currentPlaylist.title);

                                if (this.expander != null) {
                                    String[] files =
                                        resources.getStringArray(filesResId);
                                    String[] titles =
                                        resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                        resources.getStringArray(
                                            descriptionsResId);
                                    String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                    // Copy the header from the loaded playlist to
                                    // the new expanded one.
                                    this.expander.creator =
                                        currentPlaylist.creator;
                                    this.expander.image =
                                        currentPlaylist.image;
                                    this.expander.annotation =
                                        currentPlaylist.annotation;
                                    this.expander.info =
                                        currentPlaylist.info;
                                    this.expander.folder = currentPlaylist.folder;
                                    this.expander.updateMode = currentPlaylist.updateMode;

                                    // Expand the tracks from the resource arrays
                                    // and build the expanded playlist.
                                    expandedPlaylist =
                                        this.expander.addTracks(files, titles, descriptions,
                                                                   trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after build, so a build that finished despite a cancel is still
                    // discarded as CANCELLED_EXPANDING.
                    if (this.expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {

                        updateStatus(PlaylistStatus.EXPANDED);

                        // Tell the audio service about the playlist.
                        AudioService.playlistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Notify the playlist recipient.
                            Intent intentSent = new Intent();
                            intentSent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intentSent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // version.
                            Audio364756_PlaylistManager.currentPlaylist =
                                expandedPlaylist;
                            intentSent.putExtra(EXTRA_PLAYLIST_ID,
                                                expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(intentSent);
                        }
                        // The save runs after the EXPANDED broadcast, so the persisted status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveOnExpansion) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Persisted before the call, so the SAVING status is visible even when
                // savePlaylist rejects its input and writes ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio364756_PlaylistManager.getCurrentPlaylist(),
                             intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a PlaylistLoader to save it, broadcasting SAVED on success and an error on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);

            // Stored in the shared field, so onDestroy sees status SAVING and leaves it alone. A
            // CANCEL in onStartCommand still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);
                Intent intentSent = new Intent();
                intentSent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intentSent.addCategory(Intent.CATEGORY_DEFAULT);
                intentSent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intentSent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first, then the preferences. commit writes synchronously, so readStatus on
     * any thread sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            "com.syvebex.ringtonedoraemonoffline.Audio364756.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so callers set it first. Filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentSent = new Intent();
        intentSent.setAction(ACTION_BROADCAST_ERROR);
        intentSent.addCategory(Intent.CATEGORY_DEFAULT);
        intentSent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentSent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentSent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intentSent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass call still queues every intent, including CANCEL, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
