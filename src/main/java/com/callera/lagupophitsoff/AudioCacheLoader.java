/*
 * Loads one cache index in the background. IntentService handles each request on its worker
 * thread, one at a time: the named index file is read into a map, handed to
 * AudioCacheService.putCache, and a local broadcast always reports the outcome. The reply carries
 * back the file name and the caller's merge flag, so the receiver can match it to its request.
 */
package com.callera.lagupophitsoff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME, registers its map under that name and replies LOADED,
 * FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is echoed for the cache service.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.callera.lagupophitsoff.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String reply;
        try {
            // A failed read registers nothing.
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            reply = "LOADED";
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        // The action is the prefix plus, for example, AudioCacheLoader.broadcast.LOADED;
        // LocalBroadcastManager keeps it inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + reply)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
