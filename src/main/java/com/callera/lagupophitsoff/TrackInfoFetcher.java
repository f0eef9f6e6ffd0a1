/*
 * Declares the error codes and the callback interface through which a live stream's status lookup
 * reports back: onTrackInfo carries the status found, and onError carries the URL and one of the
 * negative codes.
 */
package com.callera.lagupophitsoff;

/**
 * Callbacks of a live stream's status lookup.
 */
final class TrackInfoFetcher {
    /** The lookup could not reach the server. */
    static final int ERROR_CONNECTION = -1;
    /** The server's answer was not a status page. */
    static final int ERROR_BAD_PAGE = -3;

    private TrackInfoFetcher() {
    }

    interface StreamInfoCallback {
        /** The status found, or null when the lookup failed. */
        void onTrackInfo(TrackInfo info);

        /** A lookup of the URL failed with one of the error codes. */
        void onError(String url, int code);
    }
}
