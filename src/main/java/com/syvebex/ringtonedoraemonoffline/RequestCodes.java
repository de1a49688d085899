/*
 * A process-wide counter whose first code is 1; synchronized so concurrent callers get distinct
 * codes.
 */
package com.syvebex.ringtonedoraemonoffline;

/** Hands out the request codes of PendingIntents, a new one each time. */
public final class RequestCodes {
    private static int last;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++last;
    }
}
