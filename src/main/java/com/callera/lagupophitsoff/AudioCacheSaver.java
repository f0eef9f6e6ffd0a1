/*
 * Persists one registered cache map: onHandleIntent looks the map up by file name in
 * AudioCacheService, writes it as JSON and broadcasts SAVED or ERROR locally with the file name.
 * While the service lives it holds a foreground notification on the audio_cache channel, removed
 * in onDestroy.
 */
package com.callera.lagupophitsoff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered cache map of FILENAME to that index file and replies SAVED or ERROR.
 * It is started as a foreground service, so it shows a notification while it works; so are the
 * other services that write index files, which extend it.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.callera.lagupophitsoff.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /** For the other services that write index files in the foreground. */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, and subclasses inherit it, so AudioCacheUpdater shows
        // the same notification while it works.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String reply = "ERROR";
        // With no registered map nothing is written, and the reply stays ERROR.
        if (map != null) {
            try {
                map.write(this, filename);
                reply = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + reply)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
