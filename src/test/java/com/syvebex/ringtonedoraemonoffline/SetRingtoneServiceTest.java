/*
 * Tests SetRingtoneService on its own, fed the extras the screens send. On success it copies an
 * asset track into the public Alarms folder, records a MediaStore row flagged as an alarm, makes
 * that row the default alarm sound, shows a toast and broadcasts RINGTONE_SET. When the asset is
 * missing it broadcasts ERROR and changes nothing. A receiver registered before each test collects
 * the broadcasts in order.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The namespace shared by the service's actions and extras; the receiver strips it off.
     */
    private static final String PREFIX = "com.syvebex.ringtonedoraemonoffline.SetRingtoneService.";
    /**
     * Sent as the folder extra, and also the asset folder the test reads the original track from.
     */
    private static final String FOLDER = "Audio364756/playlist_831327_245788_364756";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes in the order they arrive, such as "RINGTONE_SET" or "ERROR".
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Robolectric's FakeMediaProvider is the scoped MediaProvider of apps that target 29 and up,
        // which refuses _data; this app targets 28. Without it, Robolectric's resolver records rows.
        ShadowContentResolver.registerProviderInternal("media", null);
        // As the screens listen.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Starts the service with the screens' extras, as the host would run it. */
    private void setAsAlarm(String uri) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // An ASSET item whose uri is the file name within FOLDER; its title "Tone 2" is what the
        // toast names.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Tone 2", "High tone", AudioItem.Type.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // onHandleIntent is called directly, so the copy and insert finish on the test thread.
        // Idling the main looper afterwards delivers the local broadcasts and toast, which are
        // dispatched on the main thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheAlarmSound() throws Exception {
        // Seeds the id that the recording resolver hands out. The alarm URI checked below ends in
        // 42, one past this seed, which ties the new default to the row that was inserted.
        shadowOf(context.getContentResolver()).setNextDatabaseIdForInserts(41);
        setAsAlarm("tone_2.wav");

        // With no media provider registered, the first recorded insert keeps its ContentValues for
        // inspection.
        ContentValues row = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_2.wav");
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // Flags in the order ringtone, notification, alarm; for TYPE_ALARM only the alarm flag is
        // true.
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(
                row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
                row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION),
                row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM)));
        // Compares the copy byte for byte with the asset. available() is taken as the asset's full
        // length, and the read is asserted to fill the buffer.
        try (InputStream asset = context.getAssets().open(FOLDER + "/tone_2.wav")) {
            byte[] bytes = new byte[asset.available()];
            assertEquals(bytes.length, asset.read(bytes));
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        }
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 42),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals("Tone 2 is now your alarm sound.", ShadowToast.getTextOfLatestToast());
        // Exactly one broadcast, so the service does not send ERROR as well.
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
    }

    @Test
    public void aMissingAssetEndsInErrorAndKeepsTheDefault() {
        Uri before = Uri.parse("content://media/external/audio/media/7");
        // A known default set beforehand shows that a failure leaves it in place.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, before);
        setAsAlarm("missing.wav");

        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "missing.wav").exists());
        // A missing asset stops the service before any MediaStore row is written.
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals("Unable to set Tone 2 as your alarm sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("ERROR"), broadcasts);
    }
}
