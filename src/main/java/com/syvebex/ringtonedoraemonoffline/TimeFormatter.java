/*
 * Truncates to whole seconds and never rolls minutes into hours, so 3725000 ms gives "62:05";
 * Locale.US keeps the digits ASCII.
 */
package com.syvebex.ringtonedoraemonoffline;

import java.util.Locale;

/** Formats a playback time. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** The time in milliseconds as minutes and seconds, "m:ss". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
