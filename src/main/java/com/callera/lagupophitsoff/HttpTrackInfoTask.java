/*
 * Checks that a remote file answers HTTP 200 and then hands its URL to MediaMetadataRetriever, so
 * a missing file or unreachable server ends in an IOException rather than a read by the retriever.
 */
package com.callera.lagupophitsoff;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Reads the tags of a remote file. The callback gets them; onFailure runs when the server can't
 * be reached or the file can't be read.
 */
public class HttpTrackInfoTask extends TrackInfoTask.TagLookup<String> {

    public HttpTrackInfoTask(InfoCallback callback, Runnable onFailure) {
        super(callback, onFailure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // The probe connection is closed in finally before the retriever opens its own connection
        // to the same URL; any code but 200 throws, with the code in the message.
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
        } finally {
            connection.disconnect();
        }
        // The empty header map makes the retriever fetch the URL itself with no extra request
        // headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
