package com.callera.lagupophitsoff;

/**
 * The result of a track-info lookup: a stream's status or a file's tags.
 */
public class TrackInfo extends ResolvedTrack {
}
