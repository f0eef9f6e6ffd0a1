package com.callera.lagupophitsoff;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's info. A screen keeps the one that is pending, to cancel it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /** The tags a retriever found in the file it was given. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.description = title != null ? title : "";
        return info;
    }

    /** A lookup of a file's tags: the callback gets them; onFailure runs when there are none to read. */
    abstract static class TagLookup<P> extends TrackInfoTask<P> {
        private final InfoCallback callback;
        private final Runnable onFailure;

        TagLookup(InfoCallback callback, Runnable onFailure) {
            this.callback = callback;
            this.onFailure = onFailure;
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            if (info != null) {
                callback.onInfoLoaded(info);
            } else {
                onFailure.run();
            }
        }
    }
}
