/*
 * Runs one user scenario against two screens opened from the launcher: play the first track, show
 * the second track's info dialog and set the third track as the alarm sound. Every check goes
 * through Screens and the shared Host, so real bindings, services and toasts take part. After each
 * test, tearDown ends the screens and then finishes the host, in the order Screens.end requires.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The screens written after their siblings, 54 and 56, opened from the launcher with the Host. */
@RunWith(RobolectricTestRunner.class)
public class SiblingScreensTest {
    private final Host host = new Host();

    @Before
    public void setUp() {
        // Every media source reports 3000 ms of audio and a 100 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 100));
        // AsyncTasks run inline on the calling thread, so their results are in place when the host
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Mounted storage lets the alarm copy be written to the public Alarms folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As SetRingtoneServiceTest: MediaStore rows are recorded by Robolectric's resolver.
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    @After
    public void tearDown() {
        // The screens are ended first so that they unbind and unregister before the host finishes.
        Screens.end(host);
        host.finish();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the screen, plays its first track, shows the second's info and sets the third as the alarm. */
    private void playDescribeAndSetAlarm(Class<? extends Activity> type, String title, String[] tracks,
                                         String secondDescription) {
        Activity screen = Screens.start(host, type).get();
        assertEquals(title, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());

        Screens.tap(host, screen, 0);
        // 1100 ms is the 100 ms preparation plus 1000 ms of playback, so the current time reads
        // 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Bound after playback starts, so it reports the state that the tap produced.
        AudioService audio = Screens.service(host, AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(tracks[0], audio.getCurrentItem().title);
        assertEquals(tracks[0] + " 0:01", text(screen, R.id.track_title) + " " + text(screen, R.id.time_current));

        Screens.longPress(host, screen, 1, "Track info");
        // The info dialog is looked up by the id under which the screen shows it.
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(tracks[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(secondDescription, ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // Both the write-settings app op and the storage permission are granted before the
        // long-press, so the set path runs with everything it asks for.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.longPress(host, screen, 2, "Set as alarm sound");
        assertEquals(tracks[2] + " is now your alarm sound.", ShadowToast.getTextOfLatestToast());
        // Only checks that some alarm URI is now set, not which one.
        assertNotEquals(null, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void notificationSoundsScreen() {
        playDescribeAndSetAlarm(Audio364754.class, "Notification Sounds",
                new String[]{"Soft Ping", "Clear Ping", "Bright Ping"}, "A plain tone at 495 Hz");
    }

    @Test
    public void alarmSoundsScreen() {
        playDescribeAndSetAlarm(Audio364756.class, "Alarm Sounds",
                new String[]{"Wake Up", "Rise Up", "Get Up"}, "A plain tone at 660 Hz");
    }
}
