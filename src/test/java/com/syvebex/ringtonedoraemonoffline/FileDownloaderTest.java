/*
 * Runs FileDownloader's intent handling synchronously against a local HTTP server and checks the
 * sequence of local broadcasts it sends. setUp starts the server and registers one receiver for
 * the four broadcast actions. download() sends a request, idles the main looper so the queued
 * broadcasts arrive, and cuts each action down to its last dotted segment, so the tests compare
 * short lists such as DOWNLOADING then ERROR. Each test gets its own instance, server and
 * receiver, and tearDown stops both.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every action and extra name used here; these strings must match FileDownloader's
     * exactly, or the requests and the broadcasts miss each other.
     */
    private static final String P = "com.syvebex.ringtonedoraemonoffline.";
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes. The first test expects this size to produce exactly two
     * PROGRESS broadcasts, and it checks both the file length and TOTAL_BYTES against it.
     */
    private static final int SIZE = 5 * 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which download() reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /page gets the 100-byte HTML answer; every other path gets SIZE zero bytes
            // labelled audio/ogg. Passing the body length to sendResponseHeaders makes the
            // response declare its length up front.
            boolean page = exchange.getRequestURI().getPath().equals("/page");
            byte[] body = new byte[page ? 100 : SIZE];
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        // A filter matches an intent only if it lists all of that intent's categories, so adding
        // the default category also admits broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private List<String> download(String path, String toPath) {
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path)
                .putExtra(P + "extra.TO_PATH", toPath)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // onHandleIntent runs on this thread, so the whole download is finished before the idle;
        // the idle is what delivers the broadcasts.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, an action ending in FileDownloader.broadcast.PROGRESS is recorded as
            // PROGRESS.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void downloadsIntoAFolderUnderTheUrlsNameWithProgress() {
        File folder = app.getFilesDir();
        // TO_PATH is a folder here, so the file is named after the last segment of the URL,
        // song.ogg.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), download("/song.ogg", folder.getPath()));
        File file = new File(folder, "song.ogg");
        assertEquals(SIZE, file.length());
        // The DOWNLOADED broadcast, the fourth one, reports the absolute path of the file actually
        // written.
        assertEquals(file.getAbsolutePath(), broadcasts.get(3).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(SIZE, broadcasts.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void refusesAnUnacceptableMimeType() {
        File file = new File(app.getFilesDir(), "page.wav");
        // The server sends text/html with a charset parameter, yet it still matches the bare
        // text/html entry. Nothing may be left at the target path.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), download("/page", file.getPath()));
        assertTrue(broadcasts.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
    }

    @Test
    public void aQueuedCancelForAnotherDownloadIsNoDownload() {
        // The cancel names a URL that nothing is downloading. It goes first through
        // onStartCommand, as the host would deliver it, and then through onHandleIntent, and
        // neither step may broadcast.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", "http://127.0.0.1/other.ogg");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.isEmpty());
    }
}
