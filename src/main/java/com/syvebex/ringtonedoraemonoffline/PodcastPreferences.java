/*
 * A static holder that cannot be instantiated; every call gives the same player type, whatever the
 * context.
 */
package com.syvebex.ringtonedoraemonoffline;

import android.content.Context;

/** The user's playback settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type: the app streams every track, and offers no other. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
