/*
 * Works on the first url given: it swaps the path for /7.html on the same host and port, reads at
 * most one buffer of the reply, takes the text between the body tags and splits it into seven
 * fields. The song title becomes the result's text and the six numbers become its counters. A
 * short reply, a field that is not a number, or any I/O error ends in the empty result.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html on the stream's host and
 * port holds one line, "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,
 * bitrate,songTitle". Any other answer, or none, gives {@link LoadResult#none()}.
 */
public class StreamInfoTask extends MetadataTask<String> {
    /**
     * Non-greedy with DOTALL, so it takes the first body even when the page spans several lines;
     * case-insensitive so <BODY> matches too.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Used for both connecting and reading, so a silent server fails each step within 15 seconds
     * instead of stalling the task.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Protocol, host and port come from the stream url; a url with no port gives -1, which
            // URL takes as the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends its audio instead of the page to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The page is short: at most a buffer of it is read, in case audio comes instead.
            char[] buffer = new char[4096];
            int length = 0;
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                // Fills the buffer over several reads, since one read may return only part of the
                // reply; it stops at the end of the stream or once all 4096 chars are in.
                for (int read; length < buffer.length
                        && (read = reader.read(buffer, length, buffer.length - length)) > 0; ) {
                    length += read;
                }
            } finally {
                reader.close();
                connection.disconnect();
            }
            Matcher body = BODY.matcher(new String(buffer, 0, length));
            // A limit of 7 keeps commas inside the song title: "3,1,9,100,5,128,Hello, World"
            // gives fields[6] "Hello, World".
            String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
            if (fields.length < 7) {
                return LoadResult.none();
            }
            // The title is decoded from HTML entities, so &amp; becomes &, and then trimmed.
            LoadResult result = new LoadResult(Html.fromHtml(fields[6]).toString().trim());
            // Each number is trimmed first, so spaces around the commas are allowed; any field
            // that is not a number throws, and the catch returns none.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (IOException | NumberFormatException ex) {
            ex.printStackTrace();
            return LoadResult.none();
        }
    }
}
