/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and checks its age, EXPAND builds a full playlist from the loaded one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * a volatile field and in private SharedPreferences, so the static query methods can report
 * progress without a reference to the service. Results go out as local broadcasts, and the static
 * currentPlaylist carries the playlist between intents, so EXPAND and SAVE depend on an earlier
 * LOAD or setCurrentPlaylist.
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

public class Audio364754_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD =
		   "com.syvebex.ringtonedoraemonoffline.Audio364754.PlaylistManager.action.LOAD";
	   private static final String ACTION_EXPAND =
		   "com.syvebex.ringtonedoraemonoffline.Audio364754.PlaylistManager.action.EXPAND";
	   private static final String ACTION_SAVE =
		   "com.syvebex.ringtonedoraemonoffline.Audio364754.PlaylistManager.action.SAVE";
	   private static final String ACTION_CANCEL =
		   "com.syvebex.ringtonedoraemonoffline.Audio364754.PlaylistManager.action.CANCEL";

	   private static final String BROADCAST_PREFIX =
		   "com.syvebex.ringtonedoraemonoffline.Audio364754.PlaylistManager.broadcast.";

	   private static final String EXTRA_PREFIX =
		   "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.";

	   private static final String PREFS_NAME =
		   "com.syvebex.ringtonedoraemonoffline.Audio364754.PlaylistManager";

	   private static final String STATUS_KEY = "STATUS";

	   /**
	    * Shared across intents and with other classes through the static getter and setter; only a
	    * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
	    */
	   private static Playlist currentPlaylist = null;
	   /**
	    * Written on the main thread in onStartCommand and read on the worker thread, hence
	    * volatile; nothing here resets it, so once set it stays set for this service instance.
	    */
	   private volatile boolean cancelled;
	   /**
	    * Live copy of the status; broadcastError sends its name, while readStatus relies on the
	    * persisted copy instead.
	    */
	   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	   /**
	    * The loader and builder of the running step are kept in fields so onStartCommand and
	    * onDestroy can cancel them from the main thread; savePlaylist swaps in its own loader.
	    */
	   private volatile PlaylistLoader loader;
	   private volatile PlaylistBuilder builder;
	   private LocalBroadcastManager broadcastManager;


	   public Audio364754_PlaylistManager() {
		   super("Audio364754_PlaylistManager");
	   }

	   /**
	    * Builds an explicit LOAD intent whose max age of 0 turns off the staleness check in
	    * loadPlaylist, so a file of any age loads, while an intent lacking the extra gets the
	    * one-day default.
	    */
	   static Intent createLoadIntent(Context context, String filename) {
		   Intent intent = new Intent(ACTION_LOAD, null, context,
			   Audio364754_PlaylistManager.class);
		   intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		   intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		   return intent;
	   }

	   @Override
	   public void onCreate() {
		   super.onCreate();
		   broadcastManager =
			   LocalBroadcastManager.getInstance(this);
	   }

	   @Override
	   public int onStartCommand(Intent intent, int flags, int startId) {
		   // onStartCommand runs on the main thread even while onHandleIntent is busy with an
		   // earlier intent, so cancellation takes effect at once instead of waiting its turn in
		   // the queue.
		   if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			   cancelled = true;
			   if (loader != null)
				   loader.state = PlaylistLoader.State.CANCELLED;
			   if (builder != null)
				   builder.cancel();
			   stopSelf();
		   }
		   // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		   // it.
		   return super.onStartCommand(intent, flags, startId);
	   }

	   @Override
	   public void onDestroy() {
		   // A running load is cancelled on destroy, but not while the status is SAVING, so a save
		   // in progress is not cancelled here.
		   if (status != PlaylistStatus.SAVING && loader != null &&
			   (loader.isLoading() || loader.isSaving()))
			   loader.state = PlaylistLoader.State.CANCELLED;
		   if (builder != null && (builder.isLoading() || builder.isBuilding()))
			   builder.cancel();
		   super.onDestroy();
	   }

	   @Override
	   protected void onHandleIntent(Intent intent) {
		   if (intent == null)
			   return;
		   final String action = intent.getAction();
		   if (ACTION_LOAD.equals(action)) {
			   setStatus(PlaylistStatus.LOADING);
			   String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			   // Without the extra the limit is one day.
			   long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
				   DateUtils.DAY_IN_MILLIS);
			   if (filename == null || "".equals(filename)) {
				   setStatus(PlaylistStatus.ERROR_LOADING);
				   broadcastError(filename, null);
				   return;
			   }
			   Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			   // Cancellation is checked before the result, so a playlist that finished loading
			   // just as CANCEL arrived is discarded and never becomes currentPlaylist.
			   if (cancelled || (loader != null && loader.isCancelled()) ||
				   (builder != null && builder.isCancelled())) {
				   setStatus(PlaylistStatus.CANCELLED_LOADING);
				   broadcastError(filename, null);
				   return;
			   }
			   if (playlist != null) {
				   Intent replyIntent = new Intent();
				   replyIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
				   replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				   // currentPlaylist changes only on success; a failed load leaves the previous
				   // playlist in place for later EXPAND and SAVE intents.
				   currentPlaylist = playlist;
				   replyIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				   replyIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
				   broadcastManager.sendBroadcast(replyIntent);
			   }
			   else {
				   Intent replyIntent = new Intent();
				   replyIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
				   replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				   // The status name tells receivers why nothing loaded, for example NOT_FOUND,
				   // STALE or ERROR_LOADING as set by loadPlaylist.
				   replyIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
				   replyIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				   broadcastManager.sendBroadcast(replyIntent);
			   }
		   } else if (ACTION_EXPAND.equals(action)) {
			   setStatus(PlaylistStatus.EXPANDING);
			   Playlist whole = null;
			   Playlist partial = currentPlaylist;
			   String playlistId = null;
			   // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
			   // it fails at once with no playlist id in the broadcast.
			   if (partial == null) {
				   setStatus(PlaylistStatus.ERROR_EXPANDING);
				   broadcastError(null, null);
				   return;
			   }
			   playlistId = partial.id;
			   int filesListResId = intent.getIntExtra(
				   EXTRA_PREFIX + "FILES_RES_ID", 0);
			   int titlesListResId = intent.getIntExtra(
				   EXTRA_PREFIX + "TITLES_RES_ID", 0);
			   int descriptionsListResId = intent.getIntExtra(
				   EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
			   int trackTypesListResId = intent.getIntExtra(
				EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
			   String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			   // An empty filename turns saving off whatever the extra says; a null filename still
			   // reads the extra, and savePlaylist then rejects the name with ERROR_SAVING.
			   boolean doSave = !"".equals(filename)
				   ? intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
				   false) : false;
			   if (cancelled) {
				   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				   broadcastError(null, playlistId);
				   return;
			   }
			   else if (partial != null) {
				   Resources resources = getResources();
				   if (resources != null) {
					   // The builder is stored in the field before any tracks are added, so a
					   // CANCEL arriving during addTracks or build reaches it through
					   // builder.cancel().
					   builder = new PlaylistBuilder(this, partial.id,
							   partial.title);
					   if (builder != null) {
						   String[] files = resources.getStringArray(filesListResId);
						   String[] titles = resources.getStringArray(titlesListResId);
						   String[] descriptions = resources.getStringArray(
								   descriptionsListResId);
						   String[] trackTypes = resources.getStringArray(
									   trackTypesListResId);
						   // The builder starts from the partial playlist's header, and addTracks then
						   // receives the full resource arrays.
						   builder.creator = partial.creator;
						   builder.image = partial.image;
						   builder.annotation = partial.annotation;
						   builder.info = partial.info;
						   builder.folder = partial.folder;
						   builder.updateMode = partial.updateMode;
						   whole = builder.addTracks(files, titles, descriptions, trackTypes).
								   build();
					   }
				   }
			   }
			   // A cancelled build is reported as CANCELLED_EXPANDING even when build still
			   // returned a playlist.
			   if (builder != null && builder.isCancelled()) {
				   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				   broadcastError(null, playlistId);
				   return;
			   }
			   if (whole != null) {
				   setStatus(PlaylistStatus.EXPANDED);
				   // AudioService is told first, then receivers get PLAYLIST_EXPANDED, and only
				   // after both does the optional save run, so the status moves from EXPANDED to
				   // SAVING and then SAVED or ERROR_SAVING.
				   AudioService.playlistExpanded(whole);
				   if (whole != null) {
					   Intent replyIntent = new Intent();
					   replyIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					   replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					   currentPlaylist = whole;
					   replyIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
							whole.id);
					   broadcastManager.sendBroadcast(replyIntent);
				   }
				   if (doSave)
					   savePlaylist(whole, filename);
			   }
			   else {
				   setStatus(PlaylistStatus.ERROR_EXPANDING);
				   broadcastError(null, playlistId);
			   }
		   } else if (ACTION_SAVE.equals(action)) {
			   // SAVE writes whatever currentPlaylist holds; with none set, savePlaylist reports
			   // ERROR_SAVING.
			   setStatus(PlaylistStatus.SAVING);
			   Playlist playlist = currentPlaylist;
			   String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			   savePlaylist(playlist, filename);
		   } else if (ACTION_CANCEL.equals(action)) {
			   // cancellation is handled in onStartCommand
		   }
	   }

	   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		   Playlist playlist = null;
		   // The new loader is published in the field before load starts, so a CANCEL can mark it
		   // CANCELLED partway through the load.
		   loader = new PlaylistLoader();
		   if (loader != null) {
			   try {
				   // The clock is read before loading, so time spent in load does not count toward
				   // the file's age.
				   long currentTime = System.currentTimeMillis();
				   loader.load(this, filename);
				   if (loader.isFailed())
					   setStatus(PlaylistStatus.ERROR_LOADING);
				   if (loader.isFailed() || loader.isCancelled())
					   return null;
				   // With a one-day limit, a file last modified 30 hours earlier gives age
				   // 108000000 ms, which exceeds 86400000, so the result is STALE and null; a
				   // modification time in the future gives a negative age and is also STALE, and a
				   // limit of 0 or less skips the check.
				   long age = currentTime - loader.lastModified;
				   if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
					   setStatus(PlaylistStatus.STALE);
					   return null;
				   }
				   playlist = loader.getPlaylist(this);
				   setStatus(PlaylistStatus.FRESH);
				   AudioService.playlistLoaded(playlist);
			   } catch (FileNotFoundException exc) {
				   setStatus(PlaylistStatus.NOT_FOUND);
			   } catch (IOException exc) {
				   exc.printStackTrace();
				   setStatus(PlaylistStatus.ERROR_LOADING);
			   }
		   }
		   return playlist;
	   }

	   /**
	    * Only a completed save returns early after broadcasting PLAYLIST_SAVED; a null playlist, a
	    * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	    * broadcast.
	    */
	   private void savePlaylist(Playlist playlist, String filename) {
		   if (playlist != null && filename != null && !"".equals(filename)) {
			   setStatus(PlaylistStatus.SAVING);
			   // A loader wrapping the playlist replaces the field, so a CANCEL reaches the save's
			   // loader rather than an earlier load's.
			   loader = new PlaylistLoader(playlist);
			   if (loader == null)
				   return;
			   try {
				   loader.save(this, filename);
				   setStatus(PlaylistStatus.SAVED);
				   Intent replyIntent = new Intent();
				   replyIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
				   replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				   replyIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				   broadcastManager.sendBroadcast(replyIntent);
				   return;
			   } catch (IOException exc) {
				   exc.printStackTrace();
			   }
		   }
		   setStatus(PlaylistStatus.ERROR_SAVING);
		   broadcastError(filename, null);
	   }

	   /**
	    * commit writes synchronously, so the new status is stored before this returns and before
	    * any broadcast that follows; readStatus reads it from there.
	    */
	   private void setStatus(PlaylistStatus status) {
		   this.status = status;
		   SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				   Context.MODE_PRIVATE);
		   if (preferences != null) {
			   SharedPreferences.Editor editor = preferences.edit();
			   if (editor != null) {
				   editor.putString(STATUS_KEY, status.name());
				   editor.commit();
			   }
		   }
	   }

	   /**
	    * The STATUS extra carries the current status, which is why every caller sets its status
	    * first; a null filename or playlist id leaves that extra out.
	    */
	   private void broadcastError(String filename, String playlistId) {
		   Intent intent = new Intent();
		   intent.setAction(BROADCAST_PREFIX + "ERROR");
		   intent.addCategory(Intent.CATEGORY_DEFAULT);
		   intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		   if (filename != null)
			   intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		   if (playlistId != null)
			   intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		   broadcastManager.sendBroadcast(intent);
	   }

	   /**
	    * Broadcast actions are this prefix plus "broadcast." and a name such as PLAYLIST_LOADED or
	    * ERROR, so receivers can build their filters from it; extra keys use EXTRA_PREFIX, which
	    * is a different string.
	    */
	   public static String getActionPrefix() {
		   return "com.syvebex.ringtonedoraemonoffline.Audio364754.PlaylistManager.";
	   }


	   /**
	    * Returns UNKNOWN when no status has been stored yet; the stored name is turned back into
	    * its constant with valueOf.
	    */
	   static PlaylistStatus readStatus(ContextWrapper context) {
		   PlaylistStatus status = PlaylistStatus.UNKNOWN;
		   SharedPreferences preferences = context.getSharedPreferences(
				   PREFS_NAME, Context.MODE_PRIVATE);
		   if (preferences != null && preferences.contains(STATUS_KEY)) {
			   String statusName = preferences.getString(STATUS_KEY,
					   PlaylistStatus.UNKNOWN.name());
			   status = PlaylistStatus.valueOf(statusName);
		   }
		   return status;
	   }

	   /**
	    * These checks read the persisted status rather than the live field, so any component can
	    * call them without a reference to the running service.
	    */
	   static boolean isLoadingOrExpanding(ContextWrapper context) {
		   PlaylistStatus status = readStatus(context);
		   return status == PlaylistStatus.LOADING ||
				  status == PlaylistStatus.EXPANDING;
	   }

	   static boolean isExpanding(ContextWrapper context) {
		   return readStatus(context) == PlaylistStatus.EXPANDING;
	   }

	   static boolean isSavingOrExpanding(ContextWrapper context) {
		   PlaylistStatus status = readStatus(context);
		   return status == PlaylistStatus.SAVING ||
				  status == PlaylistStatus.EXPANDING;
	   }

	   /**
	    * Lets other classes read the playlist that EXPAND and SAVE act on, or set it themselves.
	    */
	   static Playlist getCurrentPlaylist() {
		   return currentPlaylist;
	   }

	   static void setCurrentPlaylist(Playlist playlist) {
		   currentPlaylist = playlist;
	   }



}
