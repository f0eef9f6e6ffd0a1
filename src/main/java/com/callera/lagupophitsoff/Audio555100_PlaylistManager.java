/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Callers start it with a LOAD, EXPAND, SAVE or CANCEL intent, and
 * onHandleIntent dispatches the first three one at a time. Each step records a
 * PlaylistManagerStatus in a volatile field and in private shared preferences, so the static
 * getStatus helpers can query progress without binding to the service. A loaded or expanded
 * playlist is kept in a static field shared by all instances and is handed to AudioService.
 * Cancellation arrives through onStartCommand on the main thread and sets flags that the worker
 * checks after loading or building.
 */
package com.callera.lagupophitsoff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio555100_PlaylistManager extends IntentService {

    /**
     * Every action string is built from getActionPrefix, and so is the preferences file name, so
     * changing the prefix changes all of them together.
     */
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in this app
     * process see them.
     */
    public static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILES_RES_ID =
            "com.callera.lagupophitsoff.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.callera.lagupophitsoff.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callera.lagupophitsoff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callera.lagupophitsoff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME";
    /**
     * Long extra for LOAD. When it is absent, onHandleIntent uses one day, and a value of 0 or
     * less accepts a playlist of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callera.lagupophitsoff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.callera.lagupophitsoff.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.callera.lagupophitsoff.PlaylistManager.extra.STATUS";
    /**
     * Read only when EXTRA_FILENAME is not the empty string, and the save then goes to that same
     * filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callera.lagupophitsoff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The action prefix without its trailing dot, so the file name ends in "PlaylistManager"
     * rather than "PlaylistManager.".
     */
    private static final String SHARED_PREFS =
            getActionPrefix().substring(0, getActionPrefix().length() - 1);
    private static final String SP_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and getCurrentPlaylist can reach it.
     * The shown code replaces it after a successful load or expansion, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * These hold the storage and builder now in use, so a CANCEL handled on the main thread can
     * reach the job running on the worker thread.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent. Once it is true, later LOAD and EXPAND requests handled by this
     * instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD intent whose maximum age is 0, which loadPlaylist treats as accepting a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audio555100_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Opens storage to read its timestamp, and reads the tracks only when the age is acceptable.
     * It returns null when the file is missing, fails, is cancelled or is stale, and sets the
     * matching status. For example, with timestamp 1000, now 5000 and maximum 3000, the age is
     * 4000, which is greater than 3000, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started, not from when the slower open finished.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // When storage reports cancelled, the status stays LOADING and null is returned,
                // and onHandleIntent then sees loader.isCancelled and reports CANCELLED_LOADING.
                if (loader.isFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                } else if (!loader.isCancelled()) {
                    // With a positive maximum, the age >= 0 test also rejects a timestamp that
                    // lies in the future.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell a first run from a broken file.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Audio555100_PlaylistManager() {
        super("Audio555100_PlaylistManager");
    }

    /**
     * Reads the persisted status, so the result reflects the last setStatus of any instance, even
     * one already stopped. It returns UNKNOWN when no status was ever written. Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper ctx) {
        PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPref =
                ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(SP_STATUS)) {
            String status = sharedPref.getString(SP_STATUS,
                    PlaylistManagerStatus.UNKNOWN.name());
            playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
        }
        return playlistManagerStatus;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * True while a LOAD or EXPAND request is in progress. Both statuses stay in place until the
     * request records its outcome.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean b = false;
        PlaylistManagerStatus status = getStatus(ctx);
        if (status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING)
            b = true;
        return b;
    }

    /**
     * True while a SAVE or EXPAND request is in progress. An expansion can end in a save, so both
     * count.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean b = false;
        PlaylistManagerStatus status = getStatus(ctx);
        if (status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING)
            b = true;
        return b;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.callera.lagupophitsoff.Audio555100.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The broadcaster has to exist before any intent is handled, because every path in
     * onHandleIntent sends a broadcast through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its storage state, so destroying the service does not mark a
        // pending write as cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Needs a non-null playlist and a non-empty filename. When either is missing, or write throws
     * IOException, it sets ERROR_SAVING and broadcasts ACTION_ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean fail = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Reassigning loader lets onStartCommand and onDestroy reach this write as well.
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                fail = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fail) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences sharedPref =
                getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(SP_STATUS, status.name());
                // commit writes to disk before it returns, so a getStatus call made after
                // setStatus returns sees the new value. The calling thread waits for the write.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failing status before they call
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so a CANCEL reaches a job
        // that is already running instead of waiting in the queue behind it. The intent is still
        // queued and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is missing. createLoadIntent
                // always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns. The expander test also catches a builder
                    // cancelled during an earlier EXPAND in this same instance.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On success it publishes the playlist as current and broadcasts LOADED with the
                // filename and the playlist id.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(ACTION_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                } else {
                    Intent intent1 = new Intent();
                    intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent1);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // A local copy, so the source stays the same for the whole expansion even if
                // currentPlaylist changes meanwhile.
                Playlist playlistSrc = currentPlaylist;
                if (playlistSrc != null) {
                    playlistId = playlistSrc.id;
                    // Each extra names a string-array resource. The four arrays are read below and
                    // passed to addTracks together.
                    int filesArrayId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsArrayId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean alsoSave = false;
                    if (!"".equals(filename)) {
                        alsoSave =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before building starts skips the resource reads
                    // completely.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSrc.id);
                        return;
                    } else if (playlistSrc != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the source id and name and copies its
                            // metadata, so the expanded playlist keeps the source identity plus
                            // the new tracks.
                            this.expander = new Playlist.PlaylistBuilder(
                                    playlistSrc.id, playlistSrc.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descs = res.getStringArray(descsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);
                                this.expander.description = playlistSrc.description;
                                this.expander.artwork = playlistSrc.artwork;
                                this.expander.category = playlistSrc.category;
                                this.expander.language = playlistSrc.language;
                                playlist = this.expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives while addTracks or build is running discards the
                    // result, even when build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is given the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                        // The save goes through savePlaylist, so SAVED or ERROR_SAVING replaces
                        // the EXPANDED status, and the SAVED or ERROR broadcast follows the
                        // EXPANDED broadcast.
                        if (alsoSave) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its checks pass. With no current
                // playlist it reports ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already taken care of in onStartCommand
            }
        }
    }
}
