/*
 * Handles only SET_DOWNLOADED: it takes the cache service's registered map for the given index
 * file, reads that file when none is registered, or starts an empty map when the file is missing,
 * then records the download and writes the file. The reply is a local broadcast, ERROR on any
 * IOException, and carries KEY and PATH either way.
 */
package com.callera.lagupophitsoff;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an index file other than the cache service's current one:
 * SET_DOWNLOADED marks KEY as downloaded at PATH in AUDIO_CACHE_FILENAME and saves that file.
 * The reply, SAVED or ERROR, carries KEY and PATH, and SAVED the autoplay extras it was given.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String PREFIX = "com.callera.lagupophitsoff.";
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without a reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_KEY, key).putExtra(EXTRA_PATH, path);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // Preferring the registered map keeps its in-memory entries in step with what is
            // written to the file.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path component is stored, so a path ending in /abc-song.mp3 gives
            // abc-song.mp3; the folder comes from AudioCacheMap's shared directory, and a
            // different earlier name has its file deleted.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // Status is set last, so a status listener already sees the file name and downloaded
            // flag.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, filename);
            // The autoplay extras pass through only on SAVED; the cast selects the Parcelable
            // overload of putExtra.
            reply.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED")
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    .putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            e.printStackTrace();
            reply.setAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
