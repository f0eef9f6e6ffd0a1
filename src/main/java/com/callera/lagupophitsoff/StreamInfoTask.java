/*
 * Fetches the /7.html status page from a stream's server in the background and parses its body
 * into a TrackInfo. When doInBackground returns null, it first records in error whether the
 * connection failed or the page was bad. onPostExecute then reports that error code and passes the
 * result, null included, to onTrackInfo. The url and error fields carry state from the background
 * step to the main-thread step, so one instance serves one lookup.
 */
package com.callera.lagupophitsoff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page, /7.html on the stream's server. Its body holds
 * "current listeners,status,peak,max,unique listeners,bitrate,title".
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /**
     * Captures the text between the body tags, across lines and in any case; the lazy match stops
     * at the first closing tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackInfoFetcher.StreamInfoCallback callback;
    private String url;
    private int error;

    public StreamInfoTask(TrackInfoFetcher.StreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // Resolving the absolute path against the stream URL keeps the scheme, host and port
            // and drops the stream's own path, so a stream at /live on port 8000 is queried at
            // /7.html on port 8000.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = TrackInfoFetcher.ERROR_BAD_PAGE;
                    return null;
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                StreamUtils.copy(connection.getInputStream(), data);
                page = data.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = TrackInfoFetcher.ERROR_CONNECTION;
            return null;
        }
        TrackInfo info = parseStatusPage(page);
        if (info == null) {
            error = TrackInfoFetcher.ERROR_BAD_PAGE;
        }
        return info;
    }

    /** The status in a page, or null when the page doesn't hold one. */
    static TrackInfo parseStatusPage(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas in the title inside the last field:
        // "12,1,40,100,30,128,Song, Part 2" gives 12 current listeners, status 1 and the title
        // "Song, Part 2".
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.description = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            callback.onError(url, error);
        }
        callback.onTrackInfo(info);
    }
}
