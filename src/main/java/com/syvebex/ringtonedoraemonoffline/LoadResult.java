/*
 * Holds one title plus public listener and bitrate counters; a shared NONE instance stands for an
 * empty result.
 */
package com.syvebex.ringtonedoraemonoffline;

/** What a metadata task found for a track: its song title and, for a live stream, the server's status. */
public class LoadResult {
    /**
     * Its null title reads back as "" through getSongTitle.
     */
    private static final LoadResult NONE = new LoadResult(null);

    private final String songTitle;

    /** Non-zero while the stream is up. */
    public int streamStatus;
    /**
     * These counters start at 0 and are set directly on the object after it is made.
     */
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    /**
     * Package-private, so only classes in this package create results.
     */
    LoadResult(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one result that means "nothing found"; callers compare it by identity. */
    public static LoadResult none() {
        return NONE;
    }

    /** The song title, or "" when there is none. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
