/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. The playlist being worked on sits in a static
 * field shared with the rest of the app: LOAD fills it from storage, EXPAND rebuilds it from four
 * resource string arrays and can then save it, and SAVE writes it to a file. EXPAND and SAVE act
 * on whatever that field holds, so a LOAD or setCurrentPlaylist must come first. Each step records
 * a PlaylistManagerStatus both in a field and in shared preferences, which is what the static
 * helpers read. CANCEL is handled in onStartCommand on the main thread, which sets flags that the
 * worker checks between steps.
 */
package com.callera.lagupophitsoff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.callera.lagupophitsoff.Playlist.PlaylistBuilder;
import com.callera.lagupophitsoff.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio555085_PlaylistManager extends IntentService 
{
	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist. It
	 * is replaced after a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStorage playlistStorage;
	private volatile PlaylistBuilder playlistBuilder;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
    
	private LocalBroadcastManager broadcaster;
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, since any age at or
	 * below zero counts as always fresh.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio555085_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	
    public Audio555085_PlaylistManager()
    {
        super("Audio555085_PlaylistManager");
    }

	/**
     * The max playlist age - 24 hours
     */
    public static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    /**
     * setStatus writes under this name and readStatus reads under it, so both must keep the same
     * value.
     */
    private static final String PREFS_NAME = "com.example.lagupophitsoff.Audio555085.PlaylistManager";
    private static final String SP_STATUS = "STATUS";	
    private static final String ACTION_PREFIX = "com.callera.lagupophitsoff.Audio555085.PlaylistManager.";
	
    /** 
     * INTENT ACTIONS TO IMPLEMENT
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * BROADCAST INTENT ACTIONS TO SEND
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "com.callera.lagupophitsoff.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.callera.lagupophitsoff.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** if this is set, the playlist will be saved to disk after being expanded. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callera.lagupophitsoff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** resource ID for the array of file names */
    public static final String EXTRA_FILES_RES_ID = "com.callera.lagupophitsoff.PlaylistManager.extra.FILES_RES_ID";
    
    /** resource ID for the array of titles */
    public static final String EXTRA_TITLES_RES_ID = "com.callera.lagupophitsoff.PlaylistManager.extra.TITLES_RES_ID";
    
    /** resource ID for the array of descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callera.lagupophitsoff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** resource ID for the array of track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.callera.lagupophitsoff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** this tells the intent receiver the current status of the manager; sent with error and not-loaded broadcasts */
	static final String EXTRA_STATUS = "com.callera.lagupophitsoff.PlaylistManager.extra.STATUS";
	
	/** this tells the intent receiver the id of the playlist that was loaded or expanded */
	static final String EXTRA_PLAYLIST_ID = "com.callera.lagupophitsoff.PlaylistManager.extra.PLAYLIST_ID";
	    
    /** static method to read the state from the shared preferences */ 
	static PlaylistManagerStatus readStatus(ContextWrapper wrapper) {
		// Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws if the stored
		// text is not a constant name.
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains(SP_STATUS))) {
            status = PlaylistManagerStatus.valueOf(settings.getString(SP_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() { 
    	return ACTION_PREFIX; 
    }
    
    /**
     * Sets the current playlist
     * @param pl
     */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
    
	/**
	 * Loads a playlist. Returns NULL if any I/O errors occur loading the playlist
	 * 
	 * @param filename The name of the file
	 * @param maxAgeMilliseconds The maximum number of milliseconds to consider the playlist fresh.
	 * If this number is fewer than 1, then the playlist will always be loaded
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
    	// Returns null for a cancelled, failed, stale, missing or unreadable file; the status set
    	// here tells these cases apart. The storage is kept in a field so that a cancel arriving
    	// during open can reach it.
    	Playlist pl = null;
    	
		this.playlistStorage = new PlaylistStorage();
		if (playlistStorage == null) {
			return pl;
		}
		
    	try {
    		long now = System.currentTimeMillis();
			playlistStorage.open(this, filename);        		
			// A cancelled open returns null and leaves the status unchanged; a failed one is an error.
			if (playlistStorage.isCancelled()) {
				// nothing is read
			}
			else if (playlistStorage.isFailed()) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
			else {
	    		// see if it's fresh
				long playlistAge = now - playlistStorage.timestamp;
	    		// Age example: with the 24-hour maximum (86,400,000 ms), a file stamped 25 hours
	    		// ago (90,000,000 ms) is STALE. A negative age, from a timestamp in the future, is
	    		// also stale unless the maximum is zero or below.
	    		if ((maxAgeMilliseconds <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMilliseconds))) {
	    			pl = playlistStorage.read(this);
	    			setStatus(PlaylistManagerStatus.FRESH);
	    			// AudioService hears about the playlist here, before onHandleIntent sends the
	    			// LOADED broadcast.
	    			AudioService.onPlaylistLoaded(pl);
	    		}
	    		else {
	    			// stale playlist
	    			setStatus(PlaylistManagerStatus.STALE);
	    		}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// map to NOT_FOUND.
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
    	
    	return pl;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename as ERROR_SAVING. Otherwise it writes the
     * file and broadcasts SAVED with the filename; a write error broadcasts ERROR instead.
     */
    private void savePlaylist(Playlist pl, String filename) {
    	if ((pl == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
    	}
    	setStatus(PlaylistManagerStatus.SAVING);
    	playlistStorage = new PlaylistStorage(pl);
		if (playlistStorage == null) {
			return;
        }
        
        try {
            playlistStorage.write(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }
    
	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SP_STATUS, status.name());
                editor.commit();
            }
        }
	}
	
    /**
     * The broadcast carries the current status so receivers can tell which step failed; a null
     * filename or id is left out.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
	}
	
	/** 
	 * STATIC HELPER METHODS 
	 */
	 
	 static Playlist getCurrentPlaylist()
	 {
	 	return currentPlaylist;
	 }
	 
    /**
     * Treats expanding as loading too, so callers wait for either one.
     */
    static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistManagerStatus status = readStatus(wrapper);
    	return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
    }    
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistManagerStatus status = readStatus(wrapper);
		return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));  	
	}
	
    static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistManagerStatus.EXPANDING);  	
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// The broadcaster must exist before any intent is handled, because every result is sent
    	// through it.
    	this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so a file write runs to its end; pending or running
		// loads and builds are cancelled.
		if ((status != PlaylistManagerStatus.SAVING) && (playlistStorage != null) && ((playlistStorage.isPending() || playlistStorage.isRunning()))) {
			playlistStorage.state = PlaylistStorage.StorageState.CANCELLED;
		}
		if ((playlistBuilder != null) && ((playlistBuilder.isPending() || playlistBuilder.isRunning()))) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}   
	
    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
    	
    	final String action = intent.getAction();
    	
    	if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistManagerStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// The 24-hour default applies only when the extra is absent; createLoadIntent always
        	// sends 0.
        	final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
        	Playlist playlist = null;
        	if ((filename != null) && (!"".equals(filename))) {
        		playlist = loadPlaylist(filename, maxAgeMilliseconds);
    		} else {
    			setStatus(PlaylistManagerStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
        	// A cancelled load reports ERROR with CANCELLED_LOADING rather than a not-loaded
        	// broadcast.
        	if ((cancelled) || ((playlistStorage != null) && (playlistStorage.isCancelled())) || ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
    			setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;   				
    		}
    		// The not-loaded broadcast carries the reason, such as STALE or NOT_FOUND, in
    		// EXTRA_STATUS.
    		if (null == playlist) {
    			Intent playlistNotLoaded = new Intent();
    	    	playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	    	playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    	    	playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
    	    	playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
    	    	broadcaster.sendBroadcast(playlistNotLoaded);
    		} else {
    			if (playlist != null) {
	    			Intent playlistLoaded = new Intent();
	    	    	playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
	    	    	playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
	    	    	playlistLoaded.putExtra(EXTRA_FILENAME, filename);
	    	    	playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	    	broadcaster.sendBroadcast(playlistLoaded);
    			}
    		}
    	} else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistManagerStatus.EXPANDING);
        	final Playlist playlist = currentPlaylist;
        	if (playlist == null) {
    			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;        		
        	}
        	final String currentPlaylistId = playlist.id;
        	// The four ids default to 0, and Resources.getStringArray throws for an id it cannot
        	// find, so callers must supply all four.
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean saveAfter = false;
        	// saveAfter is read only when the filename is not empty; a null filename still passes
        	// this test, and savePlaylist then reports ERROR_SAVING.
        	if (!"".equals(filename)) {
        		saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	}

        	Playlist expandedPlaylist = null;
        	if (cancelled) {
    			setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
    			broadcastError(null, currentPlaylistId);
    			return;
        	} else if (playlist != null) {
				final Resources res = getResources();
				if (null != res) {
					// The builder is kept in a field so a cancel can reach it during addTracks and
					// build. It starts from the current playlist's id, name and metadata, so the
					// expanded playlist keeps the same id.
					playlistBuilder = new PlaylistBuilder(playlist.id, playlist.name);
					if (playlistBuilder != null) {
			        	final String[] files = res.getStringArray(filesResId);
			        	final String[] titles = res.getStringArray(titlesResId);
			        	final String[] descriptions = res.getStringArray(descriptionsResId);
			        	final String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistBuilder.description = playlist.description;
						playlistBuilder.artwork = playlist.artwork;
						playlistBuilder.category = playlist.category;
		            	playlistBuilder.language = playlist.language;
		            	expandedPlaylist = playlistBuilder
	            		.addTracks(files, titles, descriptions, trackTypes)
	            		.build();
					}       
				}
        	}
        	// check if cancelled
        	if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
    			setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
    			broadcastError(null, currentPlaylistId);
    			return;    		
        	}
        	if (expandedPlaylist != null) {
        		setStatus(PlaylistManagerStatus.EXPANDED);
				// AudioService is told first, then the static playlist is swapped and EXPANDED is
				// broadcast with its id.
				AudioService.onPlaylistExpanded(expandedPlaylist);
	        	if (expandedPlaylist != null) {
	        		Intent playlistExpanded = new Intent();
	        		playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
		            currentPlaylist = expandedPlaylist;
	        		playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        		broadcaster.sendBroadcast(playlistExpanded);
	        	}
        	} else {
    			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
    			broadcastError(null, currentPlaylistId);
    			return;        		
        	}	
        	// Saving after an expand adds a SAVED or ERROR broadcast to the EXPANDED one already
        	// sent.
        	if (saveAfter && (expandedPlaylist != null)) {
        		savePlaylist(expandedPlaylist, filename);
        		return;
        	}
    	} else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistManagerStatus.SAVING);
    		final Playlist playlist = currentPlaylist;
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Saves the static current playlist, so a SAVE with nothing loaded ends in
    		// ERROR_SAVING.
    		savePlaylist(playlist, filename);
    	} else if (ACTION_CANCEL.equals(action)) {
    		// do nothing - this is handled in onStartCommand
    	}
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread when the intent arrives, so a cancel takes effect at once
    	// instead of waiting behind the work in progress. The intent is still passed to super and
    	// queued, where the CANCEL branch does nothing.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
    			cancelled = true;
    			if (playlistStorage != null) {
    				playlistStorage.state = PlaylistStorage.StorageState.CANCELLED;
    			}
    			if (playlistBuilder != null) {
    				playlistBuilder.cancel();
    			}
    			stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }	
    
}
