/*
 * Downloads one URL at a time to a file on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras. onStartCommand runs on the main thread
 * and handles cancel intents at once by setting the shared volatile flags. onHandleIntent reads
 * the request, calls downloadFile, then sends a downloaded, cancelled or error broadcast.
 * downloadFile holds a Wi-Fi lock during the transfer and gives Downloader.download a
 * ProgressListener, which turns progress callbacks into broadcasts and returns the cancel flag.
 * The fields fromUri and timestamp identify the current download so a cancel can be matched to it.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous downloading
 * tasks in a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * fromUri and timestamp are written by onHandleIntent on the worker thread and read by
     * onStartCommand on the main thread to match cancels; volatile so each thread sees the other's
     * writes.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Service-wide cancel flag checked after downloadFile returns; it is set by a matching cancel
     * or by onDestroy, and reset at the start of each download.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast goes through it, so receivers must register with
     * LocalBroadcastManager in the same process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Cancel requests use this action; onStartCommand acts on them and onHandleIntent skips them.
     */
    private static final String ACTION_CANCEL = "com.syvebex.ringtonedoraemonoffline.FileDownloader.action.CANCEL";

    /**
     * Outgoing broadcast actions, each sent with CATEGORY_DEFAULT and the request's extras copied
     * in.
     */
    private static final String ACTION_BROADCAST_DOWNLOADING = "com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_BROADCAST_ERROR = "com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PROGRESS = "com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_BROADCAST_CANCELLED = "com.syvebex.ringtonedoraemonoffline.FileDownloader.broadcast.CANCELLED";

    /**
     * Extra keys shared by requests and broadcasts, so a broadcast's own FROM_URI or TO_PATH
     * replaces the value copied from the request.
     */
    private static final String EXTRA_FROM_URI = "com.syvebex.ringtonedoraemonoffline.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.syvebex.ringtonedoraemonoffline.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.syvebex.ringtonedoraemonoffline.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.syvebex.ringtonedoraemonoffline.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.syvebex.ringtonedoraemonoffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.syvebex.ringtonedoraemonoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.syvebex.ringtonedoraemonoffline.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.syvebex.ringtonedoraemonoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.syvebex.ringtonedoraemonoffline.extra.TOTAL_BYTES";

    /**
     * Listener of the download in progress, kept so onStartCommand and onDestroy can set its
     * cancel flag while Downloader.download runs; it is not cleared when a download ends.
     */
    volatile ProgressListener activeListener;

    /**
     * Bridges Downloader callbacks to progress broadcasts for one request; each download gets a
     * fresh instance, so its cancel flag starts false.
     */
    private final class ProgressListener implements Downloader.DownloadListener {
        private String uri;
        private Intent requestIntent;
        private long totalBytes;

        volatile boolean cancelled;

        ProgressListener(String uri, Intent requestIntent){
            this.uri = uri;
            this.requestIntent = requestIntent;
        }

        /*
         * Use a threshold of 5% but no less than 2 MB
         */
        @Override
        public final int getNotifyThreshold() {
            // Example: with 100 MB total, 5% is 5 MB, which beats 2 MB; with 10 MB total, 5% is
            // 0.5 MB, so 2 MB is used.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only while not cancelled; the returned flag tells
            // Downloader.download whether a cancel has been set.
            if (!cancelled)
                broadcastProgress(uri, progressBytes, totalBytes, requestIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stored for the threshold and the progress broadcasts; until this is called
            // totalBytes is 0, which makes the threshold 2 MB.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * The name given to super names the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // immediately interrupt the current download
        cancelled = true;
        // Both flags are set so the listener returns true on its next progress call and
        // onHandleIntent reports a cancel when downloadFile returns.
        if (activeListener != null)
            activeListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel, queued like every intent, was done in onStartCommand: it is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // A cancel of an earlier download must not stop this one.
        cancelled = false;
        // Stored in the shared fields before validation so onStartCommand can match cancels to
        // this request; a missing timestamp is 0, which lets any cancel for this URI match.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // overwrite defaults to true, so a request without this extra always downloads again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or path ends the request with an error broadcast; fromUri may itself be
        // null here.
        if (fromUri == null || toPath == null){
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel takes precedence: even when a file was returned, the request is reported as
        // cancelled, not downloaded.
        if (cancelled){
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means downloadFile already broadcast an error, so nothing more is sent.
        if (file != null)
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is busy with a download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {

                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // check timestamp if one is given
                boolean timestampOkay = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);

                // only cancel if this cancellation is for the current download or if blank
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampOkay)) {
                    // Example: a download started with timestamp 1000; a cancel for the same URI
                    // with timestamp 900 is ignored, while 1000, 1200 or 0 cancel it. A null URI
                    // cancels whatever is running; an empty URI cancels nothing.
                    cancelled = true;
                    if (activeListener != null)
                        activeListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The cancel intent is still queued like any other, and onHandleIntent returns at once for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads a file to the provided directory or filename. If the provided
     * path is an existing directory, the original filename will be applied to
     * the new file.
     *
     * @param overwrite Whether or not to overwrite an existing file (false will return an existing file without downloading)
     */
    private File downloadFile(
            String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
            boolean overwrite, Intent requestIntent){
        if (fromUri == null || toPath == null)
            return null;

        // A toPath naming an existing directory gets the name URLUtil.guessFileName derives from
        // the URI appended; a null name throws, and any other path is used as the target file
        // itself.
        File toFile = new File(toPath);
        if (toFile.isDirectory()){
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null)
                toFile = new File(toFile, filename);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }

        // return the existing file if not overwriting
        if (!overwrite && toFile.exists())
            return toFile;

        // get a WifiLock
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wifiLock != null){
            // Not reference-counted, so the single release in finally frees it; an unsupported
            // acquire is only logged and the download goes on without the lock.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e){
                e.printStackTrace();
            }
        }

        try{
            // download the file
            String toPathConfirmed = toFile.getAbsolutePath();
            // Receivers learn the final absolute path before any bytes arrive.
            broadcastDownloading(fromUri, toPathConfirmed, requestIntent);

            // The listener gets its own copy of the request intent for its progress broadcasts.
            ProgressListener progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
            activeListener = progressListener;
            // The file is returned even if a cancel was set during the transfer; onHandleIntent
            // sorts that case out.
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException is reported here and the method falls through to return null.
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // Runs on success and failure alike, so the lock is not kept after the transfer.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    /**
     * Each broadcast helper builds a fresh intent, copies every extra of the request so receivers
     * can tell requests apart, then writes its own extras over the copies.
     */
    private void broadcastDownloading(final String fromUri, final String toPath, final Intent requestIntent){
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for fresh downloads and also when an existing file is kept because overwrite is false.
     */
    private void broadcastDownloaded(final String fromUri, final String toPath, final Intent requestIntent){
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * errorMessage is either the IOException message or a fixed string from resources.
     */
    private void broadcastError(final String fromUri, final String errorMessage, final Intent requestIntent){
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * progressBytes and totalBytes are raw byte counts; totalBytes is 0 if setTotalBytes was never
     * called.
     */
    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent requestIntent){
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by onStartCommand for a matching cancel and again by onHandleIntent when it finds the
     * flag set after the download, so a receiver may get it twice for one request.
     */
    private void broadcastCancelled(final String fromUri, final Intent requestIntent){
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
