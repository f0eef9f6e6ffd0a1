/*
 * Downloads files in an IntentService: requests are handled one after another on a worker thread,
 * while cancels are recorded at once on the main thread in a shared map. Each download is written
 * to a ".part" file and renamed into place only when complete. Between chunks it checks whether a
 * cancel has overtaken its request. Every outcome is reported as a local broadcast named by its
 * stage, carrying the URI and the cache filename so receivers can match it to their request.
 */
package com.callera.lagupophitsoff;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A response of one of the UNACCEPTABLE_MIME_TYPES
 * is refused. CANCEL stops the download of a URI asked for before the cancel's TIMESTAMP, whether
 * it is running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.callera.lagupophitsoff.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * Progress goes out at most once per 64 KiB received.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /** When each URI was last cancelled; downloads asked for before then are dropped. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, so it reaches a download that is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is still queued, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelTimes.get(uri);
        // For example, a request made at 1000 with a cancel at 1500 is dropped, while one made at
        // 2000 still runs. A request without TIMESTAMP counts as 0, so any recorded cancel of its
        // URI drops it.
        return cancelled != null && requested <= cancelled;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        if (isCancelled(uri, requested)) {
            send(reply("CANCELLED", uri, cacheFilename));
            return;
        }
        File target = new File(path);
        // An existing file counts as downloaded without fetching, unless OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            send(downloaded(intent, uri, path, cacheFilename));
            return;
        }
        send(reply("DOWNLOADING", uri, cacheFilename).putExtra(EXTRA_TO_PATH, path));
        // The target only ever appears complete, because the data goes here first and is renamed
        // when done.
        File partial = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Connecting and each read give up after 15 seconds, ending in the ERROR branch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any response other than 200 becomes an error whose message holds the code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters are dropped and case is folded, so "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg"; a missing type becomes "".
            String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mime)) {
                send(reply("ERROR", uri, cacheFilename).putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.download_refused, mime)));
                return;
            }
            // -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                // A cancel is noticed between chunks, so at most one more buffer is read after it.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    if (isCancelled(uri, requested)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // For example, with full 8192-byte reads, progress goes out after every 8
                    // reads: at 65536 bytes, then 131072, and so on.
                    if (done - reported >= PROGRESS_STEP_BYTES) {
                        reported = done;
                        send(reply("PROGRESS", uri, cacheFilename).putExtra(EXTRA_TO_PATH, path)
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                // The file is closed before the rename below, so all written data is in it.
                out.close();
                in.close();
            }
            // Checked again, since a cancel can land after the last chunk was read.
            if (isCancelled(uri, requested)) {
                partial.delete();
                send(reply("CANCELLED", uri, cacheFilename));
            } else if (partial.renameTo(target)) {
                send(downloaded(intent, uri, path, cacheFilename));
            } else {
                throw new IOException("Unable to write " + path);
            }
        } catch (IOException e) {
            // No half-written file is left behind after a failure.
            partial.delete();
            send(reply("ERROR", uri, cacheFilename).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // The connection is closed on every path, including the refused-type return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The broadcast action is the prefix plus the stage, such as DOWNLOADING or ERROR.
     */
    private static Intent reply(String what, String uri, String cacheFilename) {
        return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
    }

    private static Intent downloaded(Intent request, String uri, String path, String cacheFilename) {
        // AUTOPLAY and its pending intent are carried from the request unchanged, for the receiver
        // to act on.
        return reply("DOWNLOADED", uri, cacheFilename).putExtra(EXTRA_TO_PATH, path)
                .putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false))
                .putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
