/*
 * Streams one HTTP response into a file in 8 KB chunks, after checking the status code and MIME
 * type and before writing anything. The listener first gets the total size. It is then asked how
 * many bytes must pass between progress calls, and any of those calls can stop the copy. The file
 * is kept only when the stream was read to its end; an early return and an exception both delete
 * it. The connection is disconnected on every path.
 */
package com.syvebex.ringtonedoraemonoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HttpURLConnection, reporting progress to a listener that can
 * stop it.
 */
public final class Downloader {

    /** Follows one download; onProgress returns true to stop it. */
    public interface DownloadListener {
        /**
         * Bytes that must build up between onProgress calls; 0 or less means a call after every
         * read.
         */
        int getNotifyThreshold();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Writes fromUri to toFile. A failed request, or a response whose MIME type is in
     * unacceptableMimeTypes, throws an IOException telling why. A download stopped by the listener
     * returns normally; a stopped or failed download leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener)
            throws IOException {
        // fromUri must be an http or https URL; other schemes give a connection that is not an
        // HttpURLConnection, and the cast throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case, so "Text/HTML; charset=UTF-8" becomes "text/html";
                // the collection must therefore hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int threshold = listener.getNotifyThreshold();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long notified = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Example: with a threshold of 100000 and full 8192-byte reads, the first call
                    // comes at 106496 bytes, the first total of at least 100000, and the next
                    // 100000 are counted from there.
                    if (progress - notified >= threshold) {
                        notified = progress;
                        if (listener.onProgress(progress)) {
                            // Returning here still runs the finally blocks, which close the
                            // streams and delete the partial file, because complete is still
                            // false.
                            return;
                        }
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                // This branch is also reached when a read or write throws, so a failed copy leaves
                // no partial file.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
