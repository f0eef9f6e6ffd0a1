/*
 * Runs a screen that lists the tracks of one playlist and gives them player controls: play, pause,
 * previous and next, a seek bar, shuffle and repeat toggles, and per-track context actions.
 * Playback runs in a bound AudioService and downloads in a bound AudioCacheService; the activity
 * sends them start intents or calls them directly, and it follows their state through local
 * broadcasts. The playlist is built from resource arrays, or it is loaded, expanded and saved by
 * Audio555085_PlaylistManager, which hands the list back through a static current-playlist slot
 * and a broadcast. Shuffle and repeat modes are kept in a named preferences file, while the list
 * position and current track go to the activity's own preferences. Setting a track as a ringtone,
 * notification or alarm sound first goes through a write-settings step and then a
 * storage-permission step, and the choice waits in pendingPermissionRequest and pendingTrackIndex
 * between them.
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

//
// Audio555085Activity
//
@SuppressWarnings({ "FieldCanBeLocal", "ConstantConditions" })
public class Audio555085 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateItemContextMenuListener
{
    // -1 until onCreate reads the app's label, which share text names.
    int appNameResId = -1;

    // Request code of the pending permission request
    private int pendingPermissionRequest = -1;

    // Index of the track waiting to be set as a ringtone
    private int pendingTrackIndex = -1;

    // The Stream mode for this station
    private StreamType streamMode = StreamType.STREAM;

    // Last text given to setTrackTitleText, even when the title view was missing. It is saved in
    // the instance state and shown again in onCreate, and refreshPlaybackUi and the receivers
    // compare it with the no_track string to decide whether to replace or blank the title.
    private String statusText;

    // Looked up lazily by setTrackTitleText. playTrack and onStop set it back to null, and a null
    // value makes refreshPlaybackUi take the title from the service again.
    private TextView titleView;
    // Looked up lazily by setCurrentTimeText; the blink runnable and stopBlinking skip their work
    // while it is still null.
    private TextView currentTimeView;
    // Looked up lazily on the first setTotalTimeText call.
    private TextView totalTimeView;
    // refreshPlaybackUi looks this up again on every call and onStop drops it, so progressUpdater
    // and the position broadcast skip their updates between onStop and the next refresh.
    private SeekBar seekBar;

    // Looked up lazily and kept; updatePlayPauseButtons shows either this button or pauseButton,
    // never both.
    private ImageButton playButton;
    // The counterpart of playButton, shown only while this activity's playlist is the one playing.
    private ImageButton pauseButton;

    // Created once by showToast and reused for each message, so a new mode toggle updates the text
    // of the same toast.
    private Toast toast = null;             // Reused to display status messages

    // Set only when onToolbarSwatchReady receives a color other than -1, and used as the
    // background of the music controls.
    private int toolbarColor;
    // Color for play, pause, prev, next, the title and time texts, and active shuffle/repeat
    // indicators. When applyThemeColors gets -1 and no toolbar_theme attribute resolves, the value
    // it already holds is kept.
    private int primaryColor = -536870913;
    // Recomputed on each applyThemeColors call: it equals primaryColor unless a toolbar theme
    // gives a tinted variant. The indicators use it for their inactive states.
    private int secondaryColor = -536870913;

    // Audio Service connection
    private AudioService audioService;
    // True from onServiceConnected until onServiceDisconnected or onStop; playTrack rebinds while
    // it is false.
    private boolean serviceBound = false;
    // Set before each bindService call and cleared only in onStop, not on connection. onStart
    // binds only when both flags are false, so a bind that has already connected is not repeated.
    private boolean bindingInProgress = false;

    // Audio Cache connection
    private AudioCacheContract serviceHandle;
    // Set when the cache service connects. Actions that need it either fall back to a start intent
    // sent to AudioCacheService, or skip themselves while it is null.
    private AudioCacheService audioCacheService;
    // Tracks the cache connection; onStop clears it after unbinding.
    private boolean cacheBound;

    // Obtained in onCreate, before onStart uses it to register the three receivers.
    private LocalBroadcastManager broadcastManager;

    // Started each time the cache service connects, and cancelled and cleared in onStop.
    private CacheSyncTask cacheSyncTask;

    // The current playlist and info for track that is generating a context menu request
    private Playlist playlist;

    // UI
    protected RecyclerView recyclerView;
    // Also supplies the first fully visible row that savePlaybackState stores as "listIndex" and
    // that refreshAdapter scrolls back to.
    protected LinearLayoutManager layoutManager;
    // Each flag is checked when the context or options menu is built, and checked again when the
    // matching item is picked.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Receivers for broadcasts from the services
    private AudioServiceReceiver audioReceiver;
    // Like audioReceiver and playlistReceiver, this is created and registered in onStart only
    // while null, and unregistered and nulled in onStop, so each start registers it once.
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Blinks the current time text while the player is paused
    private boolean blinkVisible = false;

    // Each tick flips the time view between visible and invisible. stopBlinking stops the ticks
    // and forces the view visible, so it isn't left hidden.
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // The view is looked up lazily, so ticks that come before the first time update do
            // nothing.
            if( currentTimeView != null )
            {
                // blinkVisible starts false, so the first tick hides the text and the second shows
                // it again, giving one on/off cycle every two ticks.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Show position in player controls
    private final Handler handler = new Handler();

    // Rotation of the default display when onCreate ran, or -1 if no display was returned.
    private int displayRotation = -1;

    // Track to auto-play once the service is connected
    private int autoPlayTrack = -1;
    // True only for a freshly created activity that wasn't launched with the fromNotification
    // extra. refreshAdapter or the service connection clears it after the first auto-play
    // decision.
    private boolean autoPlayPending;

    // Runs from seekBar.postDelayed and reposts itself every 1000 ms while the service reports
    // playing. When playback stops or pauses the chain ends, and refreshPlaybackUi starts it
    // again.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // onDestroy nulls audioService, so a tick still queued after that does nothing.
            if (audioService == null)
            {
                return;
            }

            if( seekBar != null )
            {
                // Set player position and slider progress
                int seekPosition = audioService.getCurrentPosition();

                // The service reports -1 when it has no position; the text then reads 0:00 instead
                // of a formatted time.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // If player is still playing, reschedule update
                if (audioService.isPlaying())
                {
                    // Posting on the seek bar ties the delay to that view; onStop drops the field,
                    // and the runnable checks it again on each tick.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Shared by every instance; isParentReachable asks it whether the parent screen can be reached
    // under the "material" key.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    static private boolean defaultEnabled = true;

    // Permission and settings request codes
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    // Request code for the system write-settings screen, distinct from 1 to 3 so onActivityResult
    // can tell it apart from the permission codes.
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    // The progress dialog is shown first and its onPrepareDialog starts the fetch; showTrackInfo
    // later removes it and shows DIALOG_TRACK_INFO.
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    @Override
    public void onItemClick( int position )
    {
        // A negative position, such as RecyclerView's -1 for no position, is ignored.
        if( position < 0 )
        {
            return;
        }

        // Play the selected track in the Playlist
        playTrack(position);

        // Log player event
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName()
    {
        // Builds the string audio_event from the activity type.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        // The track position is passed as the item id of each entry and the action as its group
        // id, which is how onContextItemSelected recovers both.
        if( playlist != null && playlist.isValidIndex(position) )
        {
            // Always get the clicked item, so we can compare it with the current track below
            AudioItem contextMenuItem = playlist.getItem(position);

            // Without an item only the generic header is set and no track info entry is added.
            if( contextMenuItem != null )
            {
                menu.setHeaderTitle(contextMenuItem.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }

            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add ringtone, notification sound, and alarm sound menu items
            if( ringtoneMenuEnabled && hasTelephony() )
            {
                menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if( notificationMenuEnabled )
            {
                menu.add(MENU_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if( alarmMenuEnabled )
            {
                menu.add(MENU_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add share menu item
            if( shareMenuEnabled )
            {
            	menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // Add the audio cache actions for a downloadable track
            if( contextMenuItem != null && contextMenuItem.isCacheable() && !contextMenuItem.type.isLiveStream() )
            {
                menu.add(MENU_ITEM_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_ITEM_CACHE_QUEUE, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_ITEM_CACHE_REMOVE, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_ITEM_PLAY, position, 0, R.string.audio_context_menu_play);
                menu.add(MENU_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(MENU_ITEM_REWIND_BEGINNING, position, 0, R.string.audio_context_menu_rewind);
                menu.add(MENU_ITEM_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio555085_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource and are passed to the
        // superclass's parent handling.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies colors to UI elements.
     *
     * @param color -1 if caller can't supply a toolbar color; otherwise the color for the controls.
     *              If the color is -1, look up the theme and use the toolbar_theme color for controls instead.
     */
    private void applyThemeColors(int color)
    {
        // A -1 argument means the caller has no color, so the theme's toolbar color is used; if
        // the theme attribute doesn't resolve, primaryColor keeps the value it already holds.
        if( color == -1 )       // Caller doesn't have a color, use theme color for controls instead
        {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if( attr != 0 )
            {
                // The attribute resolves to a theme resource, and that resource's color becomes
                // the new primary color.
                int themeColor = ThemeUtils.themeColor(ThemeUtils.resolveThemeRes(this, attr));
                primaryColor = themeColor;
            }
        }

        else    // Caller supplied a color
        {
            primaryColor = color;
        }

        // Use primary color for secondary color by default; this is overridden below if the toolbar theme exists
        secondaryColor = primaryColor;

        // Secondary color is selected using toolbar_theme, if it exists
        int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        // Tinting the primary color against the toolbar theme yields the secondary color used for
        // inactive indicators.
        if( toolbarThemeAttr != 0 )
        {
            secondaryColor = ThemeUtils.tintColor(ThemeUtils.resolveThemeRes(this, toolbarThemeAttr), primaryColor);
        }

        // Set primary color on play/pause/title and time text
        ImageView v = (ImageView)findViewById(R.id.play);

        if( v != null )
        {
            // SRC_IN keeps the icon's shape and replaces its pixels with the given color.
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);

        if( v != null )
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t;

        t = (TextView)findViewById(R.id.track_title);

        if( t != null )
        {
            t.setTextColor(primaryColor);
        }

        t = (TextView)findViewById(R.id.time_current);

        if( t != null )
        {
            t.setTextColor(primaryColor);
        }

        // Prev/next use the primary color; shuffle/repeat indicators use the secondary color
        v = (ImageView)findViewById(R.id.prev);

        if( v != null )
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.next);

        if( v != null )
        {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.indicator_shuffle);

        if( v != null )
        {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.indicator_repeat);

        if( v != null )
        {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView)findViewById(R.id.time_total);

        if( t != null )
        {
            t.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The superclass uses this to decide whether up-navigation to the parent screen is
        // offered.
        return Audio555085.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Coming back from the write-settings screen, the permission is read again with
        // canWriteSettings instead of from resultCode.
        if( requestCode == REQUEST_CODE_WRITE_SETTINGS )
        {
            if( canWriteSettings() )
            {
                // Both values must still be pending; a cancelled confirm dialog has already reset
                // them to -1.
                if( pendingPermissionRequest != -1 && pendingTrackIndex != -1 )
                {
                    // This continues the stored request into the storage-permission step with the
                    // same action and track.
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }

            else
            {
                // Without write access the stored request is dropped, so no ringtone is set.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

		// The superclass still sees every result, including the write-settings one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed()
    {
        // Delegates straight to the superclass.
        super.onBackPressed();
    }

    @Override
    public void onClick( View v )
    {
        if( v != null )
        {
            switch( v.getId() )
            {
                case R.id.play:
                {
                    // Does nothing until the playback service is bound.
                    if( audioService != null )
                    {
                        // Before starting the service, set the playlist to be played
                        audioService.setPlaylist(playlist);
                        // Every path that hands the service a playlist sets startIndex to 0 right
                        // after.
                        audioService.startIndex = 0;

                        // Start playing
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The service starts at the playlist's current index, or at 0 when there
                        // is no playlist.
                        serviceIntent.putExtra("com.callera.lagupophitsoff.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYER_TYPE", 0);

                        // Playback commands go to the service as start intents built from its own
                        // action strings and class.
                        startService(serviceIntent);

                        // Log play event
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        // Actually pause the player
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        // Only the action differs from the play path: no playlist is handed over
                        // and no extras are set.
                        startService(serviceIntent);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if( audioService != null )
                    {
                        // Actually stop the player
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }

                    break;
                }

                case R.id.prev:
                {
                    // When the service plays this list, the service moves to the previous track
                    // itself.
                    if( isPlayingCurrentPlaylist() )
                    {
                        // Tell service to change to the previous track
                        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }

                    else    // Our playlist isn't being played, so we just change the start track
                    {
                        if( playlist != null )
                        {
                            // Otherwise only the list's current index moves and the rows are
                            // redrawn, so a later play starts from the new track.
                            playlist.previous();

                            // recyclerView is set in onCreate and dereferenced without a null
                            // check here.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.next:
                {
                    if( isPlayingCurrentPlaylist() )
                    {
                        // Tell service to change to the next track
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }

                    else    // Our playlist isn't being played, so we just change the start track
                    {
                        if( playlist != null )
                        {
                            // MANUAL tells the playlist that the user asked for the next track.
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Toggle between sequential and random play; show toast as indicator
                    Playlist.PlaylistMode playlistMode = getShuffleMode();
                    String message;

                    // SEQUENTIAL switches to SHUFFLE, and every other value, SHUFFLE included,
                    // switches to SEQUENTIAL.
                    switch( playlistMode )
                    {
                        case SEQUENTIAL:
                        {
                            playlistMode = Playlist.PlaylistMode.SHUFFLE;
                            message = getString(R.string.audio_shuffle_is_on);
                            break;
                        }

                        default:
                        case SHUFFLE:
                        {
                            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                            message = getString(R.string.audio_shuffle_is_off);
                            break;
                        }
                    }

                    // setPlaylistMode applies the mode to both lists, saves it and shows the
                    // message.
                    setPlaylistMode(playlistMode, message);

                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Toggle between no repeat, repeat current item, and repeat all; show toast as indicator
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    String message;

                    // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; an unknown value
                    // returns without changing anything.
                    switch( repeatMode )
                    {
                        case OFF:
                        {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            break;
                        }

                        case ONE_TRACK:
                        {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            repeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            break;
                        }

                        default:
                        {
                            return;
                        }
                    }

                    // setRepeatMode updates the service and the list, saves the mode and shows the
                    // message.
                    setRepeatMode(repeatMode, message);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the index of the track in the playlist
        int index = item.getItemId();

        // Every entry added by onCreateItemContextMenu uses a position of 0 or more as its item
        // id.
        if( index != -1 )
        {
            // All options work off an audio item
            switch( item.getGroupId() )
            {
                case MENU_ITEM_RINGTONE:
                {
                        if( ringtoneMenuEnabled )
                        {
                            // When settings can already be written, the flow goes straight to the
                            // storage-permission check; otherwise the user is first asked for
                            // write-settings access.
                            if( canWriteSettings() )
                            {
                                // The request code stands for the ringtone type, and the index is
                                // stored until the permission result comes back.
                                requestRingtonePermission(REQUEST_CODE_SET_RINGTONE, index);
                            }

                            else
                            {
                                requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                            }

						    return true;
                        }

                    break;
                }

                case MENU_ITEM_NOTIFICATION:
                {
                        if( notificationMenuEnabled )
                        {
                            if( canWriteSettings() )
                            {
                                requestRingtonePermission(REQUEST_CODE_SET_NOTIFICATION, index);
                            }

                            else
                            {
                                requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, index);
                            }

						    return true;
                        }

                    break;
                }

                case MENU_ITEM_ALARM:
                {
                        if( alarmMenuEnabled )
                        {
                            if( canWriteSettings() )
                            {
                                requestRingtonePermission(REQUEST_CODE_SET_ALARM, index);
                            }

                            else
                            {
                                requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, index);
                            }

						    return true;
                        }

                    break;
                }

                case MENU_ITEM_SHARE:
                {
                    if( shareMenuEnabled )
                    {
                        AudioItem audioItem = null;
                        Intent shareIntent = null;

                        // Each failure shows a toast and leaves shareIntent null, so no chooser
                        // opens.
                        if( playlist != null )
                        {
                            audioItem = playlist.getItem(index);

                            if( audioItem != null )
                            {
                                // buildTrackText wraps the title, details and any link in the
                                // listening_to string.
                                String message = buildTrackText(audioItem);

                                if( message.length() == 0 )
                                {
                                    // The fallback names the app, using the label resource found
                                    // in onCreate.
                                    message = getString(R.string.listening_to, AppName.get(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }

                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if( shareIntent != null )
                        {
                            startActivity(shareIntent);
                            return true;
                        }
                    }

                    break;
                }

                case MENU_ITEM_TRACK_INFO:
                {
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if( audioItem != null )
                        {
                            // The item is parked in pendingAudioItem; onPrepareDialog for the
                            // progress dialog picks it up and starts the fetch.
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                    break;
                }

                case MENU_ITEM_CACHE_DOWNLOAD:
                {
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                        {
                            // Create a pending intent to play as soon as it's downloaded
                            int reqCode = IdGenerator.next();
                            PendingIntent pendingIntent = null;

                            // The autoplay intent is an intent to play the track that started the download
                            final Playlist playlist2 = playlist;
                            final String itemTitle = audioItem.title;

                            // The play intent names the clicked track by index and, when a
                            // playlist exists, by playlist id.
                            Intent autoPlayIntent = new Intent("com.callera.lagupophitsoff.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.callera.lagupophitsoff.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYER_TYPE", 0);

                            if( playlist2 != null )
                            {
                                // Set playlist ID so other PlayActivities know which list instantiated us
                                autoPlayIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYLIST_ID", playlist2.id);
                            }

                            // The intent also carries the playlist manager's action prefix and a
                            // pending intent that loads the saved playlist file.
                            autoPlayIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYLIST_MANAGER_PREFIX", Audio555085_PlaylistManager.getActionPrefix());

                            if( itemTitle != null && !itemTitle.isEmpty() )
                            {
                                autoPlayIntent.putExtra("com.callera.lagupophitsoff.extra.TITLE", itemTitle);
                            }

                            Intent playlistIntent = Audio555085_PlaylistManager.createLoadIntent(this, "Audio555085_playlist.json");

                            // Flags are 0 for both pending intents.
                            autoPlayIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            pendingIntent = PendingIntent.getService(this, reqCode, autoPlayIntent, 0);

                            if( pendingIntent != null )
                            {
                                if( audioCacheService != null )
                                {
                                    // With the cache service bound, the download is requested
                                    // directly and the pending intent is handed to it for the
                                    // autoplay.
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }

                                else    // The audio cache service isn't running for some reason, so send it an intent to download
                                {
                                    // Without a bound cache service, the same request goes as a
                                    // DOWNLOAD start intent with the uri, the autoplay flag and
                                    // the pending intent.
                                    Intent cacheIntent = new Intent("com.callera.lagupophitsoff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(cacheIntent);
                                }

                                // Log download event
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }

                    break;
                }

                case MENU_ITEM_CACHE_QUEUE:
                {
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                        {
                            if( audioCacheService != null )
                            {
                                // Queues the download with no autoplay intent.
                                audioCacheService.download(audioItem.uri);
							    return true;
                            }

                            else // The audio cache service isn't running for some reason, so send it an intent to download
                            {
                                Intent cacheIntent = new Intent("com.callera.lagupophitsoff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", audioItem.uri);
                                // The fallback intent marks autoplay false, matching the direct
                                // call above.
                                cacheIntent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY", false);
                                startService(cacheIntent);
							    return true;
                            }
                        }
                    }

                    break;
                }

                case MENU_ITEM_CACHE_REMOVE:
                {
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if( playlist != null && audioCacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if( audioItem != null )
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
						    return true;
                        }
                    }

                    break;
                }

                case MENU_ITEM_PLAY:
                // Both groups play the track at the picked index.
                case MENU_ITEM_PLAY_TEXT_SELECTED:
                {
                    playTrack(index);

                    // Log play event
                    getEventName();
                    getActivityTitleForAnalytics();
				    return true;
                }

                case MENU_ITEM_PAUSE:
                {
                    // Pause the audio if the service is playing this list
                    if( audioService != null && playlist != null )
                    {
                        // The command is sent only when the service is playing this list and the
                        // picked row is its current track.
                        if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
                        {
                            // startIndex is reset and autoplay turned off before the command is
                            // sent.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Actually pause the player
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }

                    break;
                }

                case MENU_ITEM_STOP:
                {
                    // Stop the audio if the service is playing this list
                    if( audioService != null && playlist != null )
                    {
                        if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Actually stop the player
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }

                    break;
                }

                case MENU_ITEM_REWIND_BEGINNING:
                {
                    // Rewind the audio if the service is playing this list, else just set the progress to zero
                    if( audioService != null && playlist != null )
                    {
                        // Set when either the player or the cache entry was rewound, so the list
                        // shows the new progress.
                        boolean setProgress = false;

                        // If the picked row is the track being played, the player seeks to 0 and
                        // the cached progress for that uri is reset too.
                        if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if( audioCacheService != null )
                            {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }

                            setProgress = true;
                        }

                        else if( audioCacheService != null )
                        {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            setProgress = true;
                        }

                        if( setProgress )
                        {
                            // Update adapter view to show new progress in list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                }

                case MENU_ITEM_DELETE:
                {
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if( audioItem != null )
                        {
                            if( audioCacheService != null )
                            {
                                // Deletes through the bound cache service, or otherwise sends a
                                // DELETE start intent with the uri.
                                audioCacheService.delete(audioItem.uri);
							    return true;
                            }

                            else
                            {
                                Intent cacheIntent = new Intent("com.callera.lagupophitsoff.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
						        return true;
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    // Unknown groups are passed to the superclass.
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        // An item id of -1 is also left to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Show the app title as the sub-title
        setToolbarTitle(R.string.Audio555085_activity_title);

        // Inflate music controls and get buttons
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);

        if( musicStub != null )
        {
            // The stub is replaced by the music_controls layout.
            musicStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id set in their own layout.
            musicStub.setInflatedId(View.NO_ID);

            View musicControls = musicStub.inflate();

            if (musicControls == null)
            {
                // If nothing was inflated the stub is hidden.
                musicStub.setVisibility(View.GONE);
            }
        }

        if( playButton == null )
        {
            // Buttons found here are kept in fields; prev, next, shuffle and repeat only get this
            // activity as their click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if( playButton != null )
            playButton.setOnClickListener(this);

        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if( pauseButton != null )
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if( button != null )
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if( button != null )
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( button != null )
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if( button != null )
            button.setOnClickListener(this);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must be present in the layout; it is dereferenced without a null check here
        // and in later methods.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app's label is the name share text falls back on
        if( appNameResId == -1 )
        {
            // The label fills the -1 placeholder, so share text can always name the app.
            appNameResId = AppName.getResId(this);
        }

        boolean showingInfo = false;

        if( savedInstanceState != null )
        {
            // The keys match those written by onSaveInstanceState.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was still running counts as showing info, which affects how the
            // playlist is loaded below.
            if( pendingAudioItem != null )
            {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if( statusText != null )
            {
                // The saved title is shown at once, before the service reconnects.
                setTrackTitleText(statusText);
            }

            // These three flags describe the refresh menu and the playlist's expansion state, so
            // they must survive recreation before the menu is built.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean newActivity = savedInstanceState == null;

        // Set the track to autoplay, do not auto-play if we were started from the notification
        Intent intent = getIntent();

        boolean fromNotification = false;
        if( intent != null )
        {
            // -1 means no specific track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch gives true; a recreation with saved state, or a launch from the
        // notification, gives false.
        autoPlayPending = newActivity && !fromNotification;

        // If playlist is loading/expanding, wait for it to complete, otherwise load it
        if( !Audio555085_PlaylistManager.isLoading(this) )
        {
            // An expandable list is loaded and expanded by the playlist manager rather than used
            // straight from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555085_track_types, R.array.Audio555085_track_files);

            if( playlistExpandable )
            {
                needRefreshAction = true;

                // Load the playlist; accept a saved copy up to a day old unless track info is being shown
                long maxAgeMillisecs = !showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // The saved copy may be up to DAY_IN_MILLIS (86,400,000 ms) old; while track info
                // is involved, 0 is passed instead.
                loadPlaylist(maxAgeMillisecs);
            }

            else
            {
                // Use the default Playlist, and refresh the adapter
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path is used by expandPlaylist, so both builders describe the same
                // list.
                builder.path = "Audio555085/playlist_997930_591227_555085";

                // The builder reads the track files, titles, descriptions and types from four
                // parallel resource arrays.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio555085_track_files,
                        R.array.Audio555085_track_titles,
                        R.array.Audio555085_track_descriptions,
                        R.array.Audio555085_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from preferences, so a rebuilt list keeps the user's
                // modes.
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();

                // refreshAdapter also restores the scroll position and may auto-play.
                refreshAdapter();
            }
        }

        // The playlist manager is still busy with this playlist
        else
        {
            // On a fresh create the flags are computed here; after recreation they were restored
            // from the bundle.
            if( savedInstanceState == null )
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio555085_track_types, R.array.Audio555085_track_files);
            }

            if( Audio555085_PlaylistManager.isExpanding(this) )
            {
                // The refresh spinner shows while the manager is expanding; if the menu doesn't
                // exist yet it is deferred.
                startRefreshAnimation();
            }
        }

        // Volume control for media is active all the time in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad if we're allowed to
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // AdManager decides whether a banner is placed into this layout.
        AdManager.loadBanner(this, adLayout);

        // The window service's default display supplies the rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set button etc. colors to the default theme color; they are changed again in onToolbarSwatchReady()
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // These are managed dialogs: showDialog creates each one once here, and onPrepareDialog
        // runs before every showing.
        switch( id )
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflate track info from resources
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked OK */
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                /* User cancelled the dialog */
                                showingTrackInfo = false;
                            }
                        })
                        // Create the alert
                        .create();
                return dialog;
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // An indeterminate spinner is shown while a track info task runs.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the asynchronous fetching if the user cancels the dialog
                        if (pendingTrackInfoTask != null)
                        {
                            // Cancelling the task and removing the dialog means the next
                            // showDialog builds a new one and starts a new fetch.
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return progress;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        // The default branch returns whatever the superclass builds for that id.
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if( shareActionEnabled )
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if( shareMenuItem != null )
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action is shown. While it is null,
        // startRefreshAnimation defers through progressWhenReady.
        if( needRefreshAction )
        {
            // Kept so startRefreshAnimation and stopRefreshAnimation can expand and collapse its
            // action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show progress indicator for refresh if we should be showing it
            if( progressWhenReady )
            {
                // A spinner requested before the menu existed is started now.
                startRefreshAnimation();
            }
        }

        else
        {
            // Without the refresh action the item is removed and the field cleared, so
            // startRefreshAnimation only records a pending request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load ad if we're allowed to
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Called by the superclass when a delayed ad load fires; it repeats the banner request
        // from onCreate.
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // A running track info fetch is cancelled so it no longer works for this instance.
        if (pendingTrackInfoTask != null)
        {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingAudioItem = null;
        // Clearing the service reference stops progressUpdater at its next tick.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item )
    {
        // Cases that set processed to false also pass the item to the superclass.
        boolean processed = true;

        switch( item.getItemId() )
        {
            case R.id.refresh:
            {
                // The list position and current track are saved before the list is replaced by an
                // expanded one.
                savePlaybackState();
                expandPlaylist();

                // Log refresh event
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.goto_current_track:
            {
                // This item only shows a toast.
                Toast.makeText(Audio555085.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop:
            {
                if( audioService != null )
                {
                    // Stop the audio service
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;
            }

            case R.id.share:
            {
                String playTextMessage = "";

                // While the service is active, the share text uses its now-playing text, unless
                // that is empty or the no_track string.
                if( audioService != null && audioService.isActive() )
                {
                    // Use the now-playing text if there is one
                    String currentTitle = audioService.getNowPlayingText();

                    if( currentTitle != null && currentTitle.length() > 0 && ! currentTitle.equals(getString(R.string.no_track)) )
                    {
                        playTextMessage = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if( currentItem != null )
                    {
                        if( currentItem.hasLink() )
                        {
                            if( playTextMessage.length() > 0 )
                            {
                                // A space separates the text from the link; with no text the
                                // message is only the uri, for example just the track's link.
                                playTextMessage += " ";
                            }

                            playTextMessage += currentItem.uri;
                        }
                    }
                }

                else if( playlist != null )
                {
                    // Without an active service, the playlist's current item, if any, is described
                    // with buildTrackText.
                    int trackIndex = playlist.getCurrentIndex();

                    if( trackIndex != -1 )
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        playTextMessage = buildTrackText(audioItem);
                    }
                }

                if( playTextMessage.length() == 0 )
                {
                    // If nothing was found, the message names the app.
                    playTextMessage = getString(R.string.listening_to, AppName.get(Audio555085.this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playTextMessage);
                startActivity(shareIntent);

                break;
            }

            // Inflated from XML menu entry; the superclass also gets to handle these
            case R.id.shuffle_mode_off:
            {
                // The shuffle submenu items change the mode silently and still reach the
                // superclass.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                processed = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Without a playlist the repeat items aren't handled here and go to the
                // superclass.
                if( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                else
                {
                    processed = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                else
                {
                    processed = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                else
                {
                    processed = false;
                }

                break;
            }

            default:
            {
                processed = false;
                break;
            }
        }

        // The superclass is consulted only for items not fully handled here.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The position is saved on every pause, so refreshAdapter can scroll back later.
        savePlaybackState();
        // Cleared on each pause and set again by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog(id, dialog);

        // Runs on every showing, so the dialog always reflects the current trackInfo fields.
        if( id == DIALOG_TRACK_INFO )
        {
            // The fields are filled only while showingTrackInfo is true and the view exists.
            if( showingTrackInfo && trackInfoView != null )
            {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if( tv != null )
                {
                    // An empty or null title shows the track_has_no_title string.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, separator line and text are shown together when its
                // value is non-empty, and all hidden with GONE otherwise; the album, year,
                // shoutcast and description sections below follow the same pattern.
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if( descriptionHeadingView != null )
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Ensure the saved-off scroll position is applied to scrollview
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if( scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; trackInfoScrollY is restored from instance state or reset
                            // to 0 by showTrackInfo.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if( id == DIALOG_TRACK_INFO_PROGRESS )
        {
            // The item was parked by the track info menu action or restored from saved state.
            final AudioItem audioItem = pendingAudioItem;

            if( audioItem != null )
            {
                // If it's a Live stream, fetch data from the server; otherwise read it from the asset or the URL
                if( audioItem.type.isLiveStream() )
                {
                    // Only fetch data if it is different from what we fetched last time
                    if( isNewFailedUrl(audioItem.uri) )
                    {
                        pendingAudioItem = audioItem;
                        // The callback object receives the stream info result for this item.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio555085StreamInfoCallback(this, audioItem));
                        pendingTrackInfoTask = streamInfoTask;
                        // The running task is stored so cancelling the dialog or onDestroy can
                        // cancel it.
                        streamInfoTask.execute(audioItem.uri);
                        return;
                    }

                    // A null URL, or one equal to lastFailedUrl, skips the fetch. The item is then
                    // shown with an empty ResolvedTrack.
                    showTrackInfo(audioItem, ResolvedTrack.empty());
                    return;
                }

                // Not live stream, get resource(s) asynchronously off UI thread
                pendingAudioItem = audioItem;

                // The tags go to the info dialog; a file that can't be read shows its title and
                // description, a server that can't be reached the failure message
                InfoCallback listener = new Audio555085TagsCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    // One object receives the tags and another receives an asset read failure for
                    // this item.
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener, new Audio555085AssetTagsFailure(this, audioItem));
                    pendingTrackInfoTask = assetTrackInfoTask;

                    try {
                        String filename = audioItem.uri;
                        // A list still loading has no folder yet: the file isn't found.
                        String folder = playlist != null ? playlist.folder : null;
                        String adjustedPath;

                        // The asset path is the playlist folder plus the item's uri; for example
                        // folder music and uri a.mp3 give music/a.mp3, and an empty or missing
                        // folder uses the uri alone.
                        if (folder != null && !"".equals(folder)) {
                            adjustedPath = folder + "/" + filename;
                        } else {
                            adjustedPath = filename;
                        }

                        // openFd can throw IOException, for example when the file doesn't exist
                        // under that path.
                        AssetFileDescriptor afd = this.getAssets().openFd(adjustedPath);
                        assetTrackInfoTask.execute(afd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // On failure nothing is pending any more, and the dialog removal and toast
                        // are posted to the handler instead of running inside onPrepareDialog.
                        pendingTrackInfoTask = null;
                        pendingAudioItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    // Remove the progress dialog
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                    // The message includes the item's uri.
                                    String unableToGetTrackInfoMessage = Audio555085.this.getString(R.string.unable_to_get_track_info, audioItem.uri);
                                    Toast.makeText(Audio555085.this, unableToGetTrackInfoMessage, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that aren't assets are fetched by an HTTP task with a failure handler for
                // remote errors.
                HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(listener, new Audio555085RemoteTagsFailure(this));
                pendingTrackInfoTask = httpTrackInfoTask;
                httpTrackInfoTask.execute(audioItem.uri);
            }

            else
            {
                // Remove the progress dialog
                if( this.handler != null )
                {
                    this.handler.post(new Runnable() {
                        public void run() {
                            // Remove the progress dialog
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the stored modes each time the menu is about to show.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);

        if (submenuItem != null) {
            SubMenu shuffleMenu = submenuItem.getSubMenu();

            if (shuffleMenu != null) {
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                int idToCheck = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem itemToCheck = shuffleMenu.findItem(idToCheck);

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                // OFF and any mode not listed check the repeat-off item.
                int menuItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem repeatModeItem = repeatSubMenu.findItem(menuItemId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code picks the sound type, and the track index comes from pendingTrackIndex.
        switch( requestCode )
        {
            case REQUEST_CODE_SET_RINGTONE:
            {
                    // A denied or empty result sets nothing.
                    if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    {
                        // pendingTrackIndex was stored by requestRingtonePermission; the ringtone
                        // type itself comes from the request code.
                        setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }

                break;
            }

            case REQUEST_CODE_SET_NOTIFICATION:
            {
                    if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    {
                        setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }

                break;
            }

            case REQUEST_CODE_SET_ALARM:
            {
                    if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    {
                        setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Re-expand or reload the playlist if needed
        if( playlistExpandable )
        {
            // Resume ads
            AdManager.resume();

            PlaylistManagerStatus status = Audio555085_PlaylistManager.readStatus(this);

            // EXPANDED sends the list back to the manager to be expanded again; SAVED loads the
            // saved file; any other status does nothing.
            if( status == PlaylistManagerStatus.EXPANDED )
            {
                expandPlaylist();
            }

            else if( status == PlaylistManagerStatus.SAVED )
            {
                // One day, as in onCreate
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag stays true from here until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item being fetched is saved so a recreated activity knows a fetch was in progress.
        if( pendingAudioItem != null )
        {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the last stored value is written.
        if( showingTrackInfo && trackInfoView != null )
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // These flags are restored in onCreate before the options menu is built.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Cache the stream type
        streamMode = PodcastPreferences.getStreamType(this);

        // Bind to the AudioService
        if( !serviceBound && !bindingInProgress )
        {
            // Set before bindService so a second onStart before onStop doesn't bind again.
            bindingInProgress = true;

            // Binding with the START action and BIND_AUTO_CREATE creates the service if it isn't
            // running.
            Intent serviceIntent = new Intent("com.callera.lagupophitsoff.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.callera.lagupophitsoff.extra.PLAYER_TYPE", 0);
            // onServiceConnected fills audioService, refreshes the UI and may auto-play.
            bindService(serviceIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the AudioCacheService; onStop unbinds it
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Create and register the AudioServiceReceiver responsible for handling audio broadcasts from the Service
        if( audioReceiver == null )
        {
            // The filter covers state, now-playing text, position, track change and error
            // broadcasts from the playback service.
            IntentFilter filter = new IntentFilter("com.callera.lagupophitsoff.broadcast.STATE_CHANGED");
            filter.addAction("com.callera.lagupophitsoff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callera.lagupophitsoff.broadcast.POSITION_CHANGED");
            filter.addAction("com.callera.lagupophitsoff.broadcast.TRACK_CHANGED");
            filter.addAction("com.callera.lagupophitsoff.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if( audioReceiver != null )
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Create and register the SetRingtoneReceiver for broadcasts from SetRingtoneService
        if( ringtoneReceiver == null )
        {
            // The filter covers the ringtone service's set and error broadcasts.
            IntentFilter filter = new IntentFilter("com.callera.lagupophitsoff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callera.lagupophitsoff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create and register the PlaylistManagerReceiver responsible for handling broadcasts from PlaylistManager
        if (playlistReceiver == null)
        {
            // The filter covers the playlist manager's loaded, not-loaded, saved, expanded and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.callera.lagupophitsoff.Audio555085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callera.lagupophitsoff.Audio555085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callera.lagupophitsoff.Audio555085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callera.lagupophitsoff.Audio555085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callera.lagupophitsoff.Audio555085.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refresh the player controls
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save latest playlist unless it's being saved or expanded already
        if( playlistExpandable && !Audio555085_PlaylistManager.isSavingOrExpanding(this) )
        {
            savePlaylist();
        }

        // Cancel any pending cache sync
        if( cacheSyncTask != null )
        {
            // A sync still running is cancelled; its loop checks isCancelled between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService, also while a bind is pending or its service was lost
        if( serviceBound || bindingInProgress )
        {
            // Unbinding covers a bind that hasn't connected yet as well as a connected one.
            unbindService(playbackServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Unbind from the AudioCacheService
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Unregister the AudioReceiver
        if( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the RingtoneReceiver
        if( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the PlaylistManagerReceiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The connection made on restart starts the blinking again
        stopBlinking();

        // Drop these views; they're looked up again when the activity is restarted
        titleView = null;
        // seekBar is cleared so queued progress updates skip the view until refreshPlaybackUi
        // looks it up again.
        seekBar = null;

        // Stop showing the progress bar if we were before
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int bodyTextColor )
    {
        // A swatch of -1 leaves the controls' background unchanged.
        if( swatchColor != -1 )
        {
            toolbarColor = swatchColor;

            // Use toolbar color if we got it
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if( linearLayout != null )
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Set text colors on body and items
        applyThemeColors(bodyTextColor);
    }

    // Doesn't call the superclass version, so nothing runs here when the user leaves the activity.
    @Override
    protected void onUserLeaveHint()
    {

    }


    // Registered in onStart for the ringtone service's set and error broadcasts.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( !"com.callera.lagupophitsoff.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                "com.callera.lagupophitsoff.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void refreshAdapter()
    {
        // Needed because the method can be reached from broadcasts.
        if( recyclerView == null )
        {
            return;
        }

        // The adapter is created once and later given new playlists, so the rows keep the same
        // click and context-menu listeners.
        if( recyclerView.getAdapter() == null )
        {
            // Create the adapter
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555085));
        }

        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if( adapter != null )
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to previously first-visible viewable item (if possible)
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if( prefs != null )
        {
            // The row saved by savePlaybackState, or 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if( layoutManager != null )
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play a requested track, or the first track, if the service allows it
        if( playlist != null && audioService != null )
        {
            if( autoPlayTrack >= 0 )     // A specific track was requested
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // A requested track plays only when the service is stopped, or paused on another
                // list; for example, when it is paused on this same list, the request is dropped
                // and the paused session kept.
                if( audioService.isStopped() || (audioService.isPaused() && !sameList) )
                {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed whether or not it played.
                autoPlayTrack = -1;
            }

            else
            {
                if( !autoPlayPending )
                {
                    // Returns early, leaving autoPlayPending false as it already is.
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if( audioService.isStopped() || (audioService.isPaused() && !sameList) )
                {
                    playTrack(0);
                }
            }

            // Only the first auto-play decision counts; later adapter refreshes don't start
            // playback.
            autoPlayPending = false;    // Only auto-play the first time
        }
    }

    // The modes live in a named preferences file, shared by name. The per-activity
    // getPreferences file holds the list position and current track.
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.callera.lagupophitsoff.AudioActivity", Context.MODE_PRIVATE);
    }

    // Get Repeat mode from Preferences
    private Playlist.RepeatMode getRepeatMode()
    {
        // valueOf throws IllegalArgumentException if the stored name isn't a RepeatMode constant;
        // a missing key gives OFF.
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null) {
            // This fallback is reached only when no preferences object is returned: the list's
            // mode, then the service's, then OFF.
            repeatMode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.PlaylistMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        // As for repeat: a missing key gives SEQUENTIAL, and a stored name that is not a constant
        // makes valueOf throw.
        Playlist.PlaylistMode playlistMode = prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;

        if (playlistMode == null) {
            playlistMode = playlist != null ? playlist.playlistMode :
                    audioService != null ? audioService.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message)
    {
        // The activity's list takes the new mode and is shuffled right away when the mode is
        // SHUFFLE.
        if( playlist != null )
        {
            playlist.playlistMode = playlistMode;

            if( playlistMode == Playlist.PlaylistMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }

        else
        {
            servicePlaylist = null;
        }

        // The service's list gets the same mode; a service list identical to ours was already
        // shuffled above.
        if( servicePlaylist != null )
        {
            servicePlaylist.playlistMode = playlistMode;

            // Don't shuffle the same list twice
            if( playlistMode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdentical(playlist) : true) )
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();

        if( prefs != null )
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if( prefsEditor != null )
            {
                // Stored under PLAYLIST_MODE; commit writes synchronously, so getShuffleMode reads
                // the new value at once.
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        // Menu callers pass null, so only the toggle button shows a toast.
        if( message != null && message.length() > 0 )
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if( audioService != null )
        {
            // The service gets the mode through a setter, while the activity's list field is
            // assigned directly.
            audioService.setRepeatMode(repeatMode);
        }

        if( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if( prefs != null )
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if( prefsEditor != null )
            {
                // Stored under REPEAT_MODE, which getRepeatMode and onPrepareOptionsMenu read
                // back.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if( message != null && message.length() > 0 )
        {
            showToast(message);
        }
    }

    private void savePlaybackState()
    {
        // Save list position and currently-playing track
        if( layoutManager != null )
        {
            // -1 means no row is fully visible, and 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == -1 )
            {
                listIndex = 0;
            }

            // These keys go to the activity's own preferences file, not the shared modes file.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if( prefsEditor != null )
                {
                    prefsEditor.putInt("listIndex", listIndex);

                    if( playlist != null )
                    {
                        // The current index is stored, but only refreshAdapter's "listIndex" read
                        // is shown in this class.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound and its playlist is the same list as this
        // activity's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int index)
    {
        if( playlist != null )
        {
            // The current index moves even when nothing can be played, so play and next/prev start
            // from it.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        // Playback needs an adapter row at that index and a bound service.
        if( (adapter != null ? adapter.getItem(index) : null) != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.callera.lagupophitsoff.extra.TRACK_INDEX", index);
            // The track index goes in the extra; the list was handed over just above.
            startService(serviceIntent);

            // Dropping the view makes the next refresh take the now-playing text from the service.
            titleView = null;

            // When the binding was lost, the service is bound again with the same play intent; the
            // connection callback refreshes the UI, so this call returns early.
            if( !serviceBound )
            {
                bindingInProgress = true;
                bindService(serviceIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private ServiceConnection playbackServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get AudioService instance
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh using info retrieved from the Service
            refreshPlaybackUi();

            // If we're paused, show the time blinking
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // Reconnecting to a paused session of this list starts the time blinking again.
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // If the service already has a playlist, adopt it if it's ours; otherwise give it ours
                Playlist oldPlaylist = audioService.getPlaylist();

                // When the service already has a non-empty list, the activity adopts it if it is
                // the same list; a different list is left playing as it is.
                if (oldPlaylist != null && oldPlaylist.size() != 0)
                {
                    if( playlist.isSameAs(oldPlaylist) )
                    {
                        // Adopting the service's object keeps the current index and state it
                        // already holds.
                        playlist = oldPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

                else
                {
                    // When the service has no list, or an empty one, it is given this activity's
                    // list without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playing if an auto-play is pending, as refreshAdapter does: only when the
                // service is stopped, or paused on another list, so a running session isn't
                // restarted
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }

                    // Each request is consumed once decided, so a later reconnect doesn't start
                    // the track again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                else if (autoPlayPending)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }

            // Determine which shuffle mode indicator to show based on Preferences
            updateShuffleIndicator(getShuffleMode());

            // Determine which repeat mode indicator to show based on Preferences
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the reference stays so onStop can still unbind and
            // playTrack knows to rebind.
            serviceBound = false;
        }
    };


    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int color;

            // SEQUENTIAL shows the shuffle icon in the secondary color, and SHUFFLE keeps the
            // current icon in the primary color.
            switch (playlistMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int color;

            // OFF shows the repeat icon in the secondary color; ONE_TRACK shows the repeat-one
            // icon and ALL_TRACKS the repeat icon, both in the primary color.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles OK and Cancel, telling them apart by the button id, while the
        // cancel listener handles back or outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Shows the pause button while our playlist is playing, the play button otherwise
    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing service shows pause only for this activity's list; playback of another list
        // still shows play.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if( playButton != null )
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if( pauseButton != null )
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isNewFailedUrl(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    private boolean canWriteSettings()
    {
        // Below Android 6.0 no runtime grant exists for writing settings, so true is returned.
        boolean writeSettings = true;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            writeSettings = Settings.System.canWrite(this);
        }

        return writeSettings;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Assume a phone unless the device reports no phone type
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation()
    {
        // With the menu item present, its action view is expanded as the spinner; otherwise
        // progressWhenReady asks onCreateOptionsMenu to do it later.
        if( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressWhenReady = false;
        }

        else
        {
            // Show it once the options menu has been created
            progressWhenReady = true;
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call, which restores the field after onStop cleared
        // it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if( seekBar != null )
        {
            // The controls are live only while the service plays this list.
            if( audioService != null && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled(true);

                if( audioService.isActive() )
                {
                    // The seek bar range is the track duration reported by the service.
                    seekBar.setMax(audioService.getDuration());

                    // Other text is kept, such as an error message; the title is refreshed only
                    // when the view was dropped, nothing was shown yet, or it reads no_track.
                    if( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String currentTime;

                    if( seekPosition != -1 )
                    {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Keep the progress updated while playing
                    if( audioService.isPlaying() )
                    {
                        // Starts the once-a-second progress chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh; a user drag seeks the player only
                // while this list is playing, and always updates the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if( fromUser && audioService != null )
                        {
                            if( isPlayingCurrentPlaylist() )
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Nothing from our playlist is playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if( adapter != null )
            {
                // Redrawing the rows clears any playing mark shown for this list.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlinking()
    {
        // Forcing the view visible after stopping the blinker keeps it from being left hidden.
        if( blinkTimer != null && currentTimeView != null )
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String text)
    {
        // Like the other text setters, the view is looked up on first use and the call does
        // nothing if it is missing.
        if( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if( totalTimeView != null )
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if( currentTimeView != null )
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text)
    {
        // Recorded before the view check, so the saved state keeps the text even without a view.
        statusText = text;

        if( titleView == null )
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if( titleView != null )
        {
            titleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // The EXPAND request goes to the playlist manager through the application context.
        Intent intent = new Intent("com.callera.lagupophitsoff.Audio555085.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555085_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio555085/playlist_997930_591227_555085";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // A fresh list with only path, modes and owner is placed in the manager's static slot
        // before the service starts.
        Audio555085_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource arrays and the file name tell the manager what to expand and where to
        // save.
        intent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555085_track_files);
        intent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555085_track_titles);
        intent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555085_track_descriptions);
        intent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555085_track_types);
        intent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME", "Audio555085_playlist.json");
        // The manager is asked to save after expanding, so the EXPANDED handler doesn't save
        // again.
        intent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshAnimation();
    }

    // Runs on a background thread and reconciles each playlist item's cache entry with the cache
    // files and the player. It reads the activity's fields directly, and onPostExecute redraws the
    // list if any entry changed.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio555085 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // The playlist is captured once for the null check, while the loops below read
            // activity.playlist again.
            Playlist currentPlaylist = activity.playlist;
            boolean refreshList = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Downloads count as present only while their storage is mounted. Without it,
                // every downloaded entry is marked not downloaded and a DOWNLOADED status is
                // reset to NONE, even when the file exists.
                boolean mediaAvailable = ConnectivityUtils.isMediaAvailable();
                // Queued downloads are re-queued only while the network is up.
                boolean connected = ConnectivityUtils.isAvailable();

                if (activity.audioService != null) {
                    // With the service bound, the track it is playing is found only when it plays
                    // this list; otherwise AudioItem.empty() stands in as the current item.
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    // Each pass checks isCancelled, so onStop's cancel ends the loop between
                    // items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // Make the cache entry match the cache file and the player state
                            if (activity.audioCacheService.hasEntry(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

                                // Mark downloads as complete/not downloaded if we have/don't have a cache file
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file is gone, or whose storage
                                    // isn't mounted, is marked not downloaded.
                                    if (!(mediaAvailable && activity.isCacheFileOnDisk(cacheItem.filename))) {
                                        activity.audioCacheService.setDownloaded(audioUrl, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mediaAvailable && activity.isCacheFileOnDisk(cacheItem.filename)) {
                                        activity.audioCacheService.setDownloaded(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.NONE);
                                    }

                                    refreshList = true;
                                }

                                // The status comes from the entry read before the fixes above, so
                                // a status just reset to NONE still reads as DOWNLOADED here.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // Re-queue queued downloads
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentList || !isCurrentTrack)) {
                                    // Not the track being played, so it can't be playing
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // If we're the current track, sync playing/paused status with cache
                            if (isCurrentList && isCurrentTrack) {
                                // The current track's entry gets STREAMING or PLAYING according to
                                // the service, or PAUSED; other states leave it as it is.
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(audioUrl, activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    refreshList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else    // No audio service, so only check the cache files
                {
                    // Without the playback service only the downloaded flags and statuses are
                    // checked against the files.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String audioUrl = item.uri;

                            if (activity.audioCacheService.hasEntry(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

                                if (cacheItem.downloaded) {
                                    if (mediaAvailable && activity.isCacheFileOnDisk(cacheItem.filename)) {
                                        // An entry already consistent with its file is skipped and
                                        // doesn't trigger a redraw.
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(audioUrl, false);
                                } else {
                                    // Entries not downloaded and not marked DOWNLOADED need no
                                    // change.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (mediaAvailable && activity.isCacheFileOnDisk(cacheItem.filename)) {
                                        activity.audioCacheService.setDownloaded(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                refreshList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(refreshList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, where the adapter can be notified.
            Boolean refreshList = (Boolean)(result);
            // A cancelled task or a missing list view leaves the rows as they are.
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            /* Nothing to do if cancelled */
        }
    }

    // Takes the entry's stored file name and resolves it in the cache folder. Returns false for a
    // null or empty name, or while the cache service isn't connected.
    private boolean isCacheFileOnDisk(String fileName)
    {
        boolean fileOnDisk = false;

        // See if the cache file exists on disk
        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            // The cache service maps the stored file name to a full path, and only that path's
            // existence is tested.
            String path = audioCacheService.getCachedFilePath(fileName);

            File f = new File(path);

            if (f.exists()) {
                fileOnDisk = true;
            }
        }

        return fileOnDisk;
    }

    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.callera.lagupophitsoff.Audio555085.PlaylistManager.action.SAVE", null, this, Audio555085_PlaylistManager.class);
        serviceIntent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME", "Audio555085_playlist.json");
        // The list is handed over through the manager's static slot before the SAVE intent is
        // sent.
        Audio555085_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // CacheServiceReceiver handles broadcasts from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // AudioServiceReceiver handles broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the playback service's broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The events only get processed if this playlist is the current playlist
            if( !isPlayingCurrentPlaylist() )
            {
                return;
            }

            if( "com.callera.lagupophitsoff.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateName = intent.getStringExtra("com.callera.lagupophitsoff.extra.STATE");

                // The state arrives as the enum constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch( state )
                {
                    case Preparing:
                    {
                        // Preparing shows the new now-playing text, the pause button and a zeroed
                        // position.
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if( seekBar != null )
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if( seekBar == null )
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if( seekBar != null )
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On Stopped the title is blanked unless it already reads no_track.
                        if( statusText != null && ! statusText.equals(getString(R.string.no_track)) )
                        {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        // Update player position
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // A paused player makes the current time blink.
                        if( blinkTimer != null )
                        {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Update the adapter view to reflect the currently-playing track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if( "com.callera.lagupophitsoff.broadcast.POSITION_CHANGED".equals(action) )
            {
                if( seekBar != null )
                {
                    // Set player position and slider progress
                    int seekPosition = intent.getIntExtra("com.callera.lagupophitsoff.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if( "com.callera.lagupophitsoff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String nowPlayingText = intent.getStringExtra("com.callera.lagupophitsoff.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while the player is stopped and a real title is
                // shown, the text is blanked instead.
                if( nowPlayingText == null || nowPlayingText.length() == 0 )
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) )
                {
                    // The player was stopped, so blank out the text
                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);
            }

            else if( "com.callera.lagupophitsoff.broadcast.TRACK_CHANGED".equals(action) )
            {
            }

            else if( "com.callera.lagupophitsoff.broadcast.ERROR".equals(action) )
            {
                String errorMessage = intent.getStringExtra("com.callera.lagupophitsoff.extra.ERROR_MESSAGE");

                // An error message replaces the track title.
                if( errorMessage != null )
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // PlaylistManagerReceiver handles broadcasts from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the playlist manager's broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callera.lagupophitsoff.Audio555085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list or holds the same list as the old one.
                final boolean currentList = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getShuffleMode();

                // The manager returns the loaded list through its static slot.
                Playlist loadedPlaylist = Audio555085_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Update the playlist and apply Shuffle and Repeat modes from Preferences
                    playlist = loadedPlaylist;
                    // Modes from preferences override the ones stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Synchronize player with loaded list, if it's different
                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    // Update the Shuffle and Repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends the list, with its current modes, back to the manager to be saved.
                    savePlaylist();

                    // If the service is playing this list, hand it the loaded list
                    if (currentList) {
                        // If the service was on this list or had none, it gets the loaded list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // If we're paused, show the time blinking
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.callera.lagupophitsoff.Audio555085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we fail to load the playlist, we need to expand it
                expandPlaylist();
            } else if ("com.callera.lagupophitsoff.Audio555085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the list isn't saved again here, because the
                // expand request asked the manager to save.
                final boolean currentList = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist expandedPlaylist = Audio555085_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    // Update the playlist and apply Shuffle and Repeat modes from Preferences
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Synchronize player with loaded list, if it's different
                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    // Update the Shuffle and Repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the service is playing this list, hand it the expanded list
                    if (currentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even if no list came back.
                stopRefreshAnimation();
            } else if ("com.callera.lagupophitsoff.Audio555085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callera.lagupophitsoff.Audio555085.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.callera.lagupophitsoff.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The status extra is an enum constant name; only ERROR_EXPANDING changes the
                    // UI, by stopping the spinner.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
        // an expansion.
        Intent intent = new Intent("com.callera.lagupophitsoff.Audio555085.PlaylistManager.action.LOAD", null, this, Audio555085_PlaylistManager.class);
        intent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME", "Audio555085_playlist.json");
        // The age limit is passed as a long in milliseconds.
        intent.putExtra("com.callera.lagupophitsoff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void stopRefreshAnimation()
    {
        if( refreshMenuItem != null )
        {
            // Collapsing the action view ends the spinner.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared so a menu built later doesn't start the spinner again.
        progressWhenReady = false;
    }

    private void syncPlaylistWithService(Playlist playlist2)
    {
        // The new list is synced with the service and handed over; if the service has no list it
        // receives this one unchanged.
        if (audioService != null && playlist2 != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                // At both call sites playlist2 is the playlist field, so matches and isSameAs
                // compare the service's list with the same list; a list that matches only gets the
                // state copy and the handover.
                if (!oldPlaylist.matches(playlist))
                {
                    // Only sync when the service's list is the same list as playlist2
                    if (!oldPlaylist.isSameAs(playlist2))
                    {
                        // A different list is left in the service and nothing is handed over.
                        return;
                    }

                    int currentTrack = oldPlaylist.getCurrentIndex();

                    // When the service list's index doesn't point at the service's current item,
                    // the index is looked up in the new list by item and then by uri. For example,
                    // if the old index 4 holds X but Y plays and the new list has Y at 2, then
                    // index 2 is used.
                    if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // Look the current item up in the new playlist, by item and then by URI
                            currentTrack = playlist2.indexOf(currentItem);

                            if (currentTrack == -1)
                            {
                                currentTrack = playlist2.indexOf(currentItem.uri);
                            }
                        }

                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's index as it was.
                    if (playlist2.isValidIndex(currentTrack))
                    {
                        // Sync on the track
                        playlist2.setCurrentIndex(currentTrack);
                    }
                }

                // Sync on the run state
                playlist2.playerState = audioService.getState();
            }

            // startIndex is reset after every handover.
            audioService.setPlaylist(playlist2);
            audioService.startIndex = 0;
        }
    }

    private void setAsRingtoneType(int itemIndex, int type)
    {
        AudioItem ringtoneAudioItem = null;

        // The ringtone path needs external storage mounted.
        if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
        {
            if( playlist != null )
            {
                // An index out of range gives null and the could-not-get-item toast.
                ringtoneAudioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if( ringtoneAudioItem != null )
                {
                    // Live streams can't be set as ringtones
                    if( ringtoneAudioItem.type.isLiveStream() )
                    {
                        // The message names the sound type, so getRingtoneTypeName must receive
                        // one of the three RingtoneManager types.
                        String string = this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));

                        Toast.makeText(this, string, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without telephony, don't set ringtones
                    if( this.hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.callera.lagupophitsoff.SetRingtoneService.AUDIO_ITEM", ringtoneAudioItem);
                    // The playlist folder is sent along with the item and type.
                    intent.putExtra("com.callera.lagupophitsoff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.callera.lagupophitsoff.SetRingtoneService.RINGTONE_TYPE", type);

                    // The result comes back as a broadcast to SetRingtoneReceiver.
                    this.startService(intent);
                }

                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // If external storage is missing/unmounted, say so and return without saving the file
        else
        {
            String string = this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

            Toast.makeText(this, string, Toast.LENGTH_LONG).show();
        }
    }

    private String buildTrackText(AudioItem item)
    {
        String text = "";

        if( item != null )
        {
            // An empty or null title falls through to the uri alone.
            if( item.title != null && item.title.length() > 0 )
            {
                // The album is what fills the first detail slot.
                String description = item.album;
                String artist = item.artist;
                String year = item.year;
                String title = item.title;

                boolean haveDescription = description != null && description.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;


                // Details follow the title in parentheses, separated by commas: title Song, album
                // Live, no artist and year 1999 give Song (Live, 1999).
                if( haveDescription || haveArtist || haveYear )
                {
                    // Show title followed by the available details in parentheses
                    String details = title + " (";

                    if( haveDescription )
                    {
                        details += description;

                        if( haveArtist )
                        {
                            details += ", " + artist;
                        }

                        if( haveYear )
                        {
                            details += ", " + year;
                        }
                    }

                    else if( haveArtist )
                    {
                        details += artist;

                        if( haveYear )
                        {
                            details += ", " + year;
                        }
                    }

                    else if( haveYear )
                    {
                        details += year;
                    }

                    title = details + ")";
                }

                // Add the link if the item has one
                if( item.hasLink() )
                {
                    // A link follows the text after a space.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }

                else
                {
                    text = title;
                }
            }

            else
            {
                String href = item.uri;
                boolean haveHref = href != null && href.length() > 0;

                if( haveHref )
                {
                    text = item.uri;
                }
            }
        }

        // Every result, empty or not, is wrapped in the listening_to string.
        String listeningTo = getString(R.string.listening_to, text);

        return listeningTo;
    }

    private void requestRingtonePermission(int actionRequestCode, final int itemIndex)
    {
        // The request is stored first, because the answer may arrive later in
        // onRequestPermissionsResult or through the rationale dialog.
        pendingPermissionRequest = actionRequestCode;
        pendingTrackIndex = itemIndex;

        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            // When Android asks for a rationale, a confirm dialog explains the need before the
            // request; otherwise the permission is requested at once.
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                // Explain why the permission is needed before asking for it
                String message = this.getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface dialog, int id )
                        {
                            switch( id )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Uses the stored request code, which the dialog's cancel
                                    // paths reset to -1.
                                    ActivityCompat.requestPermissions(Audio555085.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }

            else
            {
                // Request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionRequestCode);
            }
        }

        else
        {
            // Set the track as the desired ringtone
            switch( actionRequestCode )
            {
                case REQUEST_CODE_SET_RINGTONE:
                {
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_CODE_SET_NOTIFICATION:
                {
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_CODE_SET_ALARM:
                {
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int actionRequestCode, int itemIndex)
    {
        // The stored request is picked up by onActivityResult when the settings screen returns.
        pendingPermissionRequest = actionRequestCode;
        pendingTrackIndex = itemIndex;

        // Ask the user to allow modifying system settings
        String message = this.getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        switch( id )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Open the system settings screen for this app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri opens the settings page for this app's own package.
                                intent.setData(Uri.parse("package:com.callera.lagupophitsoff"));
                                // onActivityResult checks REQUEST_CODE_WRITE_SETTINGS on return.
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private String getRingtoneTypeName(int type)
    {
        String typeName = null;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = this.getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = this.getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeName = this.getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    // The running fetch; cancelled by the progress dialog's cancel or by onDestroy, and cleared by
    // showTrackInfo or a failed asset open.
    TrackInfoTask pendingTrackInfoTask;

    void showTrackInfo( final AudioItem audioItem, final ResolvedTrack trackInfo )
    {
        // Clears the pending fetch, then posts the dialog swap to the handler so it runs on the
        // main thread.
        pendingTrackInfoTask = null;
        pendingAudioItem = null;

        if( handler != null )
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Remove the progress dialog
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Without stream metadata, show only the item's title
                    if( trackInfo == null || trackInfo == ResolvedTrack.empty() )
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    else
                    {
                        final String EOL = System.getProperty("line.separator");
                        // A non-empty description goes under the title after two line separators,
                        // for example the title, a blank line, then Jazz.
                        trackInfoTitle = trackInfo.getDescription().length() > 0 ? audioItem.title + EOL + EOL + trackInfo.getDescription() : audioItem.title;

                        // A status of 0 is reported as offline; any other value as online.
                        String availableText = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        // Five lines: the status, current and unique listeners, peak, maximum,
                        // then bitrate.
                        trackInfoShoutcast = availableText + EOL +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + EOL +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + EOL +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + EOL +
                            getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog, since onPrepareDialog fills the fields only while it
                    // is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // Toast
    private void showToast( String toastMessage )
    {
        // Display message as a Toast
        if( toastMessage != null && toastMessage.length() > 0 )
        {
            // Empty or null messages show nothing.
            if( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if( toast != null )
            {
                // Set message and show toast
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    // Context menu group IDs
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;

    // Cache and playback group ids; each entry's item id carries the row position.
    private static final int MENU_ITEM_CACHE_DOWNLOAD = 11;
    private static final int MENU_ITEM_CACHE_QUEUE = 12;
    private static final int MENU_ITEM_CACHE_REMOVE = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PLAY_TEXT_SELECTED = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND_BEGINNING = 18;
    private static final int MENU_ITEM_DELETE = 19;

    // A Service Connection to the AudioCacheService
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Connecting sets the cache file, merges this activity's cache file into it, and then
        // starts the cache sync.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            // The merge runs before the sync, so the sync sees the merged entries.
            audioCacheService.mergeCache("Audio555085_cache.dat");

            // Reconcile the cache entries with the files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio555085.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnecting clears the bound flag.
            cacheBound = false;
            serviceHandle = null;
        }
    };

    // Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
    private View trackInfoView;
    // Scroll offset of the info dialog, saved with the state and applied by a posted scrollTo.
    int trackInfoScrollY;
    // These strings are filled by showTrackInfo, saved and restored with the instance state, and
    // shown by onPrepareDialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The item whose info is being fetched; saved as a parcelable, so a recreated activity knows a
    // fetch was under way.
    AudioItem pendingAudioItem;
    // Written by the fetch listeners and compared with the next live URL in
    // isNewFailedUrl.
    volatile String lastFailedUrl;

    // Whether the list must be expanded by the playlist manager; it decides the load, expand and
    // save paths in onCreate, onRestart and onStop.
    private boolean playlistExpandable;

    // True from onRetainCustomNonConfigurationInstance until the next onPause.
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;
    // Records a spinner request made before the menu existed; startRefreshAnimation and
    // stopRefreshAnimation clear it.
    private boolean progressWhenReady;
    // Whether the refresh item stays in the options menu; set for expandable lists and kept across
    // recreation.
    private boolean needRefreshAction;

    // True while the info dialog is open; it decides whether onPrepareDialog fills the fields and
    // whether the scroll offset is saved.
    boolean showingTrackInfo;

}
