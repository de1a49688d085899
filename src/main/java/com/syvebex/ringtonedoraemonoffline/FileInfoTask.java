/*
 * MetadataTask for string sources: doInBackground runs readTags on the first uri, and readTags
 * calls back into the setDataSource override here to open it.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/** Reads the tags of a track file, given by its path or its http(s) URL. */
public class FileInfoTask extends MetadataTask<String> {

    public FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        return readTags(uris[0]);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // http(s) URLs use the overload that takes a request-header map, here empty; every other
        // string is passed as a local path.
        if (URLUtil.isNetworkUrl(uri)) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
