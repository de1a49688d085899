/*
 * Exercises four PlaylistManager subclasses, one per screen, by handing their intents straight to
 * onHandleIntent and recording the local broadcasts they send. Actions carry a per-screen prefix,
 * while extras share one PlaylistManager prefix, so listen() subscribes to a single screen's
 * broadcasts. The current playlist of each manager class is set with setCurrentPlaylist before a
 * save or an expand and read back after a load. The status each run leaves behind is checked
 * through readStatus or getStatus.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The four playlist managers, each driven by the intents a screen sends it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras are named under the plain PlaylistManager prefix, not a screen's, unlike actions.
     */
    private static final String EXTRA = "com.syvebex.ringtonedoraemonoffline.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /** The broadcasts received, as "PLAYLIST_LOADED" or "ERROR STALE" (with the STATUS extra). */
    private final List<String> received = new ArrayList<>();

    /**
     * Registers a new receiver that is never unregistered, so a test that listens to two screens
     * gets both streams in the one list.
     */
    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix(screen) + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String action = intent.getAction();
                // For example, a PLAYLIST_NOT_LOADED broadcast whose STATUS is STALE is recorded
                // as PLAYLIST_NOT_LOADED STALE.
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private static String prefix(String screen) {
        // Screen 364753 gives com.syvebex.ringtonedoraemonoffline.Audio364753.PlaylistManager., to
        // which action.SAVE or broadcast.ERROR is appended.
        return "com.syvebex.ringtonedoraemonoffline.Audio" + screen + ".PlaylistManager.";
    }

    private static Intent intent(String screen, String action, String filename) {
        // Sets only the FILENAME extra; callers add any other extra a request needs.
        return new Intent(prefix(screen) + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private void received(String... expected) {
        // Local broadcasts are delivered by the main looper, so idling first makes everything sent
        // so far arrive. Clearing afterwards means the next call compares only newer broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList(expected), received);
        received.clear();
    }

    /**
     * Builds a playlist for one screen: an asset folder path and an owner class formed from the
     * screen number, automatic updates, and the given shuffle and repeat modes, which are null in
     * most tests.
     */
    private static Playlist template(String screen, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio" + screen + "/playlist_831327_245788_" + screen;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        builder.ownerClassName = "com.syvebex.ringtonedoraemonoffline.Audio" + screen;
        return builder.build();
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() {
        listen("364757");
        // EXPAND works on the current playlist, so one is set first; the resource ids name this
        // screen's track arrays.
        Audio364757_PlaylistManager.setCurrentPlaylist(template("364757", null, null));
        Intent expand = intent("364757", "EXPAND", "Audio364757_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio364757_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio364757_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio364757_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio364757_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Robolectric.buildIntentService(Audio364757_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        // The expansion is reported before the save that SAVE_AFTER_EXPANDING requests.
        received("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist expanded = Audio364757_PlaylistManager.getCurrentPlaylist();
        // The uris are bare file names; the folder is kept apart, as the assertion on folder below
        // shows.
        String[] uris = {"tone_1.wav", "tone_2.wav", "tone_3.wav", "tone_4.wav", "tone_5.wav"};
        assertEquals(uris.length, expanded.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], expanded.getUriAt(i));
            assertEquals(AudioItem.Type.ASSET, expanded.getItem(i).type);
        }
        assertEquals("Tone 4", expanded.getItem(3).title);
        assertEquals("Audio364757/playlist_831327_245788_364757", expanded.folder);
        assertTrue(context.getFileStreamPath("Audio364757_playlist.json").isFile());

        // Cleared so that the load below has to build the playlist from the saved file.
        Audio364757_PlaylistManager.setCurrentPlaylist(null);
        Intent load = Audio364757_PlaylistManager.createLoadIntent(context, "Audio364757_playlist.json");
        Robolectric.buildIntentService(Audio364757_PlaylistManager.class, load).create().get().onHandleIntent(load);
        received("PLAYLIST_LOADED");
        Playlist loaded = Audio364757_PlaylistManager.getCurrentPlaylist();
        // Besides isEqualTo, the title, the folder and the update mode are then checked one by
        // one.
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals("Tone 4", loaded.getItem(3).title);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(Playlist.UpdateMode.AUTOMATIC, loaded.updateMode);
        assertEquals(PlaylistStatus.FRESH, Audio364757_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void savedModesLoadAnyAgeButAnOldFileIsStaleUnderAMaxAge() {
        listen("364754");
        Audio364754_PlaylistManager.setCurrentPlaylist(
                template("364754", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS));
        Intent save = intent("364754", "SAVE", "Audio364754_playlist.json");
        Robolectric.buildIntentService(Audio364754_PlaylistManager.class, save).create().get().onHandleIntent(save);
        received("PLAYLIST_SAVED");
        // Backdates the saved file by 2 × 86,400,000 ms, which is 48 hours. The assertion makes
        // sure the date really changed, since the checks below depend on it.
        assertTrue(context.getFileStreamPath("Audio364754_playlist.json")
                .setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        Intent load = intent("364754", "LOAD", "Audio364754_playlist.json");
        Robolectric.buildIntentService(Audio364754_PlaylistManager.class, load).create().get().onHandleIntent(load);
        // A LOAD built by intent() carries only the file name, and it reports the 48-hour-old file
        // as stale without loading it.
        received("PLAYLIST_NOT_LOADED STALE");
        assertEquals(PlaylistStatus.STALE, Audio364754_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        Audio364754_PlaylistManager.setCurrentPlaylist(null);
        // The same file loads when the request comes from createLoadIntent, so what that helper
        // adds decides whether the file's age matters.
        load = Audio364754_PlaylistManager.createLoadIntent(context, "Audio364754_playlist.json");
        Robolectric.buildIntentService(Audio364754_PlaylistManager.class, load).create().get().onHandleIntent(load);
        received("PLAYLIST_LOADED");
        Playlist loaded = Audio364754_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The loaded playlist's id is the owner class name given to the template.
        assertEquals("com.syvebex.ringtonedoraemonoffline.Audio364754", loaded.id);
    }

    @Test
    public void aMissingFileIsNotFoundAnUnreadableOneAnErrorAndASavedOneLoads() throws Exception {
        listen("364756");
        // No file of this name has been written for this screen, hence NOT_FOUND.
        Intent load = Audio364756_PlaylistManager.createLoadIntent(context, "Audio364756_playlist.json");
        Robolectric.buildIntentService(Audio364756_PlaylistManager.class, load).create().get().onHandleIntent(load);
        received("PLAYLIST_NOT_LOADED NOT_FOUND");
        assertEquals(PlaylistStatus.NOT_FOUND, Audio364756_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // A second receiver for another screen; broadcasts from both screens now go to the same
        // list.
        listen("364757");
        // Text that is not a playlist, so the load must end with ERROR_LOADING and must not leave
        // the manager marked as loading.
        try (java.io.OutputStream out = context.openFileOutput("Audio364757_playlist.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        Intent unreadable = Audio364757_PlaylistManager.createLoadIntent(context, "Audio364757_playlist.json");
        Robolectric.buildIntentService(Audio364757_PlaylistManager.class, unreadable).create().get().onHandleIntent(unreadable);
        received("PLAYLIST_NOT_LOADED ERROR_LOADING");
        assertFalse(Audio364757_PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));

        Audio364756_PlaylistManager.setCurrentPlaylist(template("364756", null, null));
        Intent save = intent("364756", "SAVE", "Audio364756_playlist.json");
        Robolectric.buildIntentService(Audio364756_PlaylistManager.class, save).create().get().onHandleIntent(save);
        // Reuses the load intent from the start of the test, which now finds the file that was
        // just saved.
        Robolectric.buildIntentService(Audio364756_PlaylistManager.class, load).create().get().onHandleIntent(load);
        received("PLAYLIST_SAVED", "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio364756_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void saveWithoutAFileNameFailsAndCancelStopsALoad() {
        listen("364753");
        Audio364753_PlaylistManager.setCurrentPlaylist(template("364753", null, null));
        // No FILENAME extra, so the save fails and reports on the ERROR action.
        Intent save = new Intent(prefix("364753") + "action.SAVE");
        Audio364753_PlaylistManager manager =
                Robolectric.buildIntentService(Audio364753_PlaylistManager.class, save).create().get();
        manager.onHandleIntent(save);
        received("ERROR ERROR_SAVING");
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio364753_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // The cancel goes through onStartCommand, as the host would deliver it on arrival, before
        // the load is handled on the same instance. The load then ends with CANCELLED_LOADING
        // instead of a result.
        manager.onStartCommand(new Intent(prefix("364753") + "action.CANCEL"), 0, 1);
        Intent load = Audio364753_PlaylistManager.createLoadIntent(context, "Audio364753_playlist.json");
        manager.onHandleIntent(load);
        received("ERROR CANCELLED_LOADING");
    }
}
