/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps per-track
 * download state in step with a bound AudioCacheService. The list arrives asynchronously: LOAD and
 * EXPAND intents go to Audio555097_PlaylistManager, and its local broadcasts come back to
 * PlaylistManagerReceiver, which installs the list, syncs it into the service and rebinds the
 * adapter. Playback commands go to the service as startService intents, and its state broadcasts
 * reach AudioServiceReceiver, which redraws the seek bar, times, title, play/pause buttons and the
 * paused blink. onStart binds both services and registers the receivers; onStop saves, cancels,
 * unbinds and unregisters in the matching way, so the two must change together. Per-track
 * context-menu actions cover setting a ringtone behind two permission steps, sharing, a two-dialog
 * track-info fetch and cache downloads. Shuffle and repeat modes persist in shared preferences and
 * are read back whenever the UI needs them.
 */
package com.callera.lagupophitsoff;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Serves as the click listener for the control buttons and as the item-click and item-context-menu
 * listener of AudioListAdapter; refreshAdapter passes this activity to the adapter's constructor
 * for those roles.
 */
public class Audio555097 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateItemContextMenuListener {

	private static boolean defaultFlag = true;

	/**
	 * Returned by getActivityTypeForAnalytics; getAnalyticsEventName builds its event name from
	 * the same literal, lowercased.
	 */
	private static final String ANALYTICS_EVENT = "Audio";

    // Reachability
	private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

	// Class names of the possible parent activities
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * RINGTONE_REQUEST, NOTIFICATION_SOUND_REQUEST and ALARM_SOUND_REQUEST go to
	 * requestPermissions and come back in onRequestPermissionsResult, so all three must stay
	 * distinct. MENU_ITEM_TRACK_INFO is the context-menu group id of the track-info entry.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;
	private static final int MENU_ITEM_TRACK_INFO = 6;
	/**
	 * Request code for the system write-settings screen started in requestWriteSettingsPermission;
	 * onActivityResult matches it to resume a pending ringtone request. It must differ from the
	 * three permission request codes above.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Obtained in onCreate; all three receivers are registered through it in onStart and
	 * unregistered in onStop, so it must exist before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set in onCreate from Playlist.isExpandable or restored from the saved Bundle. When true, the
	 * list comes from the playlist manager service rather than being built inline, and onRestart
	 * and onStop contact that service again.
	 */
	private boolean playlistExpandable;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved and
	 * restored across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * True only on a fresh launch that did not come from a notification. It is consumed once, by
	 * refreshAdapter or onServiceConnected, whichever first sees both a playlist and a service.
	 */
	private boolean shouldAutoPlay;
	private boolean configurationRetained;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
	 * priority over shouldAutoPlay and is reset to -1 once handled.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing so
	 * onSaveInstanceState can store it. Several branches compare it with the no_track string to
	 * decide whether a title may be overwritten or blanked.
	 */
	private String statusText;

	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Together with pendingPermissionType, remembers which track and sound type a ringtone request
	 * is for while a permission dialog or the settings screen is open; -1 means nothing pending,
	 * and each outcome path resets both.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private StreamType playerMode = StreamType.STREAM;
	/**
	 * Path given to both playlist builders, in expandPlaylist and in onCreate.
	 */
	private static final String PLAYLIST_PATH = "Audio555097/playlist_997930_591227_555097";
	/**
	 * One task per cache-service connection; onStop cancels it so onPostExecute does not refresh
	 * the rows after the screen is gone.
	 */
	private CacheUpdateTask cacheUpdateTask;

	protected RecyclerView recyclerView;
	/**
	 * The activity's list. It can be swapped for the service's own instance in onServiceConnected,
	 * or for a freshly loaded one in PlaylistManagerReceiver, so code must not hold on to an older
	 * reference.
	 */
	private Playlist playlist;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	/**
	 * The view fields below are looked up lazily by their setters; onStop clears trackTitleView
	 * and seekBar so the next start looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	// Toolbar color
	private int toolbarColor;
	// The app's label, for share text
	int appNameResId = -1;
	private int pendingPermissionType = -1;
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyThemeColors from onCreate and onToolbarSwatchReady.
	 * activeColor tints the transport buttons and time texts; inactiveColor tints the shuffle and
	 * repeat indicators and their off states.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Variables for binding to AudioService
	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback. bindingInProgress is set before each
	 * bindService so onStart never binds twice; it stays set after connecting until onStop, which
	 * unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;


	/**
	 * On connect, reads the service from the LocalBinder's serviceRef, refreshes the controls and
	 * resumes the blink if this list is paused in the service. It then reconciles the two
	 * playlists and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlists are reconciled below, so when the service still holds
			// another list the controls show "no track" until a later update.
			updateControls();

			if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlink();
			}

			// Three cases: if the service has no list or an empty one, it receives this one; if it
			// holds the same list, this activity adopts the service's instance so both share one
			// current index and player state; otherwise the service keeps playing its own list
			// untouched.
			if ((playlist != null) && (audioService != null)) {
				Playlist localPlaylist = audioService.getPlaylist();
				if ((localPlaylist == null) || (localPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(localPlaylist)) {
					playlist = localPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter localTrackAdapter = (AudioListAdapter) recyclerView.getAdapter();
					if (localTrackAdapter != null) {
						localTrackAdapter.setPlaylist(localPlaylist);
					}
				}
				// A specific auto-play track wins over track 0. Both flags are cleared so that
				// neither fires again on a later reconnect. As in refreshAdapter, auto-play starts
				// only when the service is stopped, or paused on a different list.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
			// Comes last because getShuffleMode and getRepeatMode can fall back to the playlist or
			// the service, both of which may have changed above.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected first, then the entries from this screen's own
			// cache file are merged in, and only then does the update task read entries, so it
			// sees the merged set.
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeCache("Audio555097_cache.dat");
			// Bring the cache entries in line with the files and the player
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio555097.this;
			cacheUpdateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			serviceHolder = null;
		}
	};

	private AudioCacheContract serviceHolder;

	// Saved state keys
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * This key, KEY_CURRENT_TRACK and KEY_PLAYER_STATE are written to the activity's preferences
	 * by savePlaybackState, and refreshAdapter reads this one back to restore the scroll position;
	 * the keys below go into the instance-state Bundle.
	 */
	private static final String KEY_PLAYLIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_FAILED_URL = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Flipped on every blink tick. It starts false, so the first tick hides the elapsed time.
	 */
	private boolean blinkVisible = false;
	/**
	 * A Handler made with no arguments is bound to the looper of the thread that constructs the
	 * activity; the track-info code posts through it so the dialog changes happen on that thread.
	 */
	private final Handler handler = new Handler();

	// Track info
	private View trackInfoView;
	/**
	 * The track-info fields are filled by fillShoutcastInfo, drawn by onPrepareDialog for dialog
	 * 2, stored in onSaveInstanceState and restored in onCreate. trackInfoItem is non-null while a
	 * fetch behind dialog 3 is pending, and trackInfoTask is that fetch.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Volatile, so a value stored from any thread is visible when isNewFailedUrl reads it on the
	 * UI thread. It is also saved and restored with the instance state.
	 */
	volatile String lastFailedUrl;
	private int lastRotation = -1;
	/**
	 * Each menu flag gates one context-menu entry both when the menu is built and when the entry
	 * is handled; shareActionEnabled decides whether the toolbar share item is shown as an action
	 * or removed.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. stopBlinking
	 * stops the blinker and forces the view back to visible so it is never left hidden.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds share text as "title (album, artist, year)", leaving out empty parts, then appends
	 * the uri when the item has a link. With no title, the uri alone is used, and with neither the
	 * listening_to text gets an empty argument. A null item also gives the listening_to text with
	 * an empty argument.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album, artist = item.artist, year = item.year;
				boolean hasA = (album != null) && (album.length() > 0),
				hasR = (artist != null) && (artist.length() > 0),
				chk = (year != null) && (year.length() > 0);
				// Example: title "Song", album empty, artist "Band", year "1999" makes hasR and
				// chk true, so the album branch is skipped and the result is "Song (Band, 1999)".
				if (hasA || hasR || chk) {
					title = title + " (";
					if (hasA) {
						title = title + album;
						if (hasR) {
							title = title + ", " + artist;
						}
						if (chk) {
							title = title + ", " + year;
						}
					} else if (hasR) {
						title = title + artist;
						if (chk) {
							title = title + ", " + year;
						}
					} else if (chk) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.hasLink()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			} else {
				if ((item.uri == null) || (item.uri.length() <= 0)) {
					return getString(R.string.listening_to, "");
				}
				title = item.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Lowercases the event literal and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555097_activity_title);
	}

	/**
	 * Maps the three RingtoneManager types to their display labels for toasts. Any other type
	 * throws IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Records the request as pending, then checks storage permission. If it is missing and a
	 * rationale is due, a confirm dialog asks first; if it is missing with no rationale, the
	 * system request is made at once. Either way the answer arrives in onRequestPermissionsResult.
	 * Only when permission is already granted is the sound set here, after which the pending
	 * fields are cleared.
	 */
	private void saveWithPermission(int requestCode, final int trackIndex) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								// Uses the field rather than the parameter as the request code; it
								// still holds the same value, since the dialog's other outcomes
								// only reset it to -1.
								ActivityCompat.requestPermissions(Audio555097.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// A request code other than the three sound codes falls through to default and only clears
		// the pending fields.
		switch (requestCode) {
			case RINGTONE_REQUEST:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_REQUEST:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_REQUEST:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved list file, passing the file name and a maximum
	 * age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter makes PlaylistManagerReceiver expand the list instead.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.callera.lagupophitsoff.Audio555097.PlaylistManager.action.LOAD", null, Audio555097.this, Audio555097_PlaylistManager.class);
		intent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME", "Audio555097_playlist.json");
		intent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the row saved by savePlaybackState and runs pending auto-play. If the service is
	 * not bound yet, the auto-play flags are left as they are for onServiceConnected to handle.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555097));
		} else {
			AudioListAdapter localTrackAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (localTrackAdapter != null) {
				localTrackAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (localSharedPreferences != null) {
			int i = localSharedPreferences.getInt(KEY_PLAYLIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean bool = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on some other list;
				// when it is paused on this same list the flag is dropped without playing, leaving
				// that paused track alone.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (shouldAutoPlay) {
				boolean bool = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
					playTrack(0);
				}
			}
			// Cleared in every branch once both a playlist and a service exist, so auto-play is
			// attempted at most once per launch.
			shouldAutoPlay = false;
		}
	}

	/**
	 * Named preferences that hold REPEAT_MODE and PLAYLIST_MODE. Unlike getPreferences, used by
	 * savePlaybackState, the file name does not depend on the activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.callera.lagupophitsoff.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved mode, or OFF when none is stored. valueOf never returns null, so the
	 * fallback chain below (playlist, then service, then OFF) runs only when getPrefs returns
	 * null; a stored string that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode localRepeatMode = null;
		SharedPreferences localSharedPreferences = getPrefs();
		if (localSharedPreferences != null) {
			localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (localRepeatMode == null) {
			if (playlist != null) {
				localRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				localRepeatMode = audioService.getRepeatMode();
			} else {
				localRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return localRepeatMode;
	}

	/**
	 * Works like getRepeatMode: the saved PLAYLIST_MODE wins with SEQUENTIAL as its default, and
	 * the playlist and service fallbacks run only without preferences.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode localPlaybackOrder = null;
		SharedPreferences localSharedPreferences = getPrefs();
		if (localSharedPreferences != null) {
			localPlaybackOrder = Playlist.PlaylistMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (localPlaybackOrder == null) {
			if (playlist != null) {
				localPlaybackOrder = playlist.playlistMode;
			} else if (audioService != null) {
				localPlaybackOrder = audioService.getPlaylistMode();
			} else {
				localPlaybackOrder = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return localPlaybackOrder;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
	 * and current track of the list when there is one. It is written with commit so the values are
	 * on disk before the call returns; it runs from onPause and before a manual refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (localSharedPreferences != null) {
				SharedPreferences.Editor localEditor = localSharedPreferences.edit();
				if (localEditor != null) {
					localEditor.putInt(KEY_PLAYLIST_INDEX, firstPosition);
					if (playlist != null) {
						localEditor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						localEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					localEditor.commit();
				}
			}
		}
	}

	/**
	 * Moves the local list to the index, then gives up if the adapter has no row there, including
	 * when there is no adapter. Otherwise it hands the list to the service and sends a play intent
	 * carrying the index. recyclerView must already be set, as onCreate does.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter localTrackAdapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((localTrackAdapter != null ? localTrackAdapter.getItem(index) : null) == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The play action name and the target class both come from the bound service instance,
			// so this branch needs audioService to be non-null.
			Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            localIntent.putExtra("com.callera.lagupophitsoff.extra.TRACK_INDEX", index);
			startService(localIntent);
			// Clearing the cached view makes the next setTrackTitle look up R.id.track_title
			// again.
			trackTitleView = null;
			if (!serviceBound) {
                bindingInProgress = true;
				// Binds with the same play intent; updateControls is skipped here because
				// onServiceConnected calls it once the connection arrives.
				bindService(localIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * True only when both exist and the service's list isSameAs this one. Most control updates and
	 * every AudioServiceReceiver broadcast are gated on it, so a service busy with another
	 * screen's list leaves these controls idle.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * True for a non-null uri that differs from lastFailedUrl. A null uri never counts as new.
	 */
	private boolean isNewFailedUrl(String url) {
		// Used for live streams in onPrepareDialog: the stream is queried only when its uri
		// differs from the last one that failed.
		return (url != null) && (!url.equals(lastFailedUrl));
	}

	private boolean isCachedFileValid(String fileName) {
		// Needs the cache service bound, a non-empty name and an existing file at the cache
		// service's path for that name; any missing part makes the file count as invalid.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getCachedFilePath(fileName)).exists());
	}

	/**
	 * Gates the ringtone entry both when the context menu is built and in setTrackAsSound.
	 */
	private boolean hasTelephony() {
		TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (localTelephonyManager != null) {
			// When no TelephonyManager is returned, the device is treated as having telephony.
			return localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * If the menu already exists the refresh item's action view is expanded now; otherwise
	 * startProgressWhenReady defers it until onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	/**
	 * Also clears the deferred request, so a menu built later does not start an animation that has
	 * already been ended.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Fills the fields drawn by dialog 2. With usable info, a non-empty description is appended to
	 * the title after a blank line, and the status, listener counts, peak, maximum and bitrate go
	 * one per line into trackInfoShoutcast. Artist, album and year are always emptied, so
	 * onPrepareDialog hides those sections.
	 */
	private void fillShoutcastInfo(AudioItem item, ResolvedTrack info) {
		String shoutcastText;
		// ResolvedTrack.empty() is compared by reference, so only that same instance is handled
		// like null here.
		if ((info != null) && (info != ResolvedTrack.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: title "Morning Show" with description "Live talk" gives "Morning Show", two
			// line separators, then "Live talk"; an empty description leaves the title alone.
			trackInfoTitle = info.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getDescription() : item.title;
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called with a fetch result. It first clears the pending task and item so a later state save
	 * no longer records a fetch, then on the handler's thread closes progress dialog 3, fills the
	 * fields, resets the scroll and opens info dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack info) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio555097.this.removeDialog(3);
					Audio555097.this.fillShoutcastInfo(item, info);
					Audio555097.this.trackInfoScrollY = 0;
					Audio555097.this.showingTrackInfo = true;
					Audio555097.this.showDialog(2);
				}
			});
		}
	}

	/**
	 * Records statusText even when the view cannot be found, so the text survives to
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Forces the time view visible after stopping, because the blinker may have left it hidden
	 * mid-cycle.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Also looks the seek bar up if needed, so it works after onStop has cleared the field.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Reads both modes through the preference-backed getters rather than from the playlist.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * With isPlaying true, pause shows only while this playlist is the one in the service. With
	 * isPlaying false, play always shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = isPlaying;
		if (showPauseButton) {
			showPauseButton = isPlayingPlaylist();
		}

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

		// When both buttons are found, exactly one of them is visible after this method.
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
	 * The list travels through the manager's static setCurrentPlaylist rather than the intent, so
	 * it is set before startService; the intent carries only the file name, the same one used when
	 * loading.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.callera.lagupophitsoff.Audio555097.PlaylistManager.action.SAVE", null, Audio555097.this, Audio555097_PlaylistManager.class);
		intent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME", "Audio555097_playlist.json");
		Audio555097_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * One Toast is created lazily and reused, each call only changing its text; null or empty
	 * messages are ignored.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * SEQUENTIAL gets the plain icon and the inactive tint and SHUFFLE the active tint. The mode
	 * must not be null, since a switch on a null enum throws NullPointerException; getShuffleMode
	 * never returns null.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
		ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		int color;
		if (shuffleBtn != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, shuffling each at most once,
	 * redraws the indicator, saves the mode to preferences and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist curPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (curPlaylist != null) {
			curPlaylist.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				// When both references are the same object, isIdentical holds, so the list that
				// was just shuffled is not shuffled a second time. With no local playlist, the
				// service list is always shuffled.
				if (playlist != null ? !curPlaylist.isIdentical(playlist) : true) {
					curPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and the local list, then updates the indicator, preferences and
	 * toast. Unlike shuffle, the service receives the mode through its setter rather than through
	 * its playlist.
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
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so it must switch on which button was pressed;
	 * dismissing by back or outside touch reaches only the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the pending request, then on OK opens the system write-settings screen for this
	 * package. onActivityResult picks up the result under WRITE_SETTINGS_REQUEST and, if writing
	 * is now allowed, continues through saveWithPermission, which may still ask for storage
	 * permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					case Dialog.BUTTON_POSITIVE:
						Intent intent;
						intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.callera.lagupophitsoff"));
						Audio555097.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Checks in order: external storage mounted, a list present, a valid index, not a live stream,
	 * and telephony when the type is ringtone. Each failure shows a long toast; otherwise
	 * SetRingtoneService gets the item, the list folder and the sound type.
	 */
	private void setTrackAsSound(int position, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(soundType) }), Toast.LENGTH_LONG).show();
				}
				else if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.callera.lagupophitsoff.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.callera.lagupophitsoff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.callera.lagupophitsoff.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(soundType) }), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A value of -1 means "take the color from the toolbar theme"; if that theme attribute is 0,
	 * activeColor keeps its current value. inactiveColor starts equal to activeColor and is
	 * replaced by the theme's tint of it when a toolbar theme exists. Every control found in the
	 * layout is then tinted.
	 */
	private void applyThemeColors(int newThemeColor) {
		if (newThemeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarContext = ThemeUtils.resolveThemeRes(this, toolbarTheme);
				newThemeColor = ThemeUtils.themeColor(toolbarContext);
				activeColor = newThemeColor;
			}
		} else {
			activeColor = newThemeColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.resolveThemeRes(this, toolbarTheme);
			inactiveColor = ThemeUtils.tintColor(toolbarContext, activeColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Also sets the field the blinker toggles, so the blink can only affect the view after one of
	 * these setters or the blinker's own lookup has found it.
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint; ONE_TRACK and ALL_TRACKS use the
	 * active tint, with the repeat-one icon for ONE_TRACK. The mode must not be null for the same
	 * reason as in updateShuffleIndicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
		int color;
		if (repeatBtn != null) {
			switch (repeatMode) {
				case OFF:
					repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads the position from the service and reschedules itself every second through the seek bar
	 * while the service is playing; it stops rescheduling once playback stops, the service is gone
	 * or the seek bar is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Looks up the seek bar again on every call. When this list is not the service's, everything
	 * resets to "no track", the blink stops and the rows redraw. Otherwise the bar is enabled, its
	 * maximum, position and times come from the service, the title is replaced only when there is
	 * none yet or it shows no_track, and progress updates start if playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || (!isPlayingPlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
				if (localAdapter != null) {
					localAdapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isActive()) {
				seekBar.setMax(audioService.getDuration());
				if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int total = audioService.getDuration();
				if (total != -1) {
					setTotalTimeText(TimeFormatter.format(total));
				}
				else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
					// A drag seeks only while this list is playing in the service, but the time
					// text follows the thumb either way.
					if (fromUser && (audioService != null)) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(position);
						}
						setCurrentTimeText(TimeFormatter.format(position));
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

	// Hands the loaded playlist to the service, keeping the track it is currently on
	private void syncServicePlaylist(Playlist loaded) {
		// If the service's list matches this screen's list, no index search is done and only the
		// state is copied. If it matches neither this list nor the loaded one, the service is left
		// alone. Otherwise the loaded list is moved to the item the service is on.
		if ((audioService != null) && (loaded != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(loaded)) {
						return;
					}
					int currentPosition = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when the item there is the one the
					// service reports as current; otherwise the item is looked up in the loaded
					// list, first by item and then by uri. Example: the service plays an item at
					// position 4, and the reloaded list holds it at 6, so the loaded list's index
					// becomes 6.
					if ((currentPosition == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentPosition), audioService.getCurrentItem()))) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentPosition = loaded.indexOf(current);
							if (currentPosition == -1) {
								currentPosition = loaded.indexOf(current.uri);
							}
						} else {
							currentPosition = -1;
						}
					}
					if (loaded.isValidIndex(currentPosition)) {
						loaded.setCurrentIndex(currentPosition);
					}
				}
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Publishes an empty list carrying this screen's path, current modes and owner class, then
	 * sends EXPAND with the four track resource arrays and asks for a save afterwards. The refresh
	 * animation runs until a PLAYLIST_EXPANDED or an expanding ERROR broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent localIntent = new Intent("com.callera.lagupophitsoff.Audio555097.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555097_PlaylistManager.class);
		Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
		localPlaylistBuilder.path = PLAYLIST_PATH;
		localPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		localPlaylistBuilder.playlistMode = getShuffleMode();
		localPlaylistBuilder.repeatMode = getRepeatMode();
		localPlaylistBuilder.ownerClassName = getClass().getName();
		Audio555097_PlaylistManager.setCurrentPlaylist(localPlaylistBuilder.build());
        localIntent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555097_track_files);
        localIntent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555097_track_titles);
        localIntent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555097_track_descriptions);
        localIntent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555097_track_types);
        localIntent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME", "Audio555097_playlist.json");
        localIntent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
		startRefreshAnimation();
	}

	/**
	 * doInBackground runs on a worker thread and reads the activity's fields directly. It corrects
	 * each cache entry's downloaded flag against the files on disk, starts queued downloads when
	 * connected, marks stale playing or streaming entries STOPPED and copies the service's state
	 * onto the current item. The result says whether any entry changed, and onPostExecute then
	 * redraws the rows.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, String, Boolean> {

		Audio555097 activity;

        @Override
		protected final Boolean doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				boolean mediaAvailable = ConnectivityUtils.isMediaAvailable();
				boolean connected = ConnectivityUtils.isAvailable();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Every later test pairs isCurrentItem with isCurrentPlaylist, so the item
					// used here only matters when this list is the one in the service.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each step, so onStop's cancel ends it between
					// items.
					for (int j = 0; (j < count) && (!isCancelled()); j++) {
						AudioItem localAudioItem = activity.playlist.getItem(j);
						if (localAudioItem != null) {
							String uri = localAudioItem.uri;
							boolean isCurrentItem = localAudioItem.isSameAs(currentItem);
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem localCacheItem = activity.cacheService.getItem(uri);
								// Example: an entry flagged downloaded whose file has disappeared,
								// or whose storage is unavailable, loses the flag. An entry with
								// DOWNLOADED status but no flag gains it if the file exists, and
								// otherwise falls back to NONE.
								if (localCacheItem.downloaded) {
									if (!(mediaAvailable && activity.isCachedFileValid(localCacheItem.filename))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (localCacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (mediaAvailable && activity.isCachedFileValid(localCacheItem.filename)) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus localCacheStatus = localCacheItem.status;
								// Queued items start downloading only with a connection, and only
								// when cacheable and not live streams.
								if (connected && (localCacheStatus == CacheItem.CacheStatus.QUEUED)) {
									if ((localAudioItem.isCacheable()) && (!localAudioItem.type.isLiveStream())) {
										activity.cacheService.download(localAudioItem.uri);
									}
								}
								else if (((localCacheStatus == CacheItem.CacheStatus.PLAYING) || (localCacheStatus == CacheItem.CacheStatus.STREAMING))
										&& ((!isCurrentPlaylist) || (!isCurrentItem))) {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The item the service is on gets STREAMING, PLAYING or PAUSED from
							// the service; in any other service state it is skipped and its entry
							// left unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheStatus newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								activity.cacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player only the downloaded flags are reconciled; playback
					// statuses are left as they are.
					int count = activity.playlist.size();
					for (int j = 0; (j < count) && (!isCancelled()); j++) {
						AudioItem localAudioItem = activity.playlist.getItem(j);
						if (localAudioItem != null) {
							String str = localAudioItem.uri;
							if (activity.cacheService.hasEntry(str)) {
								CacheItem localCacheItem = activity.cacheService.getItem(str);
								if (localCacheItem.downloaded) {
									if (mediaAvailable && activity.isCachedFileValid(localCacheItem.filename)) {
										continue;
									}
									activity.cacheService.setDownloaded(str, false);
								} else {
									if (localCacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (mediaAvailable && activity.isCachedFileValid(localCacheItem.filename)) {
										activity.cacheService.setDownloaded(str, true);
									} else {
										activity.cacheService.setStatus(str, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService localAudioCacheService = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when not cancelled, something changed and the list view exists.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
				RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
				if (localAdapter != null) {
					localAdapter.notifyDataSetChanged();
				}
			}
		}

	}


	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the current
	 * one, takes the saved modes and is synced into the service; a missing saved list triggers
	 * expansion; an expanding error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.callera.lagupophitsoff.Audio555097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service receives the new list only if
				// it had none or was on the list this screen showed until now.
				boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.PlaylistMode savedShuffle = getShuffleMode();
				Playlist loaded = Audio555097_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					// The saved repeat and shuffle modes override whatever the loaded list
					// carries.
					playlist = loaded;
					playlist.repeatMode = savedRepeat;
					playlist.playlistMode = savedShuffle;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateModeIndicators();

					// Saving after a load writes back the list with the modes and index just
					// applied.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update controls
					updateControls();

					// Adjust blinking state
					if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlink();
					}
				}
				return;
			}
			if ("com.callera.lagupophitsoff.Audio555097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist
				expandPlaylist();
				return;
			}
			// Handled like a load, but without saving here and without redrawing the controls, and
			// the refresh animation is stopped even when no list came back.
			if ("com.callera.lagupophitsoff.Audio555097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.PlaylistMode savedShuffle = getShuffleMode();
				Playlist loaded = Audio555097_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					// Apply settings
					playlist = loaded;
					playlist.repeatMode = savedRepeat;
					playlist.playlistMode = savedShuffle;
					syncServicePlaylist(playlist);

					// Refresh data
					refreshAdapter();
					updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if ("com.callera.lagupophitsoff.Audio555097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
				return;
			}
			if ("com.callera.lagupophitsoff.Audio555097.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.callera.lagupophitsoff.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistManagerStatus constant.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(value);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; onReceive takes no action
	 * on either.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * This BroadcastReceiver handles AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another list are ignored, so these controls only ever reflect this
			// screen's list.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.callera.lagupophitsoff.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.callera.lagupophitsoff.extra.STATE");

				// The STATE extra must be present and name a PlaybackState constant; valueOf
				// throws NullPointerException on null and IllegalArgumentException on an unknown
				// name.
				switch (AudioService.PlaybackState.valueOf(value)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// A title is blanked on stop, but the no_track text is left in place.
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so their per-track indicators follow
				// the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.callera.lagupophitsoff.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.callera.lagupophitsoff.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.callera.lagupophitsoff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.callera.lagupophitsoff.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// A non-empty text arriving while the service is stopped and a real title is
					// shown blanks the title instead of replacing it.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			if ("com.callera.lagupophitsoff.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
				return;
			}

			if ("com.callera.lagupophitsoff.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.callera.lagupophitsoff.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only lists that come from the manager need work here. An EXPANDED status starts a new
		// expansion; a SAVED status loads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.resume();
            PlaylistManagerStatus status = Audio555097_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
				return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Order matters: the controls stub is inflated before any button lookup, the recycler and
	 * layout manager exist before refreshAdapter, and saved state is restored before the playlist
	 * source is chosen because the load's maximum age depends on the track-info flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio555097_activity_title);

		ViewStub viewStub3 = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub3 != null) {
			viewStub3.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout, so later lookups such
			// as R.id.music_controls in onToolbarSwatchReady find it.
			viewStub3.setInflatedId(View.NO_ID);
			View inflatedTree = viewStub3.inflate();
			if (inflatedTree == null) {
				viewStub3.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; a missing view makes this line throw
		// NullPointerException.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppName.getResId(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastFailedUrl = savedInstanceState.getString(KEY_LAST_FAILED_URL);
			// A stored item means a fetch was pending when the state was saved; the restored
			// progress dialog 3 starts it again from onPrepareDialog.
			trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// Restore status text.
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore other stuff too.
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Recreations and notification taps do not restart playback; only fresh launches
		// auto-play.
		shouldAutoPlay = (savedInstanceState == null) && (!fromNotification);

		// When the manager is already loading, only the flags and the animation are set; the list
		// arrives later by broadcast. When it is idle, an expandable list is requested from the
		// manager and any other list is built from the resource arrays at once.
		if (!Audio555097_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio555097_track_types, R.array.Audio555097_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// one day, unless track info is being shown
				loadPlaylistWithMaxAge((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_PATH;
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio555097_track_files, R.array.Audio555097_track_titles, R.array.Audio555097_track_descriptions, R.array.Audio555097_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.playlistMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio555097_track_types, R.array.Audio555097_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio555097_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(Audio555097.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;

		// Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while info
		// is fetched; showTrackInfo and the IOException path close 3 and open 2.
		switch (id) {
		case 2:
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		case 3:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Canceling the progress dialog cancels the fetch and removes the dialog, so
					// the next showDialog(3) builds and prepares it afresh.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View detailsView;
		View divView;
		switch (id) {
		case 2:
			// Each section (artist, album, year, trackInfoShoutcast, description) with its heading
			// and divider is shown only when its text is non-empty; the title falls back to
			// track_has_no_title.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				detailsView = trackInfoView.findViewById(R.id.artist_heading);
				divView = trackInfoView.findViewById(R.id.artist_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (detailsView != null) {
                        detailsView.setVisibility(View.VISIBLE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoArtist);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailsView != null) {
                        detailsView.setVisibility(View.GONE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
				detailsView = trackInfoView.findViewById(R.id.album_heading);
				divView = trackInfoView.findViewById(R.id.album_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (detailsView != null) {
                        detailsView.setVisibility(View.VISIBLE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoAlbum);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailsView != null) {
                        detailsView.setVisibility(View.GONE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
				detailsView = trackInfoView.findViewById(R.id.year_heading);
				divView = trackInfoView.findViewById(R.id.year_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (detailsView != null) {
                        detailsView.setVisibility(View.VISIBLE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoYear);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailsView != null) {
                        detailsView.setVisibility(View.GONE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
				detailsView = trackInfoView.findViewById(R.id.shoutcast_heading);
				divView = trackInfoView.findViewById(R.id.shoutcast_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (detailsView != null) {
                        detailsView.setVisibility(View.VISIBLE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoShoutcast);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (detailsView != null) {
                        detailsView.setVisibility(View.GONE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
				detailsView = trackInfoView.findViewById(R.id.description_heading);
				divView = trackInfoView.findViewById(R.id.description_line);
				titleText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (detailsView != null) {
						detailsView.setVisibility(View.VISIBLE);
					}
					if (divView != null) {
						divView.setVisibility(View.VISIBLE);
					}
					if (titleText != null) {
						titleText.setText(trackInfoDescription);
						titleText.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted so the scroll runs after the text has been laid out;
							// scrolling at once could be clamped against the old content height.
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (detailsView != null) {
						detailsView.setVisibility(View.GONE);
					}
					if (divView != null) {
						divView.setVisibility(View.GONE);
					}
					if (titleText != null) {
						titleText.setVisibility(View.GONE);
					}
				}
			}
			return;
		case 3:
			// Captured in a final local so the error runnable below can use it.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Picks the fetch by kind: live streams query the stream, assets are read from the
				// app's files, and anything else is fetched over HTTP. Each task is stored in
				// trackInfoTask so cancel and onDestroy can stop it.
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastFailedUrl gets empty info instead of a new
					// request.
					if (isNewFailedUrl(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio555097StreamInfoCallback(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ResolvedTrack.empty());
					return;
				}
				trackInfoItem = item;
				// The tags go to the info dialog; a file that can't be read shows its title and
				// description, a server that can't be reached the failure message
				InfoCallback callback = new Audio555097TagsCallback(this, item);
				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback, new Audio555097AssetTagsFailure(this, item));
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						// A list still loading has no folder yet: the file isn't found.
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "song.mp3" give "music/song.mp3"; with
						// no folder the uri is used as it is.
						String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									fillShoutcastInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				HttpTrackInfoTask remoteTask = new HttpTrackInfoTask(callback, new Audio555097RemoteTagsFailure(this));
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// With no item to fetch, the progress dialog is removed at once.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry stays only for lists that can be refreshed; keeping refreshMenuItem
		// lets startRefreshAnimation reach it later, and a deferred animation starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// Always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(Audio555097.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saves the scroll and track state before the list is rebuilt by expansion.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String title = "";
			// While the service is active, the share text comes from its now-playing text plus the
			// current item's link; otherwise from the list's current item through describeTrack;
			// and when both are empty, from the app name.
			if ((audioService != null) && (audioService.isActive())) {
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
					title = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.hasLink())) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				title = describeTrack(playlist.getCurrentItem());
			}
			String text = title.length() == 0 ? getString(R.string.listening_to, AppName.get(Audio555097.this, appNameResId)) : title;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		// The shuffle entries leave handled false, so after the mode changes the item still goes
		// on to super.onOptionsItemSelected.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio555097.this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if (handled) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved modes each time the menu opens; a repeat
		// mode other than ALL_TRACKS or ONE_TRACK checks "off".
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu menu2 = shuffleMenuItem.getSubMenu();
			if (menu2 != null) {
				int id = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem itemFromSubMenu = menu2.findItem(id);
				if (itemFromSubMenu != null) {
					itemFromSubMenu.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu menu2 = repeatMenuItem.getSubMenu();
			if (menu2 != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem itemFromSubMenu = menu2.findItem(id);
				if (itemFromSubMenu != null) {
					itemFromSubMenu.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id is the track position; onCreateItemContextMenu adds every entry with the
		// position as its id.
		int id = menuItem.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		// Group ids match those added in onCreateItemContextMenu: 6 is track info, 1 to 4 are
		// ringtone, notification, alarm and share, and 11 to 19 are cache and playback actions.
		int groupId = menuItem.getGroupId();
		if (groupId == MENU_ITEM_TRACK_INFO) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					trackInfoItem = item;
					showDialog(3);
				}
			}
			return true;
		}

		outer:
		switch (groupId) {
		case 1: // Ringtone
			if (ringtoneMenuEnabled) {
				// Writing system settings is checked first; saveWithPermission then handles
				// storage permission, so a ringtone may take two consent steps.
				if (canWriteSettings()) {
					saveWithPermission(RINGTONE_REQUEST, id);
				} else {
					requestWriteSettingsPermission(RINGTONE_REQUEST, id);
				}
				return true;
			}
			break;
		case 2: // Notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
                    saveWithPermission(NOTIFICATION_SOUND_REQUEST, id);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, id);
				}
				return true;
			}
			break;
		case 3: // Alarm
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
                    saveWithPermission(ALARM_SOUND_REQUEST, id);
				} else {
					requestWriteSettingsPermission(ALARM_SOUND_REQUEST, id);
				}
				return true;
			}
			break;
		case 4: // Share
			if (shareMenuEnabled) {
				Intent intent1 = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(id);
					if (shareItem != null) {
	                    String message = describeTrack(shareItem);
						String text = message.length() == 0 ? getString(R.string.listening_to, AppName.get(this, appNameResId)) : message;
						intent1 = new Intent(Intent.ACTION_SEND);
						intent1.setType("text/plain");
						intent1.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent1 != null) {
					startActivity(intent1);
					return true;
				}
			}
			break;
		default:
			switch (groupId) {
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
						// A fresh request code keeps this PendingIntent from matching, and so
						// replacing, one made earlier for another track.
						final int requestCode = IdGenerator.next();
						final Playlist thePlaylist = playlist;
						final String itemTitle = item.title;

						// Build the intent that will play the file after it is cached.
						Intent playIntent = new Intent("com.callera.lagupophitsoff.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.callera.lagupophitsoff.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYER_TYPE", 0);
						if (thePlaylist != null) {
							playIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYLIST_ID", thePlaylist.id);
						}
						playIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYLIST_MANAGER_PREFIX", Audio555097_PlaylistManager.getActionPrefix());
						if ((itemTitle != null) && (!itemTitle.isEmpty())) {
							playIntent.putExtra("com.callera.lagupophitsoff.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio555097_PlaylistManager.createLoadIntent(this, "Audio555097_playlist.json");
						// The load intent gets its own fresh request code for the same reason.
						playIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// If we have a reference to AudioCacheService, use it.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, pendingIntent);
								// This break leaves only the inner switch, so the analytics calls
								// below run and true is returned.
								break;
							}
							Intent cacheIntent = new Intent("com.callera.lagupophitsoff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break outer;
			}
			case 12: { // Download
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
						if (cacheService != null) {
							cacheService.download(item.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.callera.lagupophitsoff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", item.uri);
						cacheIntent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break outer;
			}
			case 13: { // Cancel download
				if ((playlist != null) && (cacheService != null)) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break outer;
			}
			// Group 15 is never added by onCreateItemContextMenu but is handled like play.
			case 14:
			case 15:
				playTrack(id);
				break;
			case 16: // Pause
				// Pause and stop act only on the row that is the current track of the list the
				// service is playing; otherwise nothing is sent and the item still counts as
				// handled.
				if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio555097.this, audioService.getClass());
					startService(intent);
					return true;
				}
				break outer;
			case 17: // Stop
				if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio555097.this, audioService.getClass());
					startService(intent);
					return true;
				}
				break outer;
			case 18: // Back to the start of the track
				if ((audioService != null) && (playlist != null)) {
					boolean reset = false;
					// For the playing track, the player seeks to 0 and the cached progress is
					// reset; for any other track only the cached progress is reset, which needs
					// the cache service. The rows are redrawn when either happened.
					if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(id), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(id), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break outer;
			case 19: { // Remove from cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						if (cacheService != null) {
							cacheService.delete(item.uri);
							return true;
						}
						Intent cacheIntent = new Intent("com.callera.lagupophitsoff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", item.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break outer;
			}
			default:
				return super.onContextItemSelected(menuItem);
			}
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}

		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Every entry uses the position as its item id and the action as its group id, which
		// onContextItemSelected decodes; an invalid position yields an empty menu.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the flag and telephony; the notification, alarm and
			// share entries need only their flags.
			if (ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The audio cache actions, for a downloadable track; onContextItemSelected handles
			// groups 11 to 19.
			if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
				contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
				contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
				contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
				contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
				contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the scroll and track state saved in preferences are current
		// whenever the screen is left.
		savePlaybackState();
		configurationRetained = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start, so a preference change takes effect when the screen returns.
		playerMode = PodcastPreferences.getStreamType(this);

		// Binds the player at most once per start/stop cycle, with a START intent of player type
		// 0; the cache service is bound on every start and unbound on every stop.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;

			Intent startIntent = new Intent("com.callera.lagupophitsoff.audio.action.START", null, Audio555097.this, AudioService.class);
			startIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound while the screen shows; onStop unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so a receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callera.lagupophitsoff.broadcast.STATE_CHANGED");
			filter.addAction("com.callera.lagupophitsoff.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callera.lagupophitsoff.broadcast.POSITION_CHANGED");
			filter.addAction("com.callera.lagupophitsoff.broadcast.TRACK_CHANGED");
			filter.addAction("com.callera.lagupophitsoff.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callera.lagupophitsoff.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callera.lagupophitsoff.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callera.lagupophitsoff.Audio555097.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callera.lagupophitsoff.Audio555097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callera.lagupophitsoff.Audio555097.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callera.lagupophitsoff.Audio555097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callera.lagupophitsoff.Audio555097.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// The service connection is usually not there yet, so this first pass shows "no track"
		// until onServiceConnected updates the controls again.
		updateControls();
	}

	@Override 
	protected void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Audio555097_PlaylistManager.isSavingOrExpanding(this)) {
			// Save playlist on stop
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound || bindingInProgress) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		// Unconditional, matching the unconditional bind in onStart.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The connection made on restart starts the blinking again.
		stopBlinking();

		// Clearing the cached views forces fresh lookups after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Drops the service reference so callbacks after destruction find no service.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(KEY_LAST_FAILED_URL, lastFailedUrl);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// When the user returns from the settings screen and writing is now allowed, the pending
		// request resumes through saveWithPermission; otherwise it is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				// Try again
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					saveWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				// Canceled or no permissions
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			// Gives the service this list and plays its current index, or 0 without a list.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					localIntent.putExtra("com.callera.lagupophitsoff.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					localIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYER_TYPE", 0);
					startService(localIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent localIntent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(localIntent2);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// When this list is not the one in the service, prev and next only move the local
				// selection and redraw the rows; otherwise the service receives the action, and
				// isPlayingPlaylist has already ensured audioService is non-null.
				if (!isPlayingPlaylist()) {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
						if (localAdapter != null) {
							localAdapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				Intent localIntent3 = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(localIntent3);
				break;
			case R.id.next:
				if (!isPlayingPlaylist()) {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
						if (localAdapter != null) {
							localAdapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				Intent localIntent1 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(localIntent1);
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				return;
			case R.id.indicator_repeat:
				// Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF, with a toast naming the new mode.
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				default:
					return;
				}
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant sets the sound for the pending track; a denial does nothing. The pending fields
		// are cleared after every result, including codes passed to super.
		switch (requestCode) {
			case RINGTONE_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_SOUND_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_SOUND_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		// -1 means no swatch color; the title color is still applied, and -1 there again means
		// "use the toolbar theme".
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
			if (llayout != null) {
				llayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTitleColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
        return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause sets this flag back to false.
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again into the same layout used in onCreate.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_EVENT;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}
}
