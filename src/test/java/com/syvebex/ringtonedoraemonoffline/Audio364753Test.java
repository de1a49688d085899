/*
 * Drives screen Audio364753 under Robolectric and checks what it shows, plays, stores and starts.
 * Each test acts on the screen's views, options menu and row context menus through the Screens
 * helpers, then runs the host so the work those actions start gets done. It also moves the paused
 * main looper's clock forward so timed updates fire. The media info provider is set before the
 * screen starts, so every track reports 3000 ms and the bar's total reads 0:03. serve and
 * loadStreams start local HTTP servers and hand their URLs to the screen as a stream playlist,
 * which the track info test then queries. Teardown ends the screens, then the host, then closes
 * every server socket.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Screen 53 opened from the launcher, its services run by the Host; each track lasts 3 s. */
@RunWith(RobolectricTestRunner.class)
public class Audio364753Test {
    /**
     * Passed to every Screens call and run after each action, so that what the screen started is
     * carried out before the next assertion; finished in teardown.
     */
    private final Host host = new Host();
    private ActivityController<Audio364753> controller;
    private Audio364753 screen;
    private AudioService audio;
    /**
     * Every ServerSocket opened by serve, kept so teardown can close it; closing it makes the
     * blocked accept throw, which ends that server's thread.
     */
    private final List<ServerSocket> servers = new ArrayList<>();

    @Before
    public void open() {
        // Set before the screen starts so any player it prepares reports a 3000 ms duration with a
        // 100 ms prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 100));
        // The screen's tasks run when started; their results come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The audio service is looked up only after the screen has started, so it is the instance
        // the screen works with through the host.
        controller = Screens.start(host, Audio364753.class);
        screen = controller.get();
        audio = Screens.service(host, AudioService.class);
    }

    @After
    public void finish() throws IOException {
        // Screens end before the host finishes; sockets close last, and each close ends its accept
        // loop.
        Screens.end(host);
        host.finish();
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as "", so a field the dialog hides, such as the stream figures of a
        // plain tone, compares equal to the empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String row(int position, int id) {
        return ((TextView) Screens.row(screen, position).findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The title, elapsed and total time of the bar, and whether it offers play or pause. */
    private String bar() {
        // Example: one second into Middle Bell this gives "Middle Bell 0:01/0:03 pause"; a hidden
        // button adds nothing to the string.
        return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total)
                + (shows(R.id.pause) ? " pause" : "") + (shows(R.id.play) ? " play" : "");
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Running the host after each click means whatever the click handed off is done before the
        // test reads state.
        host.run();
    }

    private void idleFor(int milliseconds) {
        // Advances the paused main looper's clock and runs every message due in that span, such as
        // progress ticks and the pause blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** A server on 127.0.0.1 that counts requests and answers each with the page, or with nothing. */
    private String serve(final String page, final AtomicInteger requests) throws IOException {
        // Port 0 picks a free port on loopback, with a backlog of 5, so each call gets its own
        // server.
        final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        servers.add(socket);
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        // Counted as soon as a connection is accepted, before any read, so a
                        // client that is never answered still counts.
                        requests.incrementAndGet();
                        // Without a page the connection closes at once with no reply. With a page,
                        // one read takes in the request, then a bare HTTP/1.0 response follows
                        // with the page as its body.
                        if (page != null) {
                            client.getInputStream().read(new byte[4096]);
                            client.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + page).getBytes("UTF-8"));
                        }
                        client.close();
                    }
                } catch (IOException closed) {
                }
            }
        }.start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/;stream.mp3";
    }

    /** Gives the screen, as its manager's LOADED does, a playlist of these live streams. */
    private void loadStreams(String... urls) {
        String[] titles = new String[urls.length];
        String[] types = new String[urls.length];
        // Titles follow the position, "Radio 0", "Radio 1", and serve as both title and
        // description; every type is "stream".
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "Radio " + i;
            types[i] = "stream";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen, Audio364753.class.getName(), "");
        // The manager's playlist is set first, then the broadcast tells the screen to show it; the
        // action must match the one the screen listens for exactly.
        Audio364753_PlaylistManager.setCurrentPlaylist(builder.addTracks(urls, titles, titles, types).build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.syvebex.ringtonedoraemonoffline.Audio364753.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.run();
    }

    @Test
    public void opensWithItsTitleTracksAndAnIdleBar() {
        assertEquals("Ringtones", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        String[] titles = {"Low Bell", "Middle Bell", "High Bell"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(i, R.id.row_title));
        }
        assertEquals("A plain tone at 330 Hz", row(1, R.id.row_description));
        // Before any tap there is no current item: a placeholder title, zero times, and only play
        // shown.
        assertEquals("No track 0:00/0:00 play", bar());
    }

    @Test
    public void aTappedRowPlaysItsTrack() {
        Screens.tap(host, screen, 1);
        // 1100 ms covers the 100 ms prepare plus one second of play, so the bar reads 0:01.
        idleFor(1100);
        assertTrue(audio.isPlaying());
        assertEquals("Middle Bell", audio.getCurrentItem().title);
        assertEquals("Middle Bell 0:01/0:03 pause", bar());
        // Only the current row gets the "(playing)" suffix; the others keep their plain titles.
        assertEquals("Middle Bell (playing)", row(1, R.id.row_title));
        assertEquals("Low Bell", row(0, R.id.row_title));
    }

    /** The progress updates that the screen has posted. */
    private int progressUpdates() {
        final StringBuilder queue = new StringBuilder();
        // Dumps the main looper's queue as text lines. It counts messages whose callback is an
        // anonymous class of the screen (Audio364753$n) and whose target is ViewRootImpl, that is,
        // Runnables posted on a view. Each dump line ends with a newline, so split gives one more
        // piece than there are matches, hence the minus one.
        Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
        String posted = "callback=" + Audio364753.class.getName() + "\\$\\d+ target=android.view.ViewRootImpl";
        return queue.toString().split(posted).length - 1;
    }

    @Test
    public void pausePlayPreviousNextSeekAndStop() {
        Screens.tap(host, screen, 0);
        idleFor(1100);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Low Bell 0:01/0:03 play", bar());
        // The paused bar blinks its elapsed time, flipping every 500 ms: it differs from the
        // sample after 500 ms and matches it again after 1000 ms.
        boolean visible = shows(R.id.time_current);
        idleFor(500);
        assertNotEquals(visible, shows(R.id.time_current));
        idleFor(500);
        assertEquals(visible, shows(R.id.time_current));
        // Stopped, the screen blinks no more; started again, the blinking goes on.
        controller.stop();
        idleFor(500);
        assertTrue(shows(R.id.time_current));
        controller.start();
        host.run();
        idleFor(500);
        assertNotEquals(visible, shows(R.id.time_current));

        // Resuming play ends the blink and leaves the elapsed time shown.
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertTrue(shows(R.id.time_current));
        assertEquals("Low Bell 0:01/0:03 pause", bar());
        // One progress loop runs, however often the bar is refreshed while playing.
        controller.stop().start();
        host.run();
        // Stopping and starting again refreshes the bar; exactly one pending progress callback
        // must remain, so a second loop left queued fails here.
        assertEquals(1, progressUpdates());

        click(R.id.next);
        // 100 ms lets the newly chosen track prepare before it is read.
        idleFor(100);
        assertEquals("Middle Bell", audio.getCurrentItem().title);
        click(R.id.prev);
        idleFor(100);
        assertEquals("Low Bell 0:00/0:03 pause", bar());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // setProgress alone does not reach the screen's listener, so the listener is called
        // directly with fromUser true, as a drag would; 2000 ms shows as 0:02.
        seekBar.setProgress(2000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        assertTrue(Screens.choose(host, screen, R.id.stop));
        assertTrue(audio.isStopped());
        // Stop clears the title but keeps the 0:03 total, hence the leading space in the expected
        // bar.
        assertEquals(" 0:00/0:03 play", bar());
    }

    private Object icon(int id) {
        ImageButton button = screen.findViewById(id);
        // A button's look is its drawable resource id plus its color filter, so a change in either
        // counts as a different icon.
        return shadowOf(button.getDrawable()).getCreatedFromResId() + " " + button.getColorFilter();
    }

    /** The checked items of the options menu's shuffle and repeat submenus. */
    private static String checked(Menu menu) {
        // Titles of the checked items, in the fixed order shuffle on, shuffle off, repeat off,
        // all, single, each followed by ';', e.g. "On;All songs;".
        String checked = "";
        for (int id : new int[]{R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_off,
                R.id.repeat_mode_all, R.id.repeat_mode_single}) {
            if (menu.findItem(id).isChecked()) {
                checked += menu.findItem(id).getTitle() + ";";
            }
        }
        return checked;
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheSavedModes() {
        Object shuffleOff = icon(R.id.indicator_shuffle);
        Object repeatOff = icon(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Object shuffleOn = icon(R.id.indicator_shuffle);
        assertNotEquals(shuffleOff, shuffleOn);
        // Each click on the repeat indicator steps from off to the current song, then to all
        // songs, with a toast at each step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        Object repeatOne = icon(R.id.indicator_repeat);
        assertTrue(repeatOne.toString().startsWith(R.drawable.ic_repeat_one_black_24dp + " "));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("On;All songs;", checked(Screens.options(host, screen)));

        // Another screen reads the saved modes back.
        Audio364753 other = Screens.start(host, Audio364753.class).get();
        // A second screen started afterwards checks the same items, so the modes are kept outside
        // the first screen.
        assertEquals("On;All songs;", checked(Screens.options(host, other)));

        // Menu choices on the first screen change its icons and also what the other screen's menu
        // checks.
        assertTrue(Screens.choose(host, screen, R.id.shuffle_mode_off));
        assertTrue(Screens.choose(host, screen, R.id.repeat_mode_single));
        assertEquals(shuffleOff, icon(R.id.indicator_shuffle));
        assertEquals(repeatOne, icon(R.id.indicator_repeat));
        assertEquals("Off;Current song;", checked(Screens.options(host, other)));
        // From single, two clicks go to all songs and then off, and the repeat icon matches the
        // one sampled at the start.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(repeatOff, icon(R.id.indicator_repeat));
    }

    /** Long-presses the row for its track info; gives the info dialog after the progress dialog. */
    private Dialog trackInfo(int position) {
        // Android prepares a managed dialog on every show, Robolectric only when it creates one.
        screen.removeDialog(Audio364753.DIALOG_TRACK_INFO);
        // Clearing the shown list makes the last two entries this call's progress dialog and info
        // dialog.
        ShadowDialog.reset();
        Screens.longPress(host, screen, position, "Track info");
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals("Getting track info…", shadowOf((ProgressDialog) shown.get(shown.size() - 2)).getMessage());
        // Robolectric's removeDialog forgets the dialog, without dismissing it.
        assertEquals(null, shadowOf(screen).getDialogById(Audio364753.DIALOG_PROGRESS));
        Dialog info = shadowOf(screen).getDialogById(Audio364753.DIALOG_TRACK_INFO);
        assertTrue(info.isShowing());
        // The info dialog is the last one shown, after the progress dialog.
        assertEquals(info, shown.get(shown.size() - 1));
        return info;
    }

    @Test
    public void trackInfoShowsTheTrackAndALiveStreamsFigures() throws IOException {
        Dialog info = trackInfo(2);
        assertEquals("High Bell", text(info, R.id.title_text));
        assertEquals("A plain tone at 385 Hz", text(info, R.id.description_text));
        // An asset tone has no stream figures, so that field is hidden and reads "".
        assertEquals("", text(info, R.id.shoutcast_text));

        // The first server answers with a status page; the second only counts requests and never
        // replies.
        AtomicInteger unanswered = new AtomicInteger();
        loadStreams(serve("<html><body>12,1,40,500,9,128,Nobita &amp; Gian</body></html>", new AtomicInteger()),
                serve(null, unanswered));
        assertEquals("Radio 0", row(0, R.id.row_title));
        info = trackInfo(0);
        // The entity in the page is decoded, and the stream's song follows the title after a blank
        // line. The expected text takes 12 as listeners, 9 as unique, 40 as peak, 500 as max and
        // 128 kbps as bitrate.
        assertEquals("Radio 0\n\nNobita & Gian", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 500\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));

        // A stream that gave no figures is not asked again.
        int asked = 0;
        for (int i = 0; i < 2; i++) {
            info = trackInfo(1);
            assertEquals("Radio 1", text(info, R.id.title_text));
            assertEquals("", text(info, R.id.shoutcast_text));
            // The count is kept after the first request. The second request must leave it
            // unchanged, and the first must have reached the server at least once.
            asked = i == 0 ? unanswered.get() : asked;
        }
        assertTrue(asked > 0);
        assertEquals(asked, unanswered.get());
    }

    /** Whether the user lets the app write system settings (Settings.System.canWrite). */
    private void allowSettings(int mode) {
        // MODE_ERRORED denies writing system settings and MODE_ALLOWED grants it, for this uid and
        // package.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setAsASoundAsksForPermissionsThenStartsSetRingtoneService() {
        // As SetRingtoneServiceTest: MediaStore rows are recorded by Robolectric's resolver.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Without permission: system settings first, then storage with its explanation.
        allowSettings(AppOpsManager.MODE_ERRORED);
        // With writing denied, the first dialog explains why, and its positive button opens the
        // system's manage-write-settings screen.
        Screens.longPress(host, screen, 1, "Set as notification sound");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // Granted, with a storage rationale required, the returning result leads to the storage
        // explanation.
        allowSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), text(ask, android.R.id.message));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        // Request code 2 is the one handed back below in onRequestPermissionsResult.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // No toast yet: nothing is set until the storage grant arrives.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // SetRingtoneService tells the result itself.
        assertEquals("Middle Bell is now your notification sound.", ShadowToast.getTextOfLatestToast());
        // The notification default now has a URI, recorded through the registered media provider.
        assertNotEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // With permission, at once.
        Screens.longPress(host, screen, 2, "Set as alarm sound");
        assertEquals("High Bell is now your alarm sound.", ShadowToast.getTextOfLatestToast());

        // No ringtone on a device without telephony, and no live stream as a sound.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone type the row's menu lacks the ringtone entry.
        assertFalse(Screens.longPress(host, screen, 1, null).contains("Set as ringtone"));
        // A hand-made item with id and group 1 goes straight to onContextItemSelected; the screen
        // answers with the no-phone toast.
        RoboMenuItem ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone service, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        loadStreams("http://127.0.0.1:1/;stream.mp3");
        // A stream track is turned down as a notification sound with its own toast.
        Screens.longPress(host, screen, 0, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        Screens.longPress(host, screen, 2, "Share");
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to High Bell", send.getStringExtra(Intent.EXTRA_TEXT));
        // From the options menu with nothing playing, the text names the app rather than a track.
        assertTrue(Screens.choose(host, screen, R.id.share));
        assertEquals("Listening to Doraemon Ringtones",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Once a track plays, the options menu's share names that track.
        Screens.tap(host, screen, 1);
        idleFor(100);
        assertTrue(Screens.choose(host, screen, R.id.share));
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Middle Bell", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackAndUpToTheLauncher() {
        // With no current item, going to it only shows a toast.
        assertTrue(Screens.choose(host, screen, R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // Up starts MainActivity and finishes this screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCacheServiceIsBoundWhileStartedAndSyncedWhenItConnects() {
        AudioCacheService cache = Screens.service(host, AudioCacheService.class);
        // Before any play the cache service does not track tone_1.wav.
        assertFalse(cache.isTracked("tone_1.wav"));
        Screens.tap(host, screen, 0);
        idleFor(100);
        // Counting first isolates this stop: it adds two unbound connections.
        int unbound = shadowOf(screen.getApplication()).getUnboundServiceConnections().size();
        controller.stop();
        host.run();
        // Both the audio and the cache service are unbound.
        assertEquals(unbound + 2, shadowOf(screen.getApplication()).getUnboundServiceConnections().size());
        // After a restart the cache service is bound again and synced on connecting, so the
        // playing tone_1.wav shows as PLAYING, and after a pause as PAUSED.
        controller.restart();
        host.run();
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getCacheItem("tone_1.wav").status);
        click(R.id.pause);
        controller.stop().restart();
        host.run();
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getCacheItem("tone_1.wav").status);

        // A downloaded file that is there stays cached; one that is gone is to be downloaded again.
        AudioCacheMap index = AudioCacheService.getCacheMap("audio_cache.dat");
        index.setStatus("tone_2.wav", CacheItem.CacheStatus.DOWNLOADED);
        index.setPath("tone_2.wav", screen.getCacheDir().getPath());
        index.setStatus("tone_3.wav", CacheItem.CacheStatus.DOWNLOADED);
        index.setPath("tone_3.wav", screen.getCacheDir().getPath() + "/gone.wav");
        controller.stop().restart();
        host.run();
        assertTrue(cache.isCached("tone_2.wav"));
        assertEquals(CacheItem.CacheStatus.NONE, cache.getCacheItem("tone_3.wav").status);
    }
}
