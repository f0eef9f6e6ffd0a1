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
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }
}
