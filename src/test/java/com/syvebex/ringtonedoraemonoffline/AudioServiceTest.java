/*
 * Tests AudioService bound the way a screen binds it, with Robolectric's MediaPlayer standing in
 * for real audio. Every start or bind is followed by host.run() so the service handles its queued
 * work before the test asserts anything. The main looper's clock is advanced with idleFor, which
 * decides when sources finish preparing, end or fail. Received broadcasts are flattened into
 * strings, compared in exact order, then cleared by received().
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** AudioService started and bound as the screens do, playing 53's tracks on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PACKAGE = "com.syvebex.ringtonedoraemonoffline.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String FOLDER = "Audio364753/playlist_831327_245788_364753";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * host.run() is called after every bind or start so the connection and the queued intents are
     * handled.
     */
    private final Host host = new Host();
    /** The broadcasts: a state name, a now playing text, "TRACK_CHANGED", "POSITION ms" or "ERROR message". */
    private final List<String> received = new ArrayList<>();
    /**
     * Built once for FOLDER; other tests compare new playlists with it by track list or by
     * identity.
     */
    private final Playlist playlist = playlist(FOLDER);
    private AudioService service;

    /** Every source lasts one second and takes 100 ms to prepare. */
    @Before
    public void bindAsAScreenDoes() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 100));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Maps each broadcast to one string; for example, STATE_CHANGED with STATE
                // "Playing" gives "Playing", and POSITION_CHANGED with 700 gives "POSITION 700",
                // or -1 when the extra is missing.
                received.add(name.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE")
                        : name.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT")
                        : name.equals("POSITION_CHANGED") ? "POSITION " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1)
                        : name.equals("ERROR") ? "ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE") : name);
            }
        }, filter);
        // BIND_AUTO_CREATE creates the service; service stays null until the connection callback
        // has run.
        context.bindService(new Intent(PACKAGE + "audio.action.START", null, context, AudioService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
                        // Every connection installs the shared playlist, so each test begins with
                        // FOLDER's tracks.
                        service.setPlaylist(playlist);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        host.run();
    }

    @After
    public void finish() {
        host.finish();
    }

    private Playlist playlist(String folder) {
        // path and ownerClassName are set before the tracks are added from the four parallel
        // resource arrays.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = folder;
        builder.ownerClassName = PACKAGE + "Audio364753";
        return builder.addTracks(context, R.array.Audio364753_track_files, R.array.Audio364753_track_titles,
                R.array.Audio364753_track_descriptions, R.array.Audio364753_track_types).build();
    }

    /**
     * PAUSE and STOP pass -1 as the track index.
     */
    private void send(String action, int trackIndex) {
        context.startService(new Intent(PACKAGE + "audio.action." + action, null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", trackIndex));
        host.run();
    }

    private static void idleFor(int milliseconds) {
        // Moves the main looper's clock forward and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Asserts the exact sequence received so far, then clears it for the next check.
     */
    private void received(String... expected) {
        assertEquals(Arrays.asList(expected), received);
        received.clear();
    }

    @Test
    public void playsTheTracksInTurnWithTheirBroadcasts() {
        send("PLAY", 0);
        // Preparing takes 100 ms, so playback has started once 100 ms have passed.
        idleFor(100);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The track ends at 1100 ms (100 to prepare plus 1000 to play), and the next one is
        // prepared by 1200 ms.
        idleFor(1100);
        received("TRACK_CHANGED", "Preparing", "Low Bell", "Playing", "TRACK_CHANGED", "Preparing", "Middle Bell", "Playing");
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Middle Bell", service.getNowPlayingText());
    }

    @Test
    public void playAfterPauseResumesWhereItWas() {
        send("PLAY", 1);
        // Prepared at 100 ms, so after 500 ms the position is 400; the 1000 ms spent paused leave
        // it unchanged.
        idleFor(500);
        send("PAUSE", -1);
        idleFor(1000);
        assertEquals(400, service.getPosition());
        send("PLAY", playlist.getCurrentIndex());
        // Resuming keeps the position, so the source is not prepared again.
        assertEquals(400, service.getPosition());
        service.seekTo(700);
        idleFor(200);
        // Seeking to 700 and then playing for 200 ms gives 900.
        assertEquals(900, service.getPosition());
        send("STOP", -1);
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
        received("TRACK_CHANGED", "Preparing", "Middle Bell", "Playing", "Paused", "Playing", "POSITION 700", "Stopped");
    }

    @Test
    public void theEndOfATrackGoesOnByTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        // ONE_TRACK: track 2 ends at 1100 ms and is prepared again by 1200 ms, so the index stays
        // 2.
        idleFor(1200);
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The repeated track ends 1000 ms after 1200 ms, and ALL_TRACKS moves from the last track
        // back to index 0.
        idleFor(1100);
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        // With OFF, playing the last track to its end leaves the player stopped.
        idleFor(1100);
        assertTrue(service.isStopped());
        received("TRACK_CHANGED", "Preparing", "High Bell", "Playing", "TRACK_CHANGED", "Preparing", "High Bell", "Playing",
                "TRACK_CHANGED", "Preparing", "Low Bell", "Playing", "TRACK_CHANGED", "Preparing", "High Bell", "Playing",
                "Stopped");
    }

    @Test
    public void anUnplayableSourceStopsBeforeItsError() {
        // A folder with no files: the source never plays, so Stopped comes before the ERROR and no
        // Playing is sent.
        service.setPlaylist(playlist("Audio364753/no_such_folder"));
        send("PLAY", 0);
        received("TRACK_CHANGED", "Preparing", "Low Bell", "Stopped", "ERROR Unable to play Low Bell");

        service.setPlaylist(playlist);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(1000, 100);
            // The error fires 300 ms into playback, which starts at 100 ms, so it falls inside the
            // 500 ms idled below.
            info.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        send("PLAY", 1);
        idleFor(500);
        assertTrue(service.isStopped());
        received("TRACK_CHANGED", "Preparing", "Middle Bell", "Playing", "Stopped", "ERROR Unable to play Middle Bell");
    }

    @Test
    public void aPlaylistHandedOverByItsManagerIsTakenOrPlayed() {
        send("PLAY", 1);
        idleFor(100);
        Playlist reloaded = playlist(FOLDER);
        // A playlist for the same folder handed over while playing replaces the one held and keeps
        // index 1 and the Playing state.
        AudioService.playlistLoaded(reloaded);
        host.run();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, reloaded.playerState);

        // PLAY for a playlist that the service doesn't hold loads it through its manager, then plays it.
        Audio364753_PlaylistManager.setCurrentPlaylist(playlist(FOLDER));
        // SAVE writes the manager's current playlist to saved.json, which the load intent below
        // reads back.
        context.startService(new Intent(PACKAGE + "Audio364753.PlaylistManager.action.SAVE", null, context,
                Audio364753_PlaylistManager.class).putExtra(Audio364753_PlaylistManager.EXTRA_FILENAME, "saved.json"));
        service.setPlaylist(null);
        context.startService(new Intent(PACKAGE + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", PACKAGE + "Audio364753")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio364753_PlaylistManager.createLoadIntent(context, "saved.json"), 0)));
        host.run();
        // Preparing track 2 of the loaded playlist takes 100 ms.
        idleFor(100);
        assertTrue(service.isPlaying());
        assertEquals("High Bell", service.getNowPlayingText());
        assertSame(Audio364753_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }

    @Test
    public void eachManagerHandsOverThePlaylistThatItExpanded() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = FOLDER;
        builder.ownerClassName = PACKAGE + "Audio364753";
        // A header with a path and owner but no tracks, given to every manager.
        Playlist header = builder.build();
        Audio364753_PlaylistManager.setCurrentPlaylist(header);
        Audio364754_PlaylistManager.setCurrentPlaylist(header);
        Audio364756_PlaylistManager.setCurrentPlaylist(header);
        Audio364757_PlaylistManager.setCurrentPlaylist(header);
        for (String screen : new String[]{"Audio364753", "Audio364754", "Audio364756", "Audio364757"}) {
            service.setPlaylist(header);
            // Every screen's manager receives Audio364753's resource arrays, so each expanded
            // playlist should match the shared playlist's tracks.
            context.startService(new Intent(PACKAGE + screen + ".PlaylistManager.action.EXPAND")
                    .setClassName(context, PACKAGE + screen + "_PlaylistManager")
                    .putExtra(Audio364753_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio364753_track_files)
                    .putExtra(Audio364753_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio364753_track_titles)
                    .putExtra(Audio364753_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio364753_track_descriptions)
                    .putExtra(Audio364753_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio364753_track_types));
            host.run();
            // The screen name serves as the failure message, identifying which manager failed.
            assertTrue(screen, service.getPlaylist().hasSameTracks(playlist));
        }
    }
}
