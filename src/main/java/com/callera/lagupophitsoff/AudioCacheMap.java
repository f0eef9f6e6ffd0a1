/*
 * Holds the audio cache index in memory as URL keys mapped to CacheItem entries (status,
 * downloaded flag, file name, progress). Setters create a missing entry on first use, status and
 * progress changes are pushed to statusListener, and replacing a file name deletes the old file in
 * the background and reports to deleteListener. read and write convert the whole map to and from
 * one JSON object in the app's private files folder. All maps share one static folder, so getPath
 * and createFilename depend on setDirectory having run.
 */
package com.callera.lagupophitsoff;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, by URL, and the folder their downloaded files go to.
 */
public class AudioCacheMap {

    /** Told when a replaced download's file has been deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The cache folder of every map; AudioCacheService sets it when it starts. */
    private static volatile String directory = "";

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, so the methods that don't check for null throw on a
     * null URL.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    /** Takes in the other map's entries; where both have a URL, the other map's entry wins. */
    public void merge(AudioCacheMap other) {
        // putAll copies references, so after a merge both maps share the same CacheItem objects.
        items.putAll(other.items);
    }

    /**
     * Lazily creates the entry; every setter goes through here, so setting any field of an unknown
     * URL adds it.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Like a status change, a new position is told to the status listener. */
    public void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        item.progress = progress;
        // Re-sends the unchanged status so listeners learn of progress through the same callback.
        setStatus(key, item.status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        entry(key).status = status;
        // Read once into a local so a concurrent change of the field can't null it between the
        // check and the call.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        // Unlike status and progress changes, no listener is told.
        entry(key).downloaded = downloaded;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown URL reads as NONE rather than null.
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** The URL's file has been downloaded. */
    public boolean isReady(String key) {
        CacheItem item = items.get(key);
        // Both the flag and a file name are needed; either one alone means not ready.
        return item != null && item.downloaded && item.filename != null;
    }

    public boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Never null: a missing or null key gets CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    /** The path of the URL's file, or null before it has a file name. */
    public String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filename != null ? getDirectory() + "/" + item.filename : null;
    }

    /**
     * A name for a new download of the URL: a hash of the URL, then its last path segment, with a
     * number added while a file of that name is in the folder.
     */
    public String createFilename(String key) {
        // Takes everything after the last slash and turns characters other than letters, digits,
        // dot, underscore and hyphen into underscores, so a key ending in /song one.mp3 gives
        // song_one.mp3; a key with no slash uses the whole key.
        String segment = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString of a negative hash gives eight hex digits, never a minus sign.
        String base = Integer.toHexString(key.hashCode()) + "-" + segment;
        String name = base;
        // If the base name exists in the folder, tries 1-base, 2-base and so on until a name is
        // unused.
        for (int n = 1; new File(getDirectory(), name).exists(); n++) {
            name = n + "-" + base;
        }
        return name;
    }

    /** Gives the URL a file; a file it had before under another name is deleted. */
    public void setFilename(String key, String filename) {
        CacheItem item = entry(key);
        // Taken before the name changes, so it holds the path of the file being replaced.
        final String oldPath = getPath(key);
        item.filename = filename;
        // Deletes only when there was an old file, its path differs from the new one and it still
        // exists; setting the same name again deletes nothing.
        if (oldPath != null && !oldPath.equals(getPath(key)) && new File(oldPath).exists()) {
            final String deletedKey = key;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean deleted) {
                    // Read when the delete completes, so whichever listener is set at that moment
                    // is told.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(deletedKey, oldPath, deleted);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** Reads an index file of the app's files folder; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing index, which AudioCacheLoader
        // reports separately from other errors.
        StreamUtils.copy(context.openFileInput(filename), data);
        try {
            return fromJson(data.toString("UTF-8"));
        } catch (JSONException e) {
            // Malformed JSON is rethrown as IOException so callers handle a single exception type.
            throw new IOException("Bad cache index " + filename, e);
        }
    }

    /** Writes the entries to an index file of the app's files folder. */
    void write(Context context, String filename) throws IOException {
        try {
            // MODE_PRIVATE replaces any earlier contents of the file.
            StreamUtils.copy(new ByteArrayInputStream(toJson().getBytes(StandardCharsets.UTF_8)), context.openFileOutput(filename, Context.MODE_PRIVATE));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // org.json drops a key put with a null value, so an entry without a file name is
            // written with no filename key.
            json.put(e.getKey(), new JSONObject().put("status", item.status.name()).put("downloaded", item.downloaded)
                    .put("filename", item.filename).put("progress", item.progress));
        }
        return json.toString();
    }

    private static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // Status is stored by its enum name, so renaming a CacheStatus constant changes the
            // stored form.
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            // A missing filename key, as written for a null name, reads back as null.
            item.filename = entry.optString("filename", null);
            // A missing progress reads as 0.
            item.progress = entry.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
