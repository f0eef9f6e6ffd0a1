/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Loading reads a stored playlist through
 * Playlist.PlaylistStorage, checks its age against a max age, hands it to AudioService and keeps
 * it in the static currentPlaylist. Expanding builds a fuller playlist from currentPlaylist's
 * metadata plus string-array resources named in the intent, and may then save it. Each status
 * change goes through setStatus, which also stores the status name in shared preferences so the
 * static helpers such as isLoading can read it from any ContextWrapper. Cancel intents are seen in
 * onStartCommand, which flags the service and marks the active loader or expander cancelled so the
 * worker thread finds them cancelled when it checks.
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

public class Audio555097_PlaylistManager extends IntentService {	
    // PlaylistManager Action Broadcast messages
    private static final String ACTION_PREFIX = "com.callera.lagupophitsoff.Audio555097.PlaylistManager.";	
	/**
	 * Private, so outside callers get a load request only through createLoadIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// PlaylistManager Extra broadcast constants
	public static final String EXTRA_FILENAME_KEY = "com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.callera.lagupophitsoff.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_KEY = "com.callera.lagupophitsoff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.callera.lagupophitsoff.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.callera.lagupophitsoff.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callera.lagupophitsoff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.callera.lagupophitsoff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.callera.lagupophitsoff.PlaylistManager.extra.STATUS";
	/**
	 * Saving after expanding happens only when this flag is true and the filename extra is not an
	 * empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callera.lagupophitsoff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// PlaylistManager Broadcast Actions
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Written by the worker thread and read by onDestroy, hence volatile; every write goes through
	 * setStatus so the shared-preferences copy stays in step.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	/**
	 * Static so a playlist survives between service instances; load and expand replace it, while
	 * expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy mark these objects cancelled from outside the
	 * worker thread while work may be running on it.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, and only by a cancel intent, so any load or expand this instance
	 * handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	
    private LocalBroadcastManager broadcastManager;

	public Audio555097_PlaylistManager() {
		super("Audio555097_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist; a load intent
	 * without this extra would get a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555097_PlaylistManager.class);
		
        // Add the filename and MAX_AGE extras
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        // No need for max age
        intent.putExtra(EXTRA_MAX_AGE_KEY, 0L);

		return intent;
	}
	
    /**
     * Returns null when the file is missing, unreadable, stale or the read was cancelled, leaving
     * the reason in status; only a fresh playlist reaches AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	
		loader = new Playlist.PlaylistStorage();
		
    	if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled read leaves the status unchanged and returns null; a failed one is an error.
				if(loader.isFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
				else if(!loader.isCancelled()) {
					// Check if playlist has expired
					long age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 ms and a file stamped 90,000,000 ms ago, age
					// exceeds maxAge and the result is STALE; a timestamp in the future gives a
					// negative age and is also STALE.
					if(maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistManagerStatus.STALE);
					}
					else {
						// playlist is good
						playlist = loader.read(this);
						
						setStatus(PlaylistManagerStatus.FRESH);
						
						// Pass the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException fe) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
    	}
		
		return playlist;
    }

	/**
	 * Reads the same preferences file that setStatus writes; returns UNKNOWN until a status has
	 * been stored, and valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
    	PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    	
        // lastIndexOf finds the trailing dot of ACTION_PREFIX, so the file is named
        // "com.callera.lagupophitsoff.Audio555097.PlaylistManager".
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
        
        if(prefs != null && prefs.contains("STATUS"))
        	status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        
        return status;
    }
  
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Handles both ACTION_SAVE and saving after an expand; a null playlist or a null or empty
	 * filename ends as ERROR_SAVING with an error broadcast carrying that filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		} else {
			setStatus(PlaylistManagerStatus.SAVING);

			// Replacing loader while status is SAVING means onDestroy will leave this write alone.
			loader = new Playlist.PlaylistStorage(playlist);
	
			if(loader == null) {
				return;
			}
			else {
    			try {
					loader.write(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					
		        	// Broadcast the fact that the new playlist has been saved
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so by the time any later broadcast arrives, getStatus already
	 * returns this value.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
            	editor.putString("STATUS", status.name());
            	editor.commit();
            }
        }
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers set the error status first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if(filename != null)
	    	broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
	    if(playlistID != null)
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		return(getStatus(activity) == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Expanding counts as loading here, so this is true for both LOADING and EXPANDING.
	 */
	static boolean isLoading(ContextWrapper activity) {
		PlaylistManagerStatus status = getStatus(activity);
		return(status == PlaylistManagerStatus.LOADING ||
				status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistManagerStatus status = getStatus(activity);
		return(status == PlaylistManagerStatus.SAVING ||
				status == PlaylistManagerStatus.EXPANDING);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();

        // Each broadcast path uses this manager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Storage work is cancelled unless a save is in progress, so a write that has started is
     * allowed to finish.
     */
    @Override
    public void onDestroy() {
		// Cleanup: stop pending storage work unless currently saving, and cancel any expansion
		if(status != PlaylistManagerStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so cancellation takes effect at once instead of
        // waiting behind queued work; the cancel intent is still passed on and later reaches
        // onHandleIntent, where it does nothing.
        if((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			// Stop any storage or expansion work in progress
			if(loader != null) {
				loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
        	stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;

		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistManagerStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
			// Without the extra, playlists older than one day are treated as stale.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_KEY, DateUtils.DAY_IN_MILLIS);
			
			if(filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked after the load, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist was read, and currentPlaylist is left as it
				// was.
				if(cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
			    	broadcastError(filename, null);
				} 
				else {
					if(playlist != null) {
						// Broadcast the fact that we now have a playlist
						if(playlist != null) {
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Set before sending so receivers calling getCurrentPlaylist see the
						    // new playlist.
						    currentPlaylist = playlist;
						    broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast that no playlist could be loaded
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
					    // receivers can tell why nothing was loaded.
					    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					    broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else { // bad filename
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);
			
			// Expansion needs a playlist from an earlier load or setCurrentPlaylist; its id, name
			// and other metadata are copied into the builder.
			Playlist partialPlaylist = currentPlaylist;
			Playlist playlist = null;
			
			if(partialPlaylist == null) {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
		    	broadcastError(null, null);
			} else {
				String playlistId = partialPlaylist.id;
				// Each id defaults to 0 when its extra is absent; the four arrays go together to
				// addTracks.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				boolean shouldSave = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if(cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, partialPlaylist.id);
			    	return;
				} else {
					if(partialPlaylist != null) {	
						Resources resources = getResources();
						
						if(resources != null) {
							expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								expander.description = partialPlaylist.description;
								expander.artwork = partialPlaylist.artwork;
								expander.category = partialPlaylist.category;
								expander.language = partialPlaylist.language;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// A cancelled builder wins over a built playlist, so nothing is published or saved
				// after cancellation.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlistId);
				}
				else if(playlist != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					// The audio service receives the expanded playlist, which also becomes
					// currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					
					if(playlist != null) {
						// Broadcast the fact that we now have a playlist
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The expanded playlist replaces the partial one before the broadcast, so
					    // later expand or save requests work from it.
					    currentPlaylist = playlist;
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving follows the EXPANDED broadcast, so receivers get that first and then
					// either PLAYLIST_SAVED or an error.
					if(shouldSave) {
						// Save the expanded playlist
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
			    	broadcastError(null, playlistId);
				}
			}
		} else if(ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; if nothing has been loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistManagerStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME_KEY));
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
}
