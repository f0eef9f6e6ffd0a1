/*
 * A preference lookup that ignores the context and always answers StreamType.STREAM.
 */
package com.callera.lagupophitsoff;

import android.content.Context;

/**
 * The user's playback preferences. Only streaming is offered.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
