/*
 * Plain mutable holder; the year is kept as text, and every field starts out null.
 */
package com.syvebex.ringtonedoraemonoffline;

/** The tags of a track. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
