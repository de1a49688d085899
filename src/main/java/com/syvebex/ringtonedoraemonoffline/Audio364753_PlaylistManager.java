/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, reports each
 * outcome as a local broadcast, and writes the current status to shared preferences so that
 * getStatus and the isLoading, isSaving and isExpanding helpers can read it from any context. A
 * successful load or expand stores its result in the static currentPlaylist, and ACTION_EXPAND and
 * ACTION_SAVE read it from there, so they depend on an earlier load or a setCurrentPlaylist call.
 * Cancel requests are handled on the main thread in onStartCommand, which sets flags and cancels
 * the active loader or builder. onHandleIntent checks those flags once the blocking work returns.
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

public class Audio364753_PlaylistManager extends IntentService {

  /**
   * Common prefix for every action and broadcast name; getActionPrefix exposes it so receivers can
   * match these broadcasts.
   */
  private static final String ACTION_BASE =
      "com.syvebex.ringtonedoraemonoffline.Audio364753.PlaylistManager.";

  private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
  private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

  /**
   * Extras use a different prefix from the actions, so receivers must use these constants rather
   * than build names from ACTION_BASE.
   */
  static final String EXTRA_FILENAME =
      "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID =
      "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE =
      "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.STATUS";
  static final String EXTRA_FILES_RES_ID =
      "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
      "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * The status lives in a private preferences file rather than only in a field, so the static
   * getters can read it without a service instance.
   */
  private static final String PREFS_NAME =
      "com.syvebex.ringtonedoraemonoffline.Audio364753.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Static so the playlist outlives each service instance, which is destroyed once its queued
   * intents are done.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Creates an intent that loads the specified playlist file
   */
  static Intent createLoadIntent(Context context, String playlistFileName) {
    Intent i = new Intent(ACTION_LOAD, null, context, Audio364753_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, playlistFileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads as FRESH
    // whatever its age; an intent without this extra defaults to one day instead.
    i.putExtra(EXTRA_MAX_AGE, 0L);
    return i;
  }

  /**
   * Returns the action prefix used to create all intent action identifiers
   */
  public static String getActionPrefix() {
    return ACTION_BASE;
  }

  /**
   * Returns the playlist manager's current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Sets the current playlist to the playlist specified
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored; stored values come only from setStatus as enum
   * names, so valueOf can parse them back.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus rc = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null && sharedPref.contains(STATUS_KEY)) {
      rc = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return rc;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, because one expand request may end
   * with a save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistBuilder expander = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel request and never reset for this instance.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcaster;

  public Audio364753_PlaylistManager() {
    super("Audio364753_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A playlist that is being saved is not cancelled
    if (status != PlaylistStatus.SAVING) {
      // The loader is cancelled by setting its state directly; the builder below is cancelled
      // whatever the status is.
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if (expander != null && (expander.isLoading() || expander.isBuilding())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // With no max-age extra, a file last modified more than one day ago is treated as stale.
      long maxAgeMilliSecs =
          intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
      // A missing or empty filename fails at once; broadcastError leaves out the filename extra
      // when it is null.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
      // Cancellation is checked only after loadPlaylist returns, so CANCELLED_LOADING replaces
      // whatever status the load set, even if a playlist was read.
      if (cancelled || (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist == null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
      } else {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast is sent, so a receiver can fetch it with
        // getCurrentPlaylist.
        Audio364753_PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist p = null;
      Playlist playlist = Audio364753_PlaylistManager.currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // The id is kept so error broadcasts still name the playlist that was being expanded.
      String oldPlaylistId = playlist.id;
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
      boolean saveAfterExpanding = false;
      // Only an empty string turns off saving here; a null filename gets through, and savePlaylist
      // then reports ERROR_SAVING.
      if (!"".equals(playlistFilename)) {
        saveAfterExpanding =
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else {
        Resources r = this.getResources();
        if (r != null) {
          // The builder takes the current playlist's id, title and metadata, then appends tracks
          // from four parallel string arrays read from resources.
          this.expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.title);
          if (expander != null) {
            String[] filesARef = r.getStringArray(filesResId);
            String[] titlesARef = r.getStringArray(titlesResId);
            String[] descriptionsARef = r.getStringArray(descriptionsResId);
            String[] trackTypesARef = r.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = this.expander;
            builder.creator = playlist.creator;
            builder.image = playlist.image;
            builder.annotation = playlist.annotation;
            builder.info = playlist.info;
            builder.folder = playlist.folder;
            builder.updateMode = playlist.updateMode;
            p = builder.addTracks(filesARef, titlesARef, descriptionsARef, trackTypesARef).build();
          }
        }
      }
      // A cancel that arrives while the builder is running is detected here, after build returns.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylistId);
        return;
      }
      if (p == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, oldPlaylistId);
      } else {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the expanded playlist before the broadcast goes out and before
        // currentPlaylist is replaced.
        AudioService.playlistExpanded(p);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Audio364753_PlaylistManager.currentPlaylist = p;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcaster.sendBroadcast(broadcastIntent);
        // A save after expanding moves the stored status on from EXPANDED to SAVING and then SAVED
        // or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(p, playlistFilename);
        }
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
      savePlaylist(Audio364753_PlaylistManager.currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // NOTE:  Cancel is handled by onStartCommand().
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here because IntentService queues intents, so a cancel reaching onHandleIntent
      // would wait behind the work it is meant to stop.
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service runs onDestroy; the request in progress finishes its current call
        // and then sees the cancelled flags.
        this.stopSelf();
      }
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so age is measured from the start of the request.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A cancelled load keeps the LOADING status here, and onHandleIntent then overwrites it.
        if (loader.isCancelled() || loader.isFailed()) {
          return playlist;
        }
        // Example: with a one-day max age of 86,400,000 ms, a file modified two days ago has an
        // age of 172,800,000 ms, so it is STALE and null is returned; a negative age, meaning a
        // modification time in the future, is also STALE.
        long ageMilliSecs = now - loader.lastModified;
        if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.playlistLoaded(playlist);
        }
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
   * Updates the field used in broadcasts and persists the name with a blocking commit, so a status
   * query made just after this call sees the new value.
   */
  private void setStatus(PlaylistStatus value) {
    this.status = value;
    SharedPreferences sharedPref =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString(STATUS_KEY, value.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String playlistFilename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra is the one current when the error is sent, which is how receivers learn the
    // cause.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (playlistFilename != null) {
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader field is replaced by one wrapping this playlist, so onStartCommand can reach it;
    // onDestroy leaves it running while the status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      // Broadcast on the message bus
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Reached only when save throws IOException; success returns early after the SAVED broadcast.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    return;
  }

}
