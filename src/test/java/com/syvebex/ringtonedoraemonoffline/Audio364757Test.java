/*
 * Exercises Audio364757 under Robolectric, the screen whose playlist its manager expands and
 * saves, on a screen tall enough to lay out five rows. A receiver registered before each test
 * records the manager's broadcasts by their last word, so tests can check the order of load,
 * expand and save. Tests open the screen with start or startWithStreams, act through the Screens
 * helpers and the host, and move the main looper's clock with idle. await polls with real sleeps
 * for work finished off the main thread, such as requests to the servers serve starts. Teardown
 * unregisters the receiver before ending the screens and the host.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/** Screen 57, the expandable one, opened as the launcher opens it, its services run by the host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to show its five rows
public class Audio364757Test {
    /**
     * Prefix ending in a dot, used for broadcast actions, the preferences file name and intent
     * extra keys.
     */
    private static final String PACKAGE = "com.syvebex.ringtonedoraemonoffline.";
    /**
     * The figures come before the song. The &amp; must be decoded to & in the dialog, and the
     * comma inside ", live" must stay part of the song name.
     */
    private static final String STATUS = "<html><body>12,1,40,500,9,128,Nobita &amp; Gian, live</body></html>";
    /**
     * Rows in order, as rows() renders them, "title / description"; the last two share a
     * description.
     */
    private static final List<String> FIVE_TONES = Arrays.asList("Pop / A plain tone at 770 Hz",
            "Beep / A plain tone at 825 Hz", "Chirp / A plain tone at 880 Hz", "Tone 4 / More Tones",
            "Tone 5 / More Tones");
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /** The playlist manager's broadcasts, by their last word. */
    private final List<String> managerSaid = new ArrayList<>();
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, e.g. an action ending
            // ".broadcast.PLAYLIST_SAVED" is recorded as PLAYLIST_SAVED.
            managerSaid.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private ActivityController<Audio364757> controller;
    private Audio364757 screen;

    /** Every track lasts 10 s and takes 100 ms to prepare. */
    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 100));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Listens for the four manager actions on the application's manager, so broadcasts sent by
        // any screen reach it.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PACKAGE + "Audio364757.PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(managerReceiver, filter);
    }

    /** LocalBroadcastManager outlives a test: what registered with it goes. */
    @After
    public void tearDown() {
        // The receiver is unregistered first, so nothing sent while the screens end is recorded
        // into the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(managerReceiver);
        Screens.end(host);
        host.finish();
    }

    /** Opens the screen from the launcher's row; the host delivers what it starts. */
    private void start() {
        controller = Screens.start(host, Audio364757.class);
        screen = controller.get();
    }

    /** Starts the screen on a saved playlist: a stream served as a SHOUTcast page, one that never answers, and Pop. */
    private AtomicInteger startWithStreams() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Three tracks: the status-page server, the silent server (both counting into the same
        // counter), and the asset tone_1.wav titled Pop.
        Playlist playlist = new Playlist.PlaylistBuilder(app, PACKAGE + "Audio364757", null).addTracks(
                new String[]{serve(STATUS, asked), serve(null, asked), "tone_1.wav"},
                new String[]{"Radio", "Silent", "Pop"}, new String[]{"On air", "Off air", "A tone"},
                new String[]{"stream", "stream", "asset"}).build();
        // The folder is set before saving, so the saved file carries it.
        playlist.folder = "Audio364757/playlist_831327_245788_364757";
        // Saved before the screen starts, so this playlist is what the manager loads.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio364757_playlist.json");
        start();
        return asked;
    }

    /** A server on 127.0.0.1 that counts the requests and answers them with the page, or closes them at once. */
    private static String serve(String page, AtomicInteger asked) throws Exception {
        // Port 0 picks a free loopback port with a backlog of 5.
        ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads header lines up to the blank line that ends the request, then counts
                    // it. readLine gives null when a client closes early, and the resulting
                    // exception ends the thread like any other.
                    while (!in.readLine().isEmpty()) {
                        continue;
                    }
                    asked.incrementAndGet();
                    // Without a page the client is closed without a reply; try-with-resources
                    // closes every client.
                    if (page != null) {
                        client.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + page).getBytes("UTF-8"));
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the JVM running after the
        // tests.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/;stream.mp3";
    }

    private static void idle(int milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms real sleep, about 10 s, each running due main-looper messages
        // so background results reach the screen; the final assert fails if the condition never
        // held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only the RecyclerView's laid-out children count, hence the tall qualifier for all five
        // rows.
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount(); i++) {
            View row = Screens.row(screen, i);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }

    /** Taps the row and lets its track play for 100 ms, the time it takes to prepare. */
    private void play(int position) {
        Screens.tap(host, screen, position);
        idle(100);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
        // The host runs what the click started, then 100 ms lets a newly started track prepare.
        idle(100);
    }

    /** Chooses the item with the title in the row's context menu; the host runs nothing it starts. */
    private void choose(int position, int title) {
        // With a null title the long press offers its titles without choosing; pick then clicks by
        // index.
        pick(Screens.longPress(host, screen, position, null), title);
    }

    /** Chooses the item with the title in the context menu that shows, which offers these titles. */
    private void pick(List<String> titles, int title) {
        // The title is looked up as the localized string in the offered list; indexOf gives -1 if
        // it is missing.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(titles.indexOf(screen.getString(title)));
        idle(0);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private String modePreference(String key) {
        // The modes are read from the preferences file named with the package prefix plus
        // AudioActivity, not one named after this screen.
        return app.getSharedPreferences(PACKAGE + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_IGNORED denies writing system settings and MODE_ALLOWED grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    @Test
    public void opensWithItsTitleItsTracksAndTheBarAtNoTrack() {
        start();
        assertEquals("Sound Effects", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(FIVE_TONES, rows());
        assertEquals(Arrays.asList("No track", "0:00", "0:00"),
                Arrays.asList(text(R.id.track_title), text(R.id.time_current), text(R.id.time_total)));
        // With no track, only play is offered.
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimesInTheBar() {
        start();
        play(1);
        // 100 ms to prepare plus 1000 ms of play reads 0:01 of 0:10.
        idle(1000);
        assertEquals(Arrays.asList("Beep", "0:01", "0:10"),
                Arrays.asList(text(R.id.track_title), text(R.id.time_current), text(R.id.time_total)));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Beep (playing) / A plain tone at 825 Hz", rows().get(1));
    }

    @Test
    public void theControlsPauseBlinkPlayStepStopAndSeek() {
        start();
        play(1);
        click(R.id.pause);
        assertTrue(shown(R.id.play));
        assertEquals("Beep (paused) / A plain tone at 825 Hz", rows().get(1));
        // Paused, the elapsed time blinks every 500 ms: hidden after the first half second, shown
        // after the second.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        // Stopped, the screen blinks no more; back on it, the blinking goes on.
        controller.pause().stop();
        idle(500);
        assertTrue(shown(R.id.time_current));
        controller.restart().resume();
        host.run();
        idle(500);
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        assertEquals("Beep (playing) / A plain tone at 825 Hz", rows().get(1));
        // From Beep, previous goes to Pop in row 0, and next goes back to Beep.
        click(R.id.prev);
        assertEquals("Pop", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Beep", text(R.id.track_title));
        // Back on the screen while Beep plays, one loop updates the elapsed time, about once a second.
        controller.pause().stop();
        controller.restart().resume();
        host.run();
        AtomicInteger updates = new AtomicInteger();
        ((TextView) screen.findViewById(R.id.time_current)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                updates.incrementAndGet();
            }
        });
        idle(3000);
        // The watcher counts every text change after resuming. Over 3000 ms, at most 3 changes are
        // allowed, so a second running loop would push the count past the limit.
        assertTrue(updates.get() <= 3);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user seek to 8000 ms shows 0:08 at once, and a second later the time is still expected
        // to read 0:08.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 8000, true);
        assertEquals("0:08", text(R.id.time_current));
        idle(1000);
        assertEquals("0:08", text(R.id.time_current));

        assertTrue(Screens.choose(host, screen, R.id.stop));
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        // Stop returns the time to 0:00 and drops the row's "(playing)" suffix.
        assertEquals("Beep / A plain tone at 825 Hz", rows().get(1));
    }

    @Test
    public void shuffleAndRepeatAreToastedShownSavedAndCheckedInTheOptions() {
        start();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView play = screen.findViewById(R.id.play);
        // A color filter equal to play's marks an active indicator; with shuffle off they differ.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // The shuffle mode is saved as SHUFFLE or SEQUENTIAL under PLAYLIST_MODE.
        assertEquals("SHUFFLE", modePreference("PLAYLIST_MODE"));
        assertTrue(Screens.options(host, screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", modePreference("PLAYLIST_MODE"));
        assertTrue(Screens.options(host, screen).findItem(R.id.shuffle_mode_off).isChecked());

        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Off uses the same icon as all tracks, so only the color filter tells them apart: active
        // for the first two steps, not for off.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], toast());
            assertEquals(modes[i], modePreference("REPEAT_MODE"));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2, play.getColorFilter().equals(repeat.getColorFilter()));
            assertTrue(Screens.options(host, screen).findItem(checked[i]).isChecked());
        }
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", modePreference("REPEAT_MODE"));
    }

    /** The track info dialog once it shows: its title, stream figures and description ("" for a hidden one). */
    private List<String> info() throws InterruptedException {
        // Waits for the support AlertDialog, which follows the framework ProgressDialog shown
        // while the info is fetched.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        // Robolectric prepares a managed dialog only when it makes it; Android prepares it on every show.
        screen.removeDialog(2);
        return texts;
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndStreamFiguresAndAFailingStreamIsNotAskedAgain() throws Exception {
        AtomicInteger asked = startWithStreams();
        choose(2, R.string.audio_context_menu_track_info);
        // The progress dialog is the second dialog shown, after the context menu dialog that pick
        // clicked.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals("Getting track info…", shadowOf(progress).getMessage());
        assertEquals(Arrays.asList("Pop", "", "A tone"), info());
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Radio\n\nNobita & Gian, live", "Stream is online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMax listeners: 500\nBitrate: 128 kbps", "On air"), info());
        // Both servers add to one counter. The count is sampled after Radio and after the first
        // Silent request, which must have reached the server; the second Silent request must add
        // nothing.
        int radio = asked.get();
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Silent", "", "Off air"), info());
        int silent = asked.get();
        assertTrue(silent > radio);
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Silent", "", "Off air"), info());
        assertEquals(silent, asked.get());
    }

    private void assertSetAs(String uri, int type) {
        // The next started service must be SetRingtoneService, with the track's uri and the type
        // under package-prefixed extra keys; a missing type reads as 0.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(uri, ((AudioItem) intent.getParcelableExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(type, intent.getIntExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void setAsAsksForItsPermissionsThenStartsTheServiceWithTheTrack() throws Exception {
        startWithStreams();
        allowWriteSettings(false);
        // With writing ignored, the support AlertDialog explains why, and its positive button
        // starts the manage-write-settings screen for a result.
        choose(2, R.string.audio_context_menu_alarm_sound);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(true);
        // With the grant and the result back, the screen asks for storage with request code 3.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(3, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestCode, request.requestedPermissions[0]));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The alarm type arrives as 4 and notification as 2, the RingtoneManager type values.
        assertSetAs("tone_1.wav", 4);

        choose(2, R.string.audio_context_menu_notification_sound);
        assertSetAs("tone_1.wav", 2);
        choose(0, R.string.audio_context_menu_ringtone);
        // A stream is turned down as a ringtone with a toast, before any service starts.
        assertEquals("A live stream can't be set as the ringtone.", toast());
        // The titles are taken while the device still has phone service, so the ringtone entry is
        // offered. Clearing the phone type before picking makes that choice end in the no-phone
        // toast.
        List<String> titles = Screens.longPress(host, screen, 2, null);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(titles, R.string.audio_context_menu_ringtone);
        assertEquals("This device has no phone service, so it has no ringtone.", toast());
        assertFalse(Screens.longPress(host, screen, 2, null)
                .contains(screen.getString(R.string.audio_context_menu_ringtone)));
        // None of the refusals started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Only ACTION_SEND intents pass; the shared text is returned for comparison.
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        start();
        // With nothing playing, the menu's share names the app.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Doraemon Ringtones", shared());
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Chirp", shared());
        // Once Beep plays, the menu's share names it.
        play(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Beep", shared());
    }

    @Test
    public void thePlaylistIsExpandedRefreshedSavedAndLoadedOnTheNextStartAndUpLeadsToTheLauncher() {
        start();
        // On the first start nothing is saved, so the manager reports NOT_LOADED, then expands the
        // playlist and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid);
        assertEquals(FIVE_TONES, rows());
        MenuItem refresh = Screens.options(host, screen).findItem(R.id.refresh);
        managerSaid.clear();
        // Refresh keeps its action view expanded while it works. After the host runs, the view
        // collapses, and the playlist has been expanded and saved again.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid);
        managerSaid.clear();
        // A restart loads the saved playlist and saves it again, with the same five rows.
        controller.pause().stop();
        controller.restart().resume();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerSaid);
        assertEquals(FIVE_TONES, rows());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", toast());
        // Up starts MainActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCacheServiceIsBoundWhileStartedAndItsSyncRunsWhenItConnects() throws Exception {
        start();
        play(1);
        AudioCacheService cache = Screens.service(host, AudioCacheService.class);
        controller.pause().stop();
        // Stopping unbinds two connections, the audio and the cache service.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // Set while unbound, so the sync on reconnecting must correct it.
        cache.setStatus("tone_3.wav", CacheItem.CacheStatus.PLAYING);
        // A downloaded file that is there counts as cached.
        AudioCacheService.getCacheMap("audio_cache.dat").setStatus("tone_4.wav", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheService.getCacheMap("audio_cache.dat").setPath("tone_4.wav", app.getCacheDir().getPath());
        // After the restart, the sync on connecting makes the playing tone_2.wav (Beep, row 1)
        // PLAYING and tone_3.wav STOPPED. tone_4.wav counts as cached because its path exists.
        // await polls because the sync may finish off the main thread.
        controller.restart().resume();
        host.run();
        await(() -> cache.getCacheItem("tone_2.wav").status == CacheItem.CacheStatus.PLAYING
                && cache.getCacheItem("tone_3.wav").status == CacheItem.CacheStatus.STOPPED
                && cache.isCached("tone_4.wav"));
    }
}
