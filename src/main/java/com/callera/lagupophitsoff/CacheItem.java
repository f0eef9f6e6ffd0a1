/*
 * Holds one URL's entry in the audio cache as plain public fields, read and written directly by
 * the cache and its callers.
 */
package com.callera.lagupophitsoff;

/**
 * The audio cache's record of one URL: what is happening to it, whether its file is downloaded,
 * the file's name in the cache folder and the position playback last reached.
 */
public class CacheItem {

    /** Sent as name() in the cache's broadcasts. */
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * empty() always returns this one shared record rather than a new one.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * A fresh record is NONE, not downloaded, with no filename and position 0.
     */
    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    public String filename;
    /** Saved playback position in ms. */
    public int progress;

    /** The record of a URL the cache doesn't know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
