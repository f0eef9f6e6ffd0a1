/*
 * Supplies the data-source step of the tag lookup for assets: the retriever reads the asset as a
 * slice of a file descriptor, given by its start offset and length.
 */
package com.callera.lagupophitsoff;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. The callback gets them; onFailure runs when the file can't
 * be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask.TagLookup<AssetFileDescriptor> {

    public AssetTrackInfoTask(InfoCallback callback, Runnable onFailure) {
        super(callback, onFailure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closed whether or not setDataSource throws, so once passed in, the descriptor
            // belongs to this task.
            afd.close();
        }
    }
}
