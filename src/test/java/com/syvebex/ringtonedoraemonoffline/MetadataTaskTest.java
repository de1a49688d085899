/*
 * Drives the stream, file and asset metadata tasks against a raw socket server and Robolectric's
 * metadata shadow, and collects each LoadResult the listener receives. The listener asserts that
 * it runs on the main thread, so results appear only after await() or an explicit idle of the main
 * looper. The tests cover a parsed status page, an unrecognised or refused answer, cancellation
 * during a request, and reading tags.
 */
package com.syvebex.ringtonedoraemonoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * Six comma-separated numbers, then a title that itself contains a comma and an HTML entity.
     * The first test expects the numbers in the order 12,1,40,500,9,128 and the title decoded and
     * kept whole as Nobita & Gian, live.
     */
    private static final String STATUS = "<html><body>12,1,40,500,9,128,Nobita &amp; Gian, live</body></html>";

    private final List<LoadResult> results = new ArrayList<>();
    private final MetadataTask.Listener listener = new MetadataTask.Listener() {
        @Override
        public void onMetadataLoaded(LoadResult result) {
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            results.add(result);
        }
    };
    /**
     * Counted down once the first request's headers have been read, so a test can wait until the
     * task is inside its request.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Written on the server thread and read on the test thread, hence volatile.
     */
    private volatile String requestLine;
    private ServerSocket server;

    @After
    public void closeServer() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    /** A server on 127.0.0.1 that answers each request with the page once released; gives a stream URL on it. */
    private String serve(final String page, final CountDownLatch release) throws IOException {
        // Also stored in the field so that closeServer shuts it down. It is bound to loopback on a
        // free port with a backlog of 5.
        final ServerSocket socket = server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            @Override
            public void run() {
                // Any exception, including the one accept throws when the test closes the socket,
                // ends the loop and the thread.
                try {
                    while (true) {
                        Socket client = socket.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        requestLine = in.readLine();
                        // Consumes header lines up to the blank line that ends the request before
                        // answering.
                        for (String line = requestLine; line != null && !line.isEmpty(); line = in.readLine()) { }
                        requested.countDown();
                        // Holds back the answer until the test releases it; a latch already at
                        // zero answers at once.
                        release.await();
                        // HTTP/1.0 with no headers, so the body ends when the socket closes.
                        client.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + page).getBytes("UTF-8"));
                        client.close();
                    }
                } catch (Exception closed) {
                }
            }
        }.start();
        // The URL's path is a stream path, yet the first test checks that the task asks for
        // /7.html on the same host and port instead.
        return "http://127.0.0.1:" + socket.getLocalPort() + "/;stream.mp3";
    }

    /** Waits for a started task and lets the main looper deliver its result. */
    private void await(AsyncTask<?, ?, LoadResult> task) throws Exception {
        // get waits up to 10 s for the background result. onPostExecute is only posted to the main
        // looper, though, so the idle is what calls the listener.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
        await(new StreamInfoTask(listener).execute(serve(STATUS, new CountDownLatch(0))));
        assertTrue(requestLine, requestLine.startsWith("GET /7.html "));
        LoadResult result = results.get(0);
        assertEquals("Nobita & Gian, live", result.getSongTitle());
        assertEquals(Arrays.asList(12, 1, 40, 500, 9, 128), Arrays.asList(result.currentListeners,
                result.streamStatus, result.peakListeners, result.maxListeners, result.uniqueListeners,
                result.bitrate));
    }

    @Test
    public void anotherAnswerOrNoAnswerGivesNone() throws Exception {
        String url = serve("<html><body>Not a SHOUTcast server</body></html>", new CountDownLatch(0));
        await(new StreamInfoTask(listener).execute(url));
        // Once the socket is closed, the second task cannot connect, and that too must yield none.
        server.close();
        await(new StreamInfoTask(listener).execute(url));
        // The list is compared with equals, so each entry only needs to equal none().
        assertEquals(Arrays.asList(LoadResult.none(), LoadResult.none()), results);
    }

    @Test
    public void aTaskCancelledWhileRunningDoesNotCallBack() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        String url = serve(STATUS, release);
        // A private executor, so the test can wait with awaitTermination for the cancelled
        // background work to end before it checks anything.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        StreamInfoTask task = new StreamInfoTask(listener);
        task.executeOnExecutor(executor, url);
        // The cancel happens only once the server holds the request, so the task is cancelled
        // while it runs, not before it starts.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        task.cancel(true);
        // The answer is released after the cancel, so the background work may still produce a
        // result; the empty list shows that none is delivered.
        release.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void aFilesTitleTagIsReadAndAnAssetWithoutTagsGivesNone() throws Exception {
        // Registers a title for this path in Robolectric's retriever shadow, where FileInfoTask
        // finds it.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/bell.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        await(new FileInfoTask(listener).execute("/sdcard/bell.mp3"));
        await(new AssetInfoTask(listener).execute(RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio364753/playlist_831327_245788_364753/tone_1.wav")));
        assertEquals("Bell", results.get(0).getSongTitle());
        // assertSame: the asset without tags gives the very instance that none() returns.
        assertSame(LoadResult.none(), results.get(1));
    }
}
