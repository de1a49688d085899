/*
 * Base for AsyncTasks that produce a LoadResult. Subclasses implement doInBackground and may call
 * readTags, which relies on their setDataSource override to point a MediaMetadataRetriever at
 * their kind of source. readTags always releases the retriever and turns every failure into
 * none(), so the listener gets a result rather than an exception.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata off the main thread and hands it to its listener on the main thread. A
 * cancelled task does not call the listener.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, LoadResult> {

    /** Receives the result: null or {@link LoadResult#none()} when nothing was found. */
    public interface Listener {
        void onMetadataLoaded(LoadResult result);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // The listener is called without a null check, so the constructor must be given one.
        listener.onMetadataLoaded(result);
    }

    /** Points the retriever at the source; the tasks that read tags override it. */
    void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException {
        // A subclass that does not override this makes readTags return none(), because
        // UnsupportedOperationException is a RuntimeException and is caught there.
        throw new UnsupportedOperationException();
    }

    /** The title tag of the source, or none() when it has none or can't be read. */
    LoadResult readTags(P source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // An empty title tag counts the same as a missing one.
            return title != null && title.length() > 0 ? new LoadResult(title) : LoadResult.none();
        } catch (RuntimeException | IOException ex) {
            ex.printStackTrace();
            return LoadResult.none();
        } finally {
            try {
                // release declares IOException, hence its own catch, so a failed release cannot
                // replace the result already returned.
                retriever.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
