/*
 * A single callback that delivers one TrackInfo value, possibly null.
 */
package com.syvebex.ringtonedoraemonoffline;

/** Told the tags of a track, or null when it has none, to show them in the track info dialog. */
public interface DialogListener {
    void onTrackInfo(TrackInfo trackInfo);
}
