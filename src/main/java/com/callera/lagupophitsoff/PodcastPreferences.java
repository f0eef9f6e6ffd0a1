package com.callera.lagupophitsoff;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {
    private static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
