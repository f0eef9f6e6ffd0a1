/*
 * Plays a playlist in a bound and started Service, driven by ACTION_* intents through
 * onStartCommand and by direct calls from bound screens. A PLAY request that names a list it
 * doesn't hold is parked in autoPlay, pendingPlaylistId and startIndex. It starts when setPlaylist
 * or a playlist manager's hook delivers that list. play() picks a source, then prepares a fresh
 * MediaPlayer asynchronously. onPrepared, onCompletion and onError then move state through
 * Preparing, Playing, Paused and Stopped. Every change of state is copied into the playlist,
 * drives the foreground notification and goes out as a local broadcast.
 */
package com.callera.lagupophitsoff;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer: asset tracks from the playlist's folder, a downloaded copy
 * from the audio cache where there is one, other tracks by their URL. Screens bind to it and
 * send it intents; it reports back with local broadcasts, and shows a notification while it
 * plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or onError.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.callera.lagupophitsoff.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Sent through LocalBroadcastManager, so only this app's receivers get them.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The audio cache index whose downloads the player uses. */
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The running service, for the playlist managers' hooks. */
    static volatile AudioService instance;

    /** Track index a PLAY request without one starts from. */
    public int startIndex;

    /**
     * Bound to the main looper, where the service's own callbacks also run, so the posted hook
     * touches autoPlay and pendingPlaylistId on the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    /** Pause was asked for while the track was loading: it stays paused once loaded. */
    private boolean pauseWhenPrepared;
    /** A PLAY request waits for the list named by pendingPlaylistId while this is set. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * Binds minus unbinds; while it is above zero, stop and onUnbind leave the service running.
     */
    private int boundClients;

    /** A playlist manager loaded a list; a PLAY request waiting for it starts now. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the check and the posted call use the same service even if
        // instance changes in between.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.offerPlaylist(loaded);
                }
            });
        }
    }

    /** A playlist manager expanded a list; a PLAY request waiting for it starts now. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void offerPlaylist(Playlist offered) {
        // Checks the match itself, so a loaded list that no request waits for never replaces the
        // list being played.
        if (autoPlay && offered.size() > 0 && offered.id != null && offered.id.equals(pendingPlaylistId)) {
            setPlaylist(offered);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set on creation so the static hooks can reach this service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O on; low importance keeps the playback notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer service has taken the slot.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        boundClients++;
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        boundClients++;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Kept at zero or above, in case unbinds outnumber binds.
        boundClients = Math.max(0, boundClients - 1);
        if (boundClients == 0 && state == PlaybackState.Stopped) {
            stopSelf();
        }
        // Returning true makes later binds arrive through onRebind, which keeps the count right.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() and next() move the list's current index and return false when they
            // can't, in which case nothing starts.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the current list. A request naming another list waits for it, and
     * asks its playlist manager to load it.
     */
    private void handlePlay(Intent intent) {
        // With no TRACK_INDEX, the last parked startIndex is used.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without a list id plays on the current list. For example, with list "a"
        // current, a request for list "b", index 3, parks "b" and 3, and play(3) runs once "b"
        // arrives with at least one track.
        if (listId != null && (playlist == null || !listId.equals(playlist.id))) {
            pendingPlaylistId = listId;
            startIndex = index;
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // Shows what is coming while the list is still loading.
                setNowPlayingText(title);
            }
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                try {
                    // The manager is expected to load the list and report it through
                    // onPlaylistLoaded.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // the manager can't be reached; the request waits for a screen's list
                }
            }
            return;
        }
        // With no list, or an empty one, play returns without doing anything.
        play(index);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a list; a PLAY request that waits for it starts. */
    public void setPlaylist(Playlist newPlaylist) {
        // Replaced even when nothing waits for it.
        playlist = newPlaylist;
        if (autoPlay && newPlaylist != null && newPlaylist.size() > 0 && newPlaylist.id != null
                && newPlaylist.id.equals(pendingPlaylistId)) {
            // Cleared before playing, so delivering the same list again doesn't restart the track.
            autoPlay = false;
            pendingPlaylistId = null;
            // A startIndex outside the list plays track 0.
            play(startIndex);
        }
    }

    /** False drops a PLAY request that waits for its list. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingPlaylistId = null;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: playing or paused. */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track comes over the network rather than from an asset or a downloaded file. */
    public boolean isStreaming() {
        // False while preparing, even for a URL source.
        return streaming && isActive();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        // Also -1 while preparing, before the player has a track to report.
        return player != null && isActive() ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return player != null && isActive() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (player != null && isActive()) {
            player.seekTo(millis);
            // Carries the position asked for, not one read back from the player.
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a list the mode is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** Plays a track of the list; a paused track asked for again resumes. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, index 7 in a list of 5 plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // Resumes only when the same track is asked for again; any other index, or a changed item
        // at that index, reloads from the start.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before the new one is made, so two tracks never sound at
        // once.
        playlist.setCurrentIndex(index);
        releasePlayer();
        // A pause meant for the previous track's loading must not pause this one.
        pauseWhenPrepared = false;
        currentItem = item;
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Sources are tried in this order: assets first, then a downloaded copy, then the URL
            // itself.
            String cachedPath = item.isCacheable() ? cachedPath(item.uri) : null;
            // Reset for every track; only the URL branch sets it.
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are folder/uri. For example, folder "pop" and uri "a.mp3" give
                // "pop/a.mp3", while a null or empty folder gives "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // prepareAsync returns at once; the outcome arrives through onPrepared or onError.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad path or a player refusing the source ends playback with an
            // error broadcast.
            fail();
        }
    }

    /** The downloaded copy of a track, or null. */
    private static String cachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // A record whose file has since vanished from disk falls back to streaming.
        if (cache != null && cache.isReady(uri)) {
            String path = cache.getPath(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Pausing while Paused or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Bound screens keep the service alive after a stop.
        if (boundClients == 0) {
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The track is left prepared but not started; a later PLAY of the same index resumes it
        // through play()'s Paused branch.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The next track starts as the list's modes say; at the end of the list playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The list's repeat and playlist modes decide whether there is a next track.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player doesn't also call onCompletion and
        // advance the list.
        return true;
    }

    /** The current track can't be played: playback stops, then the error is reported. */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // With no current track, the message names an empty title.
        String title = currentItem != null ? currentItem.title : "";
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_ERROR)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so isActive-guarded calls and later releases see that no player is left.
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist holds a copy of the state, kept in step here.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Playing brings the service to the foreground and rebuilds the notification, so it
            // shows the current title. Paused and Preparing leave the foreground but keep the
            // notification up, while Stopped removes it.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            stopForeground(false);
        }
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    /** Names the track playing; a tap opens the list's screen without restarting playback. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.name : null)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Tapping does nothing unless the list names the screen that owns it.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras
            // are replaced on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private static Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
