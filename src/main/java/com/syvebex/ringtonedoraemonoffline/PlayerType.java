/*
 * Single-value enum; STREAM is the only player type defined here.
 */
package com.syvebex.ringtonedoraemonoffline;

/** How a screen plays its tracks. */
public enum PlayerType {
    STREAM
}
