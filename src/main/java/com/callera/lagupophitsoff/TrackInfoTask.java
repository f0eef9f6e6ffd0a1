/*
 * Runs track-info lookups off the main thread with AsyncTask and hands the result back on the main
 * thread. TagLookup reads a file's artist, album and year. A subclass says how the retriever opens
 * its source, doInBackground fills a TrackInfo, and onPostExecute passes it to the callback or,
 * when reading failed, runs the failure action instead. The retriever is released on every path.
 */
package com.callera.lagupophitsoff;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's info. A screen keeps the one that is pending, to cancel it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /** A lookup of a file's tags: the callback gets them; onFailure runs when there are none to read. */
    abstract static class TagLookup<P> extends TrackInfoTask<P> {
        /**
         * Called on the main thread with the tags that were read.
         */
        private final InfoCallback callback;
        private final Runnable onFailure;

        TagLookup(InfoCallback callback, Runnable onFailure) {
            this.callback = callback;
            this.onFailure = onFailure;
        }

        /** Gives the retriever the file to read. */
        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @Override
        protected TrackInfo doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first argument is read; an execute() with no arguments throws
                // ArrayIndexOutOfBoundsException here, inside the try, so it also ends in
                // onFailure.
                setDataSource(retriever, sources[0]);
                TrackInfo info = new TrackInfo();
                // extractMetadata returns null for a tag the file lacks, so a file with no tags
                // still gives a non-null TrackInfo with null fields, and that goes to the
                // callback, not to onFailure.
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return info;
            } catch (IOException | RuntimeException e) {
                // A source that can't be opened or parsed gives null, which onPostExecute turns
                // into the onFailure call.
                return null;
            } finally {
                try {
                    // Released in finally so the retriever's native resources are freed on success
                    // and failure alike.
                    retriever.release();
                } catch (IOException e) {
                    // nothing more to release
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // Runs on the main thread; AsyncTask calls onCancelled instead for a cancelled task,
            // so a cancelled lookup reaches neither the callback nor onFailure.
            if (info != null) {
                callback.onInfoLoaded(info);
            } else {
                onFailure.run();
            }
        }
    }
}
