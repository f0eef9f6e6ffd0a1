/*
 * The result of a track lookup: status, listener counts and bitrate from a stream's status page,
 * plus the current title in description.
 */
package com.callera.lagupophitsoff;

/**
 * What a lookup found about a track: for a live stream, the status its server reports, with the
 * title playing now; for a file, its tags.
 */
public class ResolvedTrack extends TrackDetails {
    /**
     * One shared instance, made as a TrackInfo, stands for an empty result; its fields start at
     * their defaults, zeros and an empty description.
     */
    private static final ResolvedTrack EMPTY = new TrackInfo();

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String description = "";

    /** The result of a lookup that found nothing; callers compare with it by identity. */
    public static ResolvedTrack empty() {
        return EMPTY;
    }

    /** The title playing now, or "" when none is known. */
    public String getDescription() {
        return description;
    }
}
