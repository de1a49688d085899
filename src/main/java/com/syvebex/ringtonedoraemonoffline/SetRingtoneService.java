/*
 * Each request runs on IntentService's worker thread, one at a time. onHandleIntent reads the
 * track, its asset folder and the sound type from the extras, picks the matching public folder and
 * user-facing name, then opens the sound with openSound and writes it with copy before it touches
 * MediaStore. A failure at any step, including an insert that adds no row, ends in one catch,
 * which reports the error the way success is reported: through a local broadcast and a toast
 * posted to the main thread.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its sound into the
 * public Ringtones, Notifications or Alarms folder, registers the copy in MediaStore and makes it
 * the default of its type. Broadcasts RINGTONE_SET or ERROR locally and tells the user in a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.syvebex.ringtonedoraemonoffline.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.syvebex.ringtonedoraemonoffline.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.syvebex.ringtonedoraemonoffline.SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_BROADCAST_RINGTONE_SET = "com.syvebex.ringtonedoraemonoffline.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_BROADCAST_ERROR = "com.syvebex.ringtonedoraemonoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the ringtone folder and name, as does any value that is not
        // alarm or notification; for example TYPE_ALARM picks DIRECTORY_ALARMS and alarm_sound.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String kind = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked: if the folder still does not exist, opening the
            // output file throws and the catch reports it.
            dir.mkdirs();
            // The copy keeps only the last path segment of the track's uri, so setting the same
            // track again overwrites its earlier copy.
            File file = new File(dir, new File(item.uri).getName());
            // openSound opens the input first; copy closes both streams even when reading or
            // writing fails.
            copy(openSound(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one flag is true for the three known types; any other type sets all three to
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // A copy set before under the same name is registered anew.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider adds no row; turning that into an IOException
            // sends it down the same error path.
            if (uri == null) {
                throw new IOException("Not registered: " + file);
            }
            // The MediaStore uri from the insert, not the file path, becomes the new default for
            // this type, so the insert must succeed first.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_BROADCAST_RINGTONE_SET));
            showToast(getString(R.string.sound_set, item.title, kind));
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_BROADCAST_ERROR));
            showToast(getString(R.string.unable_to_set_sound, item.title, kind));
        }
    }

    /** An asset lies at folder/uri (uri alone with no folder); other tracks are files or URLs. */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder both mean the asset root: folder "sounds" with uri "a.mp3"
            // opens "sounds/a.mp3", and no folder opens "a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // http and https uris are read from the URL; anything else is taken as a local file path.
        return URLUtil.isNetworkUrl(item.uri) ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream, writing
                // only the bytes read each time.
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // The inner finally closes the output before the outer one closes the input, and
                // each close runs even if the other step threw.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Toasts are shown from the main thread. */
    private void showToast(final String text) {
        // The application context is used because the service may already be destroyed when the
        // posted runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
