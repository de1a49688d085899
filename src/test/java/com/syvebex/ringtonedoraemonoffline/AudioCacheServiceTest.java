/*
 * Robolectric tests that drive AudioCacheService against a loopback HTTP server. The tests hand it
 * intents or call its methods directly, and Robolectric queues every service the app starts.
 * runStarted drains that queue by handing each intent to the matching worker's onHandleIntent,
 * idling the main looper after each one. Local broadcasts are reduced to their last action word in
 * broadcasts, so each test can assert their exact order. Requests for paths under /slow block on
 * two latches, so a cancel can be delivered while a download is still in progress.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are built by appending to this prefix; for example, P +
     * "AudioCache.action.DELETE" names the delete action.
     */
    private static final String P = "com.syvebex.ringtonedoraemonoffline.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * slowAsked opens when the server receives a /slow request, and slowGo holds back that
     * response until the test releases it; each counts from one, so only one slow request per test
     * is synchronised.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    private final CountDownLatch slowGo = new CountDownLatch(1);
    /**
     * Every service built is kept here so tearDown can destroy it; a test that destroys one early
     * removes it from the list first.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so "...AudioCache.broadcast.SAVED" is
            // recorded as "SAVED".
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private HttpServer server;
    private FileDownloader downloader;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask bodies run inline on the calling thread, so their results are in place once
        // the looper has idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; url() reads the chosen port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // This handler runs on the server's thread, so blocking here also stalls whichever
            // thread is waiting for the response.
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                slowAsked.countDown();
                try {
                    slowGo.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // The body is the request path itself; "/a.wav" gives 6 bytes, so each cached file is
            // non-empty and different from the others.
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Broadcasts that carry the default category match only if the filter lists it as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = newService();
    }

    /** LocalBroadcastManager outlives a test: its receivers go with it. */
    @After
    public void tearDown() {
        server.stop(0);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Builds and creates a fresh service, records its controller for teardown and returns the
     * service instance.
     */
    private AudioCacheService newService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The host's part: runs each intent the app starts in its service, until all is quiet. */
    private void runStarted() {
        // Idling first runs any posted work that may start services, before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent from the queue, so starts added while handling
        // one are picked up in later rounds; the loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // One FileDownloader is reused across intents so a cancel it received still
                // applies to later requests; a test may build it beforehand.
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create().get();
                }
                downloader.onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            } else {
                // Anything else, such as the autoplay PendingIntent's "test.PLAY", is kept for the
                // test to inspect.
                otherStarts.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the notification posted under audio_download_notification, or null when none is
     * showing.
     */
    private Object downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadIntentCachesAndAutoplaysThenASecondAsksNothing() {
        String uri = url("a.wav");
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("test.PLAY").setPackage(app.getPackageName()), 0);
        Intent request = new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play);
        service.onStartCommand(request, 0, 1);
        // The notification exists before any queued work has run, so onStartCommand posts it
        // itself.
        assertNotNull(downloadNotification());
        runStarted();

        CacheItem item = service.getCacheItem(uri);
        assertTrue(service.isTracked(uri) && item.cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.path.startsWith(new AudioCacheMap(null).getDirectory() + "/"));
        assertTrue(new File(item.path).exists());
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts);
        assertEquals("test.PLAY", otherStarts.get(0).getAction());
        assertNull(downloadNotification());

        broadcasts.clear();
        // A second request for a cached URI starts no service at all and only answers
        // ALREADY_IN_CACHE.
        service.onStartCommand(request, 0, 2);
        assertNull(shadowOf(app).peekNextStartedService());
        runStarted();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), broadcasts);
        assertNull(downloadNotification());

        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 3);
        runStarted();
        assertFalse(new File(item.path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(Arrays.asList("ALREADY_IN_CACHE", "DELETED"), broadcasts);
    }

    @Test
    public void aCancelledDownloadLeavesTheNextOneToComplete() throws Exception {
        String slow = url("slow.wav");
        String good = url("good.wav");
        // These three calls queue three starts, popped below in the same order: slow, good, then
        // the cancel.
        service.downloadIfMissing(slow);
        service.downloadIfMissing(good);
        service.cancelDownload(slow);
        final Intent slowRequest = shadowOf(app).getNextStartedService();
        Intent goodRequest = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // Built before runStarted so that the same instance that receives the cancel also handles
        // the good request.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();

        // The worker downloads on its own thread while the cancel comes on the main thread.
        Thread worker = new Thread(() -> downloader.onHandleIntent(slowRequest));
        worker.start();
        // Waits until the server holds the request, so the cancel arrives in the middle of the
        // download.
        slowAsked.await();
        downloader.onStartCommand(cancel, 0, 3);
        // The response is released only after the cancel has been delivered.
        slowGo.countDown();
        worker.join();
        runStarted();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(slow).status);
        assertFalse(service.isCached(slow));
        // The notification stays while the good request is still pending.
        assertNotNull(downloadNotification());

        // goodRequest was already taken off the queue, so runStarted never sees it and it has to
        // be run by hand.
        downloader.onHandleIntent(goodRequest);
        runStarted();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(good).status);
        assertTrue(new File(service.getCachePath(good)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void theIndexIsSavedToItsFileAndLoadedAgain() {
        String uri = url("c.wav");
        service.switchCacheFile("index_saved.dat");
        runStarted();
        service.downloadIfMissing(uri);
        runStarted();
        assertTrue(app.getFileStreamPath("index_saved.dat").exists());
        // No LOADED entry appears, so switching to an index file that does not exist yet
        // broadcasts nothing; SAVED follows the download.
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), broadcasts);
        // Removed from the list as well, so tearDown does not destroy it a second time.
        services.remove(0).destroy();

        // Sets the map held for this file name to null before the new service switches to it, so
        // the assertions below check what was read back from the file.
        AudioCacheService.putCacheMap("index_saved.dat", null);
        AudioCacheService loaded = newService();
        loaded.switchCacheFile("index_saved.dat");
        runStarted();
        assertTrue(loaded.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getCacheItem(uri).status);
        assertTrue(new File(loaded.getCachePath(uri)).exists());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = url("d.wav");
        service.switchCacheFile("index_first.dat");
        runStarted();
        service.downloadIfMissing(uri);
        // The switch comes before the download runs, so the item ends up recorded in the first
        // index and not tracked in the second.
        service.switchCacheFile("index_second.dat");
        runStarted();
        assertFalse(service.isTracked(uri));
        AudioCacheMap first = AudioCacheLoader.read(app, "index_first.dat");
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getStatus(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertNull(downloadNotification());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherIndexInOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setSaved("x", true);
        AudioCacheSaver.write(app, "Audio364753_cache.dat", other);
        service.switchCacheFile("index_merged.dat");
        runStarted();
        // y exists only in memory; the merge has to keep it alongside the entries from the file.
        service.setStatus("y", CacheItem.CacheStatus.QUEUED);

        service.mergeAndDeleteCacheFile("Audio364753_cache.dat");
        runStarted();
        assertTrue(service.isCached("x"));
        assertTrue(service.isTracked("y"));
        assertFalse(app.getFileStreamPath("Audio364753_cache.dat").exists());
        // The file is gone after the first merge, so a second merge starts nothing.
        service.mergeAndDeleteCacheFile("Audio364753_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
