/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle, repeat and seek
 * controls that drive a bound AudioService, while a bound AudioCacheService downloads single
 * tracks. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio555100_PlaylistManager, whose local broadcasts PlaylistManagerReceiver adopts.
 * AudioServiceReceiver turns player broadcasts into control updates, and CacheSyncTask squares
 * cache entries with the files on disk and with the playing track. onStart binds both services and
 * registers the receivers, and onStop undoes this and saves the playlist. Shuffle and repeat modes
 * live in shared preferences, and each row's context menu sets sounds, shares, shows track info or
 * runs cache actions.
 */
package com.callera.lagupophitsoff;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and receives the adapter's
 * row-click and row-context-menu callbacks. Most view fields are looked up lazily and may stay
 * null when a layout lacks the view, so every use is null-checked. The pending request fields
 * carry a ringtone-type action across the permission and settings screens.
 */
public class Audio555100 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate fills it from AppName.getResId, and both share paths use
     * it to name the app when no track text is available.
     */
    int appNameResId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingTrackIndex this holds the menu group (1, 2 or 3) and list position of a
     * ringtone-type action while a permission dialog, the system settings screen or a permission
     * request is open. -1 in either field means nothing is pending, and every outcome of those
     * dialogs resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private StreamType streamMode = StreamType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the shown
     * toast instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Both colors start equal. applyThemeColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces them with the toolbar theme's color or the swatch text color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * playerBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindingInProgress is set whenever bindService is called and is cleared only in onStop, so
     * onStart does not bind a second time while a connection is pending or already made.
     */
    private boolean playerBound = false;
    private boolean bindingInProgress = false;
    /**
     * Receives the AudioService binder; on connect it refreshes the controls, reconciles the
     * service's playlist with this screen's and performs any one-time autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The later null checks on audioService allow for the binder's reference yielding no
            // service.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            playerBound = true;
            // The controls are refreshed first because the checks below depend on the service's
            // current playlist.
            updatePlayerUi();
            // A service already paused on this playlist makes the current time blink, as a Paused
            // state broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases: a service with no playlist or an empty one gets ours without starting
            // playback; a service with the same playlist has its instance adopted here; a service
            // holding a different playlist is left alone.
            if (!(playlist == null || audioService == null)) {
                Playlist retrievedPlaylist = audioService.getPlaylist();
                if (retrievedPlaylist == null || retrievedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(retrievedPlaylist)) {
                    // Adopting the service's instance means the list and the player share one
                    // Playlist object, so the current index and player state the service keeps
                    // show up in the rows.
                    playlist = retrievedPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(retrievedPlaylist);
                    }
                }
                // An explicit track from the starting intent wins over the plain autoplay flag.
                // Both are cleared so autoplay happens once per creation. Like
                // refreshPlaylistAdapter, this path first checks that the service is stopped, or
                // paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from the saved preferences, because setShuffleMode and
            // setRepeatMode persist every change there.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            playerBound = false;
        }
    };
    /**
     * These switches all start true and nothing in this class changes them.
     * onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu read them to decide
     * which items exist and which act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationSoundMenuEnabled = true;
    private boolean alarmSoundMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The last text given to the title view, kept even when the view is missing. Several paths
     * compare it with the no_track string to decide whether to replace it, and onSaveInstanceState
     * stores it under StatusText.
     */
    private String statusText;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Flipped by each blinkTimer tick and decides whether that tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the main thread's looper; it is used to change
     * dialogs from callbacks of the track-info tasks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog each time that dialog
     * is shown.
     */
    private View trackInfoView;
    /**
     * The track-info fields hold the content of dialog 2. They survive recreation through
     * onSaveInstanceState and onCreate, so the dialog can be shown again with the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to pick a task, and it is saved under GettingTrackInfo so a recreated screen knows
     * a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write from another thread is seen by the UI thread. isNewFailedUrl
     * compares a live stream's uri with it, and an equal uri skips the stream query and shows an
     * empty result.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist comes from Audio555100_PlaylistManager rather than straight from
     * resources. It decides between loading and building in onCreate, whether onStop saves the
     * playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that was not started from a notification. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service
     * performs the autoplay and clears this flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Track position from the starting intent's AutoPlayTrack extra; -1 means none. When set, it
     * takes the place of the plain autoplay of track 0.
     */
    private int autoPlayTrackIndex = -1;
    protected LinearLayoutManager layoutManager;
    private boolean cacheBound;
    /**
     * Receives the AudioCacheService binder; on connect it sets up the cache files and starts a
     * CacheSyncTask to reconcile entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is named before mergeCache is given this screen's own cache file
            // name, and both calls come before the sync task reads any entry.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Audio555100_cache.dat");
            // The cache entries are then reconciled with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task is a non-static inner class but reads everything through this field, which
            // must be set before execute because doInBackground dereferences it at once.
            cacheSyncTask.activity = Audio555100.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * True while dialog 2 is open. OK and cancel clear it, onSaveInstanceState stores it, and when
     * it is restored as true onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Builds the share text "title (album, artist, year)", leaving out empty parts and the
     * parentheses when all three are empty, and appends the uri after a space when the item has a
     * link. Example: title "Song", no album, artist "A", year "1999", no link gives "Song (A,
     * 1999)". With no title the uri alone is used and the tags are ignored; a null item gives an
     * empty string. The result is always passed through the listening_to format string.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    track = track + " (";
                    if (hasAlbum) {
                        track = track + album;
                        if (hasArtist) {
                            track = track + ", " + artist;
                        }
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasArtist) {
                        track = track + artist;
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasYear) {
                        track = track + year;
                    }
                    track = track + ")";
                }
                // track is never empty here because the title was non-empty, so a space always
                // separates it from the uri.
                if (item.hasLink()) {
                    listeningTo = track;
                    if (listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + item.uri;
                } else {
                    listeningTo = track;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                listeningTo = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{listeningTo});
    }

    /**
     * Resumes a ringtone-type context-menu action once external storage may be written.
     * requestCode is the menu group (1 ringtone, 2 notification, 3 alarm) and trackIndex is the list
     * position. Both are stored first so that onRequestPermissionsResult or the rationale dialog
     * can finish the action later.
     */
    private void setAudioWithStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // On Android before 6.0 the permission is granted at install time, so this check passes
        // and the action runs at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user to
            // accept the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button keeps the pending values, because the
                        // permission result still needs them.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The menu group is reused as the permission request code, so
                                // onRequestPermissionsResult can map it back to the ringtone type.
                                ActivityCompat.requestPermissions(Audio555100.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending pair stays set here; onRequestPermissionsResult reads pendingTrackIndex
            // and then clears both.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Menu groups 1 to 3 map to the ringtone, notification and alarm types, the only values
        // getRingtoneTypeName accepts. Any other code starts nothing but still clears the pending
        // pair.

        switch (requestCode) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private AudioCacheContract cacheHandle;
    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeReload is one day
     * on a normal start or restart and 0 in onCreate when the info dialog is open or a fetch is
     * running. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeReload) {
        Intent i = new Intent("com.callera.lagupophitsoff.Audio555100.PlaylistManager.action.LOAD", null, this, Audio555100_PlaylistManager.class);
        i.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME", "Audio555100_playlist.json");
        i.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeReload);
        startService(i);
    }

    /**
     * The list's playlist; null until it is built from resources in onCreate or adopted from a
     * manager broadcast or from the service.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    /**
     * seekBar and trackTitleView are cleared in onStop and looked up again later; the other view
     * fields are looked up once on first use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Called with a resolved stream result to swap the progress dialog (id 3) for the info dialog
     * (id 2). The task and pending item are cleared at once so onSaveInstanceState stops saving a
     * finished fetch, and the dialog work is posted to the main thread. A null or empty
     * ResolvedTrack shows only the item's title; otherwise the stream's description follows the
     * title and the status and listener lines fill the stream section, for example 12 current and
     * 10 unique listeners passed to metadata_current_listeners.
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates a new one and runs onPrepareDialog from scratch.
                    removeDialog(3);
                    String trackDescription = "";
                    // ResolvedTrack.empty() is compared by identity, so only that exact instance
                    // counts as an empty result.
                    if (resolvedTrack == null || resolvedTrack == ResolvedTrack.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // The stream description is separated from the title by one blank line.
                        String lineSeparator = System.getProperty("line.separator");
                        if (resolvedTrack.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + resolvedTrack.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Any non-zero status is shown as online and 0 as offline.
                        sb.append(Audio555100.this.getString(resolvedTrack.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(Audio555100.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(resolvedTrack.currentListeners), Integer.valueOf(resolvedTrack.uniqueListeners)}));
                        sb.append(lineSeparator);
                        sb.append(Audio555100.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(resolvedTrack.peakListeners)}));
                        sb.append(lineSeparator);
                        sb.append(Audio555100.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(resolvedTrack.maxListeners)}));
                        sb.append(lineSeparator);
                        sb.append(Audio555100.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(resolvedTrack.bitrate)}));
                        trackDescription = sb.toString();
                    }
                    trackInfoShoutcast = trackDescription;
                    // Artist, album and year are blanked so onPrepareDialog hides their rows for a
                    // stream result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a restored dialog keeps its
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and takes the active color; SEQUENTIAL resets the icon and
     * takes the inactive color. The default branch covers any further modes with the inactive look
     * and returns early because it has already set the color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both our playlist and the service's copy. The service copy is shuffled
     * again only when isIdentical says it differs from ours, which avoids shuffling the same
     * list twice. The mode is stored by enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // Shuffling happens each time SHUFFLE is chosen, also when it was already on.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            // With no playlist of our own the service's copy is always reshuffled; otherwise only
            // when the two are not identical.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdentical(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so a getSavedShuffleMode right after sees the new
                // mode.
                editor.commit();
            }
        }
        // The options menu passes null to change the mode without a toast; the indicator button
        // passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active color. The default branch covers any further
     * modes with the inactive look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, our playlist, the indicator and the REPEAT_MODE preference are all updated, so
     * the next getSavedRepeatMode returns this mode. The indicator button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF through this method.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so each caller switches on the button
     * id; dismissing with back or outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String permMsg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(permMsg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running on this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPauseButton = true;
        }
        // The buttons are looked up lazily because this can run before onCreate has stored them,
        // for example from a receiver.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false with no bound cache service or an empty name; otherwise checks the service's
     * path for the name on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachedFilePath(filename)).exists();
    }

    /**
     * A null uri counts as not new, so such a stream goes straight to the empty result.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Shown when the app may not change system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult resumes the pending action from there;
     * Cancel or dismissing clears the pending pair.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callera.lagupophitsoff"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist no longer matches ours and is not the same as the
                // new one, the service keeps its playlist and nothing is handed over. When it
                // still matches ours, the index search is skipped.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item the
                    // service reports as current; otherwise the current item is looked up in the
                    // new playlist by item and then by uri, and -1 means not found.
                    int oldTrackIndex = servicePlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            oldTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOf(currentAudioItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    // An index that was not found or is out of range leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The new playlist takes the service's player state, so rows draw the right
                // playing or paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Each hand-over resets the service's start index to 0.
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looked up lazily and ignored when the layout has no total-time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reads the name stored under REPEAT_MODE, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name, and since it never
     * returns null, the playlist and service fallbacks below are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same scheme as getSavedRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default; valueOf
     * never returns null, so the fallbacks apply only without preferences.
     */
    private Playlist.PlaylistMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode playlistMode = null;
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode != null) {
            return playlistMode;
        }
        if (playlist != null) {
            return playlist.playlistMode;
        }
        if (audioService != null) {
            return audioService.getPlaylistMode();
        }
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * accentColor -1 means use the toolbar theme's color; any other value is used as given. The
     * inactive color is derived from the toolbar theme and the active color, and equals the active
     * color when the theme has no toolbar theme attribute. Buttons, title and times get the active
     * color and both indicators the inactive color, which updateShuffleIndicator and
     * updateRepeatIndicator later change per mode.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeAttrResid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrResid != 0) {
                accentColor = ThemeUtils.themeColor(ThemeUtils.resolveThemeRes(this, toolbarThemeAttrResid));
                this.activeColor = accentColor;
            }
        } else {
            this.activeColor = accentColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeAttrResid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrResid != 0) {
            this.inactiveColor = ThemeUtils.tintColor(ThemeUtils.resolveThemeRes(this, toolbarThemeAttrResid), this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(this.activeColor);
        }
    }

    /**
     * Found in onCreate and used without null checks elsewhere, so R.id.recycler must exist in the
     * layout.
     */
    protected RecyclerView recyclerView;
    /**
     * trackIndex is the list position carried by the context-menu item. The checks come in this order:
     * storage mounted, playlist present, valid index, not a live stream, and a phone for the
     * ringtone type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // A live stream is refused before the phone check, whatever the type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder and the type; it reports
                        // back with RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver is
                        // registered for.
                        setRingtoneIntent.putExtra("com.callera.lagupophitsoff.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.callera.lagupophitsoff.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.callera.lagupophitsoff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getRingtoneTypeName throws for any type other than the three it knows, so callers pass
        // only those.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks index as current, reads the item from the adapter, hands the playlist to the service
     * without autoplay and starts playback with the index in TRACK_INDEX. Without an item or a
     * service only the playlist's index changes. Clearing trackTitleView makes the next
     * updatePlayerUi look it up again and replace the title with the service's now-playing text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.callera.lagupophitsoff.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (playerBound) {
                updatePlayerUi();
                return;
            }
            // If no connection exists yet, the same intent is used to bind, and the connection
            // then updates the screen.
            bindingInProgress = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is recorded even when the title view is missing, so other paths still compare
     * against the latest text.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Hands the playlist manager a playlist description (path, automatic expansion, saved modes,
     * owner class) and asks it to expand it from the track resource arrays and save the result.
     * The local playlist shadows the field, which stays unchanged until PlaylistManagerReceiver
     * gets PLAYLIST_EXPANDED. The refresh spinner starts now or, before the menu exists, as soon
     * as it is created.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.callera.lagupophitsoff.Audio555100.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555100_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio555100/playlist_997930_591227_555100";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        // The manager reads the playlist to expand from this shared slot, so it must be set before
        // startService.
        Audio555100_PlaylistManager.setCurrentPlaylist(playlist);
        i.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555100_track_files);
        i.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555100_track_titles);
        i.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555100_track_descriptions);
        i.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555100_track_types);
        i.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME", "Audio555100_playlist.json");
        i.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
     * position savePlaybackState stored under listIndex. Autoplay follows the same rule as
     * onServiceConnected; both clear the flags, so only the first path to see both a playlist and
     * a service plays. Called from onCreate before any service is bound, this stops at the service
     * check and leaves autoplay to the connection.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555100));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is keyed by this activity's class, so the scroll position is per screen.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The file name is not specific to Audio555100. Per-activity values such as the list position
     * use getPreferences instead, which is keyed by this activity's class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.callera.lagupophitsoff.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), under listIndex;
     * with a playlist it also stores the player state name and the current index. Nothing is saved
     * before the layout manager exists. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                if (sharedPrefsEditor != null) {
                    sharedPrefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        sharedPrefsEditor.putString("playerState", playlist.playerState.name());
                        sharedPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    sharedPrefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen; it does not look at whether
     * the service is playing. Most control paths use it to decide between commanding the service
     * and only moving the list's selection.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no per-app write-settings permission, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * needRefreshAction decides whether the options menu keeps the refresh item. refreshMenuItem
     * is that item once the menu exists, and refreshPending remembers a start request made while
     * it did not.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean refreshPending;

    /**
     * Expanding the refresh item's action view shows the progress spinner; without a menu the
     * request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
            return;
        }
        this.refreshPending = true;
    }

    /**
     * Clears the pending request too, so a menu created later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Redraws the controls from the service. Without the seek bar nothing is done. When the
     * service is missing or on another playlist, everything is reset to 0:00 and no_track and the
     * list is redrawn. Otherwise the bar's maximum is the track duration; a position or duration
     * of -1 shows 0:00. While playing, progressUpdater is scheduled one second ahead.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (audioService.isActive()) {
                this.seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached, no text was set or the title
                // reads no_track, so an error or stopped text stays until something clears it.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String currentTimeString = "0:00";
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    currentTimeString = TimeFormatter.format(currentPosition);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTimeString);
                int totalMillisecs = audioService.getDuration();
                String totalTimeString = "0:00";
                if (totalMillisecs != -1) {
                    totalTimeString = TimeFormatter.format(totalMillisecs);
                }
                setTotalTimeText(totalTimeString);
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is installed on every refresh; it replaces the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only on this playlist; the time label
                    // follows the drag in both cases.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist into the manager's shared slot before asking it to save under
     * Audio555100_playlist.json, because the manager reads the playlist from that slot.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.callera.lagupophitsoff.Audio555100.PlaylistManager.action.SAVE", null, this, Audio555100_PlaylistManager.class);
        i.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME", "Audio555100_playlist.json");
        Audio555100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Null until onServiceConnected and again after onDestroy; most callers check it first.
     */
    private AudioService audioService;
    /**
     * Toggles the current time between VISIBLE and INVISIBLE. INVISIBLE keeps the layout
     * space, so the controls do not shift.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int i;
                TextView textView = currentTimeView;
                // The label shows on one tick and hides on the next, so a paused track's time
                // blinks.
                if (blinkVisible) {
                    i = View.VISIBLE;
                } else {
                    i = View.INVISIBLE;
                }
                textView.setVisibility(i);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the service's position and runs again one second later
     * only while the service is playing, so it stops by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int newPosition = audioService.getCurrentPosition();
                if (newPosition != -1) {
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Stopping the timer can leave the label hidden, so it is made visible again.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other tapped row is played at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every item uses the row position as its id, which onContextItemSelected reads back, and its
     * group id as the action. Nothing is added for an invalid position. The ringtone item appears
     * only on a device with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem selectedItem;
        if (playlist != null && playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The audio cache actions, groups 11 to 19, for a downloadable track.
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The string resource title is used for analytics, not the playlist's title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555100_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by showWriteSettingsDialog. With
     * the permission now granted, the pending action goes on to the storage step, which may still
     * ask for storage permission. A denial clears the pending pair; the base class still sees
     * every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    setAudioWithStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays the playlist's current index, or 0 without
     * a playlist. Pause and stop go to the service whichever playlist it holds. Previous and next
     * command the service only when it holds this playlist; otherwise they move the list's
     * selection and redraw the rows. Shuffle toggles and repeat cycles through setShuffleMode and
     * setRepeatMode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            int trackIndex;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    playIntent.putExtra("com.callera.lagupophitsoff.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is sent with every play request this screen makes, matching
                    // the bind in onStart.
                    playIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getSavedRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu, and -1 marks items this
     * screen did not add. Groups 1 to 3 check write-settings permission, then storage permission,
     * before setting a sound; group 4 shares the row's text; group 6 starts the info fetch through
     * dialog 3; groups 11 to 19 are the cache and player actions. Only the cases that break reach
     * the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // The write-settings step comes first; setAudioWithStoragePermission then
                        // covers storage permission before starting the ringtone service.
                        setAudioWithStoragePermission(1, position);
                        return true;
                    }
                    showWriteSettingsDialog(1, position);
                    return true;
                }
                return true;
            case 2:
                if (notificationSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithStoragePermission(2, position);
                        return true;
                    }
                    showWriteSettingsDialog(2, position);
                    return true;
                }
                return true;
            case 3:
                if (alarmSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithStoragePermission(3, position);
                        return true;
                    }
                    showWriteSettingsDialog(3, position);
                    return true;
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareAudioItem = playlist.getItem(position);
                        if (shareAudioItem != null) {
                            String listeningText = getListeningText(shareAudioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, new Object[]{AppName.get(this, appNameResId)});
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        // onPrepareDialog starts the fetch for pendingTrackInfoItem when dialog 3
                        // is shown, so the item must be set first.
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (!(audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())) {
                        // IdGenerator.next supplies a new request code for each PendingIntent,
                        // which keeps intents with different extras from being merged into one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.callera.lagupophitsoff.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.callera.lagupophitsoff.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The play intent carries the playlist id, the manager's action prefix,
                        // the title and a pending load intent, so the service can reload this
                        // playlist when the download finishes and autoplay starts.
                        playIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYLIST_MANAGER_PREFIX", Audio555100_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.callera.lagupophitsoff.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio555100_PlaylistManager.createLoadIntent(this, "Audio555100_playlist.json");
                        playIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent that starts the service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                break;
                            }
                            Intent startDownloadingIntent = new Intent("com.callera.lagupophitsoff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startDownloadingIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", audioItem.uri);
                            startDownloadingIntent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY", true);
                            startDownloadingIntent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(startDownloadingIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (!(audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.callera.lagupophitsoff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            // Group 15 plays like group 14, though onCreateItemContextMenu adds only 14.
            case 15:
                playTrack(position);
                break;
            case 16:
                // Pause and stop act only on the row that is the current track of the service's
                // playlist, when that is this playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // On the current track the player seeks to 0 and the stored progress is reset;
                    // on any other row only the stored progress is reset, which needs a bound
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.callera.lagupophitsoff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Runs in this order: inflate the controls stub, wire the buttons, set up the list, restore
     * saved fields, read the starting intent, then load or build the playlist. The volume stream,
     * banner, rotation and colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio555100_activity_title);
        // The controls stub is inflated before any button lookup. View.NO_ID as the inflated id
        // lets the inflated layout keep its own id.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            // A stub that yields no view is hidden.
            if (controlsViewStub.inflate() == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list has fixed size and a vertical LinearLayoutManager, kept in layoutManager for
        // saving and restoring the scroll position.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppName.getResId(this);
        }
        // These keys mirror onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            // A refresh spinner that was pending, the refresh item's presence and the expandable
            // flag are restored so the menu and onRestart behave as before recreation.
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();
        boolean fromNotification = false;
        if (startingIntent != null) {
            this.autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Recreation after a configuration change or a launch from a notification never autoplays.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is still loading or expanding, no new request is sent and its
        // broadcast is awaited. On a first creation the expandable flag is computed here, since
        // there is no saved value.
        if (Audio555100_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The expandable check looks only at the track type and file arrays.
                boolean expandable = Playlist.isExpandable(this, R.array.Audio555100_track_types, R.array.Audio555100_track_files);
                this.needRefreshAction = expandable;
                this.playlistExpandable = expandable;
            }
            if (Audio555100_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio555100_track_types, R.array.Audio555100_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeReload = 0;
                // While the track-info dialog is shown or being fetched, the load gets a maximum
                // age of 0 instead of one day.
                if (!(this.showingTrackInfo || gettingTrackInfo)) {
                    maxAgeReload = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeReload);
            } else {
                // A playlist that needs no expanding is built straight from the four resource
                // arrays with the saved modes, and the list is filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio555100/playlist_997930_591227_555100";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio555100_track_files, R.array.Audio555100_track_titles, R.array.Audio555100_track_descriptions, R.array.Audio555100_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playlistMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation time is stored in rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's color, since no toolbar swatch is known
        // yet.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; OK and cancel both clear showingTrackInfo. Dialog 3 is
     * the indeterminate progress dialog shown while info is fetched; cancelling it cancels the
     * task and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is always shown as an action with the share icon when sharing is on and
     * removed otherwise. The refresh item is kept only when the playlist can be expanded, and a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and the menu with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the task stops its result from showing a dialog on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text plus the current item's link while the service
     * is active; otherwise the playlist's current item, and finally the app name. Refresh saves
     * the scroll position before expanding. The repeat items act only with a playlist. The shuffle
     * items leave handled false, so the return value comes from the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.PlaylistMode playlistMode;
        switch (item.getItemId()) {
            case R.id.share:
                String listeningText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String currentlyPlayingText = this.audioService.getNowPlayingText();
                    if (currentlyPlayingText != null && currentlyPlayingText.length() > 0 && !currentlyPlayingText.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, new Object[]{currentlyPlayingText});
                    }
                    AudioItem currentAudioItem = this.audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.hasLink()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentAudioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(this.playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, new Object[]{AppName.get(this, this.appNameResId)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(playlistMode, null);
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(playlistMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // The goto_current_track item always shows no_current_track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The list position and player state are saved each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track-info fields, hiding each row whose text is empty. Showing
     * dialog 3 starts the fetch for pendingTrackInfoItem: live streams query stream data, assets
     * read tags from the packaged file and other items read tags over HTTP. Without a pending item
     * the progress dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem audioItem = this.pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose uri equals lastFailedUrl is not queried again and gets an
                        // empty result.
                        if (isNewFailedUrl(audioItem.uri)) {
                            this.pendingTrackInfoItem = audioItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio555100StreamInfoCallback(this, audioItem));
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, ResolvedTrack.empty());
                        return;
                    }
                    this.pendingTrackInfoItem = audioItem;
                    // The tags go to the info dialog; a file that can't be read shows its title
                    // and description, a server that can't be reached the failure message.
                    InfoCallback callback = new Audio555100TagsCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback, new Audio555100AssetTagsFailure(this, audioItem));
                        this.trackInfoTask = task;
                        try {
                            String audioFilename = audioItem.uri;
                            // A list still loading has no folder yet: the file isn't found.
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            if (!(audioFolder == null || "".equals(audioFolder))) {
                                // The playlist folder prefixes the asset path, so folder "f" and
                                // uri "a.mp3" give "f/a.mp3"; an empty or missing folder leaves
                                // the uri as it is.
                                audioFilename = audioFolder + "/" + audioFilename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFilename)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    HttpTrackInfoTask remoteTask = new HttpTrackInfoTask(callback, new Audio555100RemoteTagsFailure(this));
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // The removal is posted so it runs after the current show of dialog 3 has
                // finished.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            return;
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            // An empty or missing title shows track_has_no_title; the title row itself is never
            // hidden.
            TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleTextView.setText(R.string.track_has_no_title);
                } else {
                    titleTextView.setText(this.trackInfoTitle);
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setText(this.trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Scrolling is posted so it runs after layout, when the text has its height
                    // and the saved offset can be reached.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * The checked shuffle item follows the saved shuffle mode, and the checked repeat item the
     * saved repeat mode, OFF being the default choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleMenuItem = shuffleMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(menuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAudioWithStoragePermission. The position to act on is read
     * from pendingTrackIndex because the permission callback does not carry it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed. A manager status of EXPANDED starts a new
     * expansion; SAVED reloads with a one-day maximum age; any other status waits for broadcasts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistManagerStatus status = Audio555100_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingTrackInfoItem is stored only while a fetch runs, so onCreate sees null otherwise. The
     * scroll offset is read from the live info dialog only while it is shown; otherwise the last
     * stored offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The player bind uses the START action with player type 0 and is skipped while a connection
     * is made or pending. All three receivers use LocalBroadcastManager, so they get only
     * broadcasts sent inside this process. updatePlayerUi runs with whatever service reference is
     * left from earlier starts; the connection refreshes again when it arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The stream type preference is read again on each start, so a change made on another
        // screen is picked up.
        this.streamMode = PodcastPreferences.getStreamType(this);
        if (!this.playerBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent playIntent = new Intent("com.callera.lagupophitsoff.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYER_TYPE", 0);
            bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen shows; onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callera.lagupophitsoff.broadcast.STATE_CHANGED");
            filter.addAction("com.callera.lagupophitsoff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callera.lagupophitsoff.broadcast.POSITION_CHANGED");
            filter.addAction("com.callera.lagupophitsoff.broadcast.TRACK_CHANGED");
            filter.addAction("com.callera.lagupophitsoff.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callera.lagupophitsoff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callera.lagupophitsoff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callera.lagupophitsoff.Audio555100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callera.lagupophitsoff.Audio555100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callera.lagupophitsoff.Audio555100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callera.lagupophitsoff.Audio555100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callera.lagupophitsoff.Audio555100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. The sync task is
     * cancelled before the cache service is unbound, and the cached seek bar and title view are
     * dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio555100_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that is pending or whose service was lost is unbound too. The receivers are set
        // to null so that onStart registers them again.
        if (this.playerBound || this.bindingInProgress) {
            unbindService(this.playerConnection);
            this.playerBound = false;
            this.bindingInProgress = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The connection made on restart starts the blinking again.
        stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The toolbar swatch color last used for the controls' background.
     */
    private int toolbarColor;
    /**
     * A swatch of -1 leaves the controls' background unchanged. textColor goes to
     * applyThemeColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout for the screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's broadcasts. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the
     * playlist with the manager's result, force the saved repeat and shuffle modes onto it, sync
     * it with the service and redraw the list and indicators. PLAYLIST_NOT_LOADED starts an
     * expansion, and ERROR stops the spinner when expansion failed. PLAYLIST_SAVED needs no
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.callera.lagupophitsoff.Audio555100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true when the service has no playlist or has this same
                // playlist. It is false when no service is connected or the service holds a
                // different one, so the service is never switched away from another playlist.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                // The saved modes override whatever modes the loaded playlist carries, so the
                // preferences stay the one source of these modes.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode savedShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio555100_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist is saved again right after it is adopted.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // A player paused on this playlist makes the time label blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.callera.lagupophitsoff.Audio555100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.callera.lagupophitsoff.Audio555100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same rule as for a loaded playlist decides whether the service is given the
                // expanded one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode savedShuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio555100_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when the manager had no expanded playlist to give.
                stopRefreshAnimation();
            } else if (!"com.callera.lagupophitsoff.Audio555100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.callera.lagupophitsoff.Audio555100.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.callera.lagupophitsoff.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and squares each playlist entry's cache record with the disk and
     * the player. A downloaded flag whose file is gone, or whose storage is not mounted, is
     * cleared; a DOWNLOADED status without the flag becomes downloaded or NONE. Queued downloads
     * restart when the network is up. PLAYING or STREAMING records for anything but the service's
     * current item become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED from the
     * player. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio555100 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean wasUiUpdateNeeded = false;
            // Without a playlist or a bound cache service the task changes nothing and reports no
            // change.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            } else {
                // Storage and network are checked once for the whole pass, not per item.
                boolean storageReady = ConnectivityUtils.isMediaAvailable();
                boolean networkReady = ConnectivityUtils.isAvailable();
                if (activity.audioService != null) {
                    boolean serviceHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current-item match is made
                    // against an empty item.
                    AudioItem currentAudioItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistItemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < playlistItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.uri;
                            boolean thisIsCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.cacheService.hasEntry(audioItemUrl)) {
                                CacheItem cacheEntry = activity.cacheService.getItem(audioItemUrl);
                                if (cacheEntry.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cacheEntry.filename))) {
                                        activity.cacheService.setDownloaded(audioItemUrl, false);
                                        wasUiUpdateNeeded = true;
                                    }
                                } else if (cacheEntry.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheEntry.filename)) {
                                        activity.cacheService.setDownloaded(audioItemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    wasUiUpdateNeeded = true;
                                }
                                CacheItem.CacheStatus cacheEntryStatus = cacheEntry.status;
                                if (networkReady && cacheEntryStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheEntryStatus == CacheItem.CacheStatus.PLAYING || cacheEntryStatus == CacheItem.CacheStatus.STREAMING) && (!serviceHasPlaylist || !thisIsCurrentItem)) {
                                    activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheStatus.STOPPED);
                                    wasUiUpdateNeeded = true;
                                }
                            }
                            if (serviceHasPlaylist && thisIsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheStatus.PLAYING);
                                    }
                                    wasUiUpdateNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheStatus.PAUSED);
                                    wasUiUpdateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only downloaded flags and DOWNLOADED statuses are
                    // reconciled; queued and playing records are left alone.
                    int playlistItemCount = activity.playlist.size();
                    for (int i = 0; i < playlistItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.uri;
                            if (activity.cacheService.hasEntry(audioItemUrl)) {
                                CacheItem cacheEntry = activity.cacheService.getItem(audioItemUrl);
                                if (cacheEntry.downloaded) {
                                    if (storageReady && activity.cachedFileExists(cacheEntry.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(audioItemUrl, false);
                                } else {
                                    if (cacheEntry.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheEntry.filename)) {
                                        activity.cacheService.setDownloaded(audioItemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioItemUrl, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                wasUiUpdateNeeded = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(wasUiUpdateNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean wasUiUpdateNeeded = (Boolean) result;
            // The list is redrawn only for a pass that changed something and was not cancelled
            // meanwhile.
            if (!isCancelled() && wasUiUpdateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. STATE_CHANGED
     * updates the buttons, time, title and blinking, then redraws the rows so their marks follow
     * the state. POSITION_CHANGED moves the seek bar to SEEK_POSITION, 0 when missing.
     * NOW_PLAYING_TEXT_CHANGED sets the title line, and ERROR shows its message there;
     * TRACK_CHANGED needs no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playerState;
                if ("com.callera.lagupophitsoff.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.callera.lagupophitsoff.extra.STATE");
                    // AudioService.PlaybackState.valueOf throws if the STATE extra is missing or not a
                    // constant name.
                    playerState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playerState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            // The pause button shows during preparing, so the user can stop a slow
                            // start.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stopped player blanks the title unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // A full refresh picks up the new duration and restarts the one-second
                            // progress updates.
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                                break;
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.callera.lagupophitsoff.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.callera.lagupophitsoff.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                        return;
                    }
                    return;
                } else if ("com.callera.lagupophitsoff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.callera.lagupophitsoff.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the player is stopped and the title shows
                    // something other than no_track, the new text is blanked instead, matching
                    // what the Stopped state does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitleText(nowPlayingText);
                    return;
                } else if (!"com.callera.lagupophitsoff.broadcast.TRACK_CHANGED".equals(action) && "com.callera.lagupophitsoff.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.callera.lagupophitsoff.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.callera.lagupophitsoff.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callera.lagupophitsoff.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
