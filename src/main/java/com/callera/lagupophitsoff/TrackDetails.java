/*
 * Holds the artist, album and year shown for a track; each field may be null.
 */
package com.callera.lagupophitsoff;

/**
 * A track's tags, as the track-info dialog shows them.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
