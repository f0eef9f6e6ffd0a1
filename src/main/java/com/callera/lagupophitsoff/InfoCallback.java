/*
 * The default onInfoLoaded forwards to onInfo, so an implementer overrides whichever of the two it
 * needs.
 */
package com.callera.lagupophitsoff;

/**
 * Receives the tags a lookup found, or null when there are none. The lookups call
 * onInfoLoaded; a callback that wants only the tags takes them in onInfo.
 */
interface InfoCallback {
    default void onInfo(TrackDetails details) {
    }

    default void onInfoLoaded(TrackInfo info) {
        onInfo(info);
    }
}
