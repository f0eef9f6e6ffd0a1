/*
 * Holds a playlist's tracks and the position being played, and works out the play order that next
 * and previous walk. PlaylistBuilder turns parallel resource arrays into a Playlist, fetching and
 * inlining M3U lists over HTTP when expandMode is AUTOMATIC. It also remembers each screen's list,
 * so later rebuilds by id inherit that list's folder, owner and modes. PlaylistStorage saves a
 * playlist with a timestamp as JSON in a private file and reads it back through toJson and
 * fromJson. The builder and the storage keep volatile states, so another thread can cancel them or
 * poll them while the work runs.
 */
package com.callera.lagupophitsoff;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ordered list of tracks with a current track, a shuffle mode and a repeat mode. A screen's
 * list is identified by its id, which is the asset folder its tracks live in.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: playlist entries are replaced by their tracks when the list is built. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Compared by isSameAs and matches, and used as the key of the builder's remembered screen
     * lists.
     */
    public String id;
    public String name;
    public String description;
    public String artwork;
    public String category;
    public String language;
    /** Asset folder the asset tracks are opened from. */
    public String folder;
    /** Class name of the screen that owns the list. */
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public ExpandMode expandMode;
    /**
     * Not written by toJson, so a list restored by fromJson always starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order while shuffled: positions in the order hold indexes into items. */
    private int[] shuffleOrder;
    /**
     * -1 means no current track; setCurrentIndex stores -1 for any index outside the list.
     */
    private int currentIndex = -1;
    /** Where shuffle() takes its orders from; a test may seed it. */
    static Random random = new Random();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** True when the arrays hold a playlist entry, which the playlist manager has to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only pairs present in both arrays are checked, so extra entries in the longer array are
        // ignored; a PLAYLIST entry with an empty file name doesn't count.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range value, such as a stored index past the end of a shorter list, becomes -1
        // instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps an unset current index from matching a failed lookup, such as indexOf
        // returning -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // Relies on AudioItem's equals; the overload below compares uris only.
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Objects.equals lets a null uri match a track whose uri is null.
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id, whatever its tracks. The argument may be null. */
    public boolean isSameAs(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /** The same tracks in the same play order. */
    public boolean isIdentical(Playlist other) {
        // Unlike isSameAs, ids are ignored: lists with different ids count as identical when their
        // tracks are equal and their shuffle orders are equal or both null.
        return other == this || (other != null && items.equals(other.items) && Arrays.equals(shuffleOrder, other.shuffleOrder));
    }

    /** The same list with the same tracks, on the same current track. */
    public boolean matches(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // The modes and the shuffle order are not compared here.
        return Objects.equals(id, other.id) && items.equals(other.items) && currentIndex == other.currentIndex;
    }

    /**
     * Makes a new random play order that starts with the current track. It is followed while the
     * mode is SHUFFLE; SEQUENTIAL plays the tracks in their own order again.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Positions are shuffled rather than items, so the order holds indexes into items.
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes by value; an int argument would remove by position. Example:
            // with items 0..3, current track 2 and a shuffled order of [3,2,0,1], the result is
            // [2,3,0,1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /** In SHUFFLE, a list that has no order for its tracks yet, however it was made, gets one. */
    private int[] playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // The length check catches an order made before items changed size; switching to
            // SHUFFLE after fromJson finds no order, because none is stored, and shuffles around
            // the current track.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // SEQUENTIAL uses the identity order 0..n-1, built fresh on each call.
        int[] natural = new int[items.size()];
        for (int i = 0; i < natural.length; i++) {
            natural[i] = i;
        }
        return natural;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // Also -1 when index is -1, which next turns into position 0 and previous treats as the
        // start.
        return -1;
    }

    /**
     * Moves to the next track in play order. A track that ends under ONE_TRACK plays again; the
     * end of the list wraps around only under ALL_TRACKS. Returns false when there is no next
     * track, leaving the current one as it is.
     */
    public boolean next(AdvanceReason reason) {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        // Only a track that ended repeats under ONE_TRACK; a MANUAL advance still moves on, and
        // with no valid current track play goes on to the first position.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so position is 0. Example: with order
        // [2,0,1], current track 1 is at position 2; next gives 3, which wraps to track 2 only
        // under ALL_TRACKS and otherwise returns false.
        int position = positionOf(order, currentIndex) + 1;
        if (position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /** Moves to the previous track in play order; the start wraps around only under ALL_TRACKS. */
    public boolean previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        int position = positionOf(order, currentIndex);
        // With no current track, play starts at the first position of the order rather than the
        // last.
        if (position == -1) {
            position = 0;
        } else if (position == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Example: with order [2,0,1] and current track 2, previous goes to track 1 under
            // ALL_TRACKS.
            position = order.length - 1;
        } else {
            position--;
        }
        currentIndex = order[position];
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put with a null value stores no key, so fromJson reads such fields back
        // through optString defaults; playerState and the shuffle order are not written.
        json.put("id", id).put("name", name).put("description", description).put("artwork", artwork)
                .put("category", category).put("language", language).put("folder", folder)
                .put("ownerClassName", ownerClassName).put("repeatMode", repeatMode.name())
                .put("playlistMode", playlistMode.name()).put("currentIndex", currentIndex);
        if (expandMode != null) {
            json.put("expandMode", expandMode.name());
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("type", item.type.name()));
        }
        return json.put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // id, repeatMode, playlistMode and each track's uri and type are required, and a missing
        // one throws JSONException; an enum name that matches no constant throws
        // IllegalArgumentException from valueOf.
        Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
        playlist.description = json.optString("description", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.category = json.optString("category", null);
        playlist.language = json.optString("language", null);
        playlist.folder = json.optString("folder", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        if (json.has("expandMode")) {
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        }
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            playlist.items.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                    track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type"))));
        }
        // Set last, after the tracks are added, so setCurrentIndex checks the index against the
        // restored list.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist from the track arrays. A builder made from a Context makes a screen's
     * list, whose id and folder are its path; one made from an id and a name rebuilds that list
     * and keeps the folder, owner and modes the screen gave it.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** The last list built for each id by a screen, for the rebuilds of that list. */
        private static final Map<String, Playlist> screenLists = new ConcurrentHashMap<String, Playlist>();

        /**
         * When set, it becomes the list's id and folder, and it marks the list as a screen list to
         * remember.
         */
        public String path;
        public ExpandMode expandMode;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String artwork;
        public String category;
        public String language;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by the loop in build.
         */
        private volatile State state = State.PENDING;

        public PlaylistBuilder(Context context) {
            // Only an Activity gives a title for the name; any other context leaves it null, and
            // the id stays null, so path decides the list's id.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Titles and descriptions may be shorter than files and then give null, but types
                // must be at least as long as files.
                tracks.add(new AudioItem(i < titles.length ? titles[i] : null, i < descriptions.length ? descriptions[i] : null,
                        files[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Returns the list, or null when the builder was cancelled or a playlist entry could not
         * be fetched. Fetching uses the network, so lists with playlist entries are built off the
         * main thread.
         */
        public Playlist build() {
            // state goes to RUNNING here; the loop checks for CANCELLED before each track and once
            // more after the last one.
            state = State.RUNNING;
            Playlist playlist = new Playlist(path != null ? path : id, name);
            // Only a rebuild by id, with no path, looks up the remembered screen list; when there
            // is none, the builder's own fields are used and the folder is null.
            Playlist screenList = path == null && id != null ? screenLists.get(id) : null;
            if (screenList != null) {
                playlist.folder = screenList.folder;
                playlist.ownerClassName = screenList.ownerClassName;
                playlist.expandMode = screenList.expandMode;
                playlist.playlistMode = screenList.playlistMode;
                playlist.repeatMode = screenList.repeatMode;
            } else {
                playlist.folder = path;
                playlist.ownerClassName = ownerClassName;
                playlist.expandMode = expandMode;
                playlist.playlistMode = playlistMode;
                playlist.repeatMode = repeatMode;
            }
            // Descriptive fields always come from this builder, even on a rebuild.
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.language = language;
            for (AudioItem track : tracks) {
                if (isCancelled()) {
                    return null;
                }
                // Only AUTOMATIC expands; with expandMode unset, a PLAYLIST entry is kept as a
                // single track.
                if (track.type == AudioItem.TrackType.PLAYLIST && playlist.expandMode == ExpandMode.AUTOMATIC) {
                    try {
                        playlist.items.addAll(fetchTracks(track));
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = State.DONE;
                        return null;
                    }
                } else {
                    playlist.items.add(track);
                }
            }
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            if (path != null) {
                // Only lists built with a path are remembered, replacing any earlier list for that
                // id; the map is concurrent because builds run off the main thread.
                screenLists.put(playlist.id, playlist);
            }
            return playlist;
        }

        /** The tracks of an M3U list; each takes the description of the entry that named it. */
        static List<AudioItem> fetchTracks(AudioItem entry) throws IOException {
            URL listUrl = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) listUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            List<AudioItem> found = new ArrayList<AudioItem>();
            try {
                // Any code but 200 throws, which makes build return null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    // An #EXTINF line names the next uri line, and the text after its first comma
                    // becomes the title; for example, "#EXTINF:123,Artist - Song" gives "Artist -
                    // Song".
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines resolve against the list's own URL, so "song.mp3" in a
                        // list under /lists/ becomes a uri in /lists/.
                        String uri = new URL(listUrl, line).toString();
                        // With no EXTINF title, the name is the last path segment of the resolved
                        // uri.
                        found.add(new AudioItem(title != null ? title : uri.substring(uri.lastIndexOf('/') + 1),
                                entry.description, uri, AudioItem.TrackType.REMOTE));
                        // Cleared so that a title applies to one uri only.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return found;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder. The file holds the list and
     * the time it was saved.
     */
    public static class PlaylistStorage {
        public enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Volatile so that another thread can cancel or poll; open checks for CANCELLED only after
         * the whole file has been read.
         */
        public volatile StorageState state = StorageState.PENDING;

        /**
         * Set by the constructor for write, or by read from the opened file.
         */
        private Playlist playlist;
        /**
         * The parsed file from open; read builds the Playlist from it, so open must come first.
         */
        private JSONObject stored;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, one that can't be parsed fails. */
        public void open(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // The whole file is copied into memory before it is parsed.
            StreamUtils.copy(context.openFileInput(filename), text);
            if (isCancelled()) {
                return;
            }
            try {
                stored = new JSONObject(text.toString("UTF-8"));
                // A file without a timestamp fails the same way as text that isn't JSON.
                timestamp = stored.getLong("timestamp");
                state = StorageState.DONE;
            } catch (JSONException e) {
                state = StorageState.FAILED;
            }
        }

        /** The list that open read, or null when there is none. */
        public Playlist read(Context context) {
            // Null until open has parsed a file, which includes after a cancelled or failed open.
            if (stored == null) {
                return null;
            }
            try {
                playlist = fromJson(stored.getJSONObject("playlist"));
            } catch (JSONException e) {
                state = StorageState.FAILED;
                return null;
            }
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                // The file is written as a timestamp plus the playlist in UTF-8; MODE_PRIVATE
                // replaces any earlier file of that name rather than appending.
                StreamUtils.copy(new ByteArrayInputStream(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
                        .toString().getBytes(StandardCharsets.UTF_8)), context.openFileOutput(filename, Context.MODE_PRIVATE));
            } catch (JSONException e) {
                state = StorageState.FAILED;
                // Wrapped so that callers handle one exception type; the state is FAILED before
                // the throw.
                throw new IOException(e);
            }
            state = StorageState.DONE;
        }

        public boolean isFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean isPending() {
            return state == StorageState.PENDING;
        }

        public boolean isRunning() {
            return state == StorageState.RUNNING;
        }
    }
}
