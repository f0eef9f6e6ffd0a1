/*
 * Keeps a map of cached audio files keyed by source URI and drives the services that fill and
 * persist it: downloads go to FileDownloader, and the map is written and read by AudioCacheSaver
 * and AudioCacheLoader. Requests come in as start intents through onStartCommand or as calls on
 * the bound instance. Replies come back as local broadcasts to four inner receivers registered in
 * onCreate, which update item status, the queued-URL set and the active download count, then
 * rebroadcast their own events. Maps travel between these services by filename through the static
 * registry. The foreground notification stays up while the download count is above zero.
 */
package com.callera.lagupophitsoff;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one live map (cacheMap) tied to the file named by currentFile; switching files goes
 * through setCacheFile, which saves the old map before replacing it.
 */
public class AudioCacheService extends Service implements AudioCacheContract
{
	/**
	 * URLs that have a download request out. Created on the first add, and set back to null
	 * whenever the last URL is removed, so every reader checks for null first.
	 */
	private Set<String> queuedUrls;
	/**
	 * Name of the cache file the live map belongs to. Empty means no file has been chosen, and
	 * setCacheFile then merges the map it already holds into the first file it is given.
	 */
	private String currentFile = ""; // start empty
	/**
	 * A load held back until the current save finishes; each terminal saver reply starts it and
	 * clears it, and startLoader clears it when it loads that same file directly.
	 */
	private String nextFile = "";
	/**
	 * Raised once for each download handed to the downloader and lowered by each terminal
	 * reply. It is clamped at zero, and reaching zero saves the cache and drops the
	 * foreground notification.
	 */
	private int activeDownloads;
	/**
	 * Stamped by every status change and by each completed load or merge; hasPendingChanges
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver confirms the file held in savingFile, so a save whose reply is
	 * ignored leaves the map counted as changed.
	 */
	private long lastSaveTime;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * File whose save is in progress, or empty when idle; startSaver will not start a second save
	 * for the same name until a matching reply clears it.
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File whose plain load is in progress, or empty; guards startLoader against duplicates.
	 * Merge-and-delete loads do not set it.
	 */
	private String loadingFile;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Optional second receiver of every status change, called after the broadcast has been sent.
	 */
	private StatusListener externalListener;
	
	/**
	 * Static, so it outlives service instances. The saver and loader are handed only a filename,
	 * and the map itself is exchanged through this map. It is created on the first putCache.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Turns each deletion result reported by an AudioCacheMap into a DELETED broadcast or an error
	 * broadcast keyed by the entry.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built in a field initializer, so mapListener has to stay declared above this line, or a null
	 * listener would be passed in. statusCallback is declared below and cannot be attached here;
	 * onCreate attaches it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Each status change marks the map as changed, so the next saveCurrentCache writes it. It then
	 * sends the status name and key as a STATUS_CHANGE broadcast through broadcastManager, which
	 * onCreate sets.
	 */
	private StatusListener statusCallback = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent;
			intent = new Intent();
			intent.setAction("com.callera.lagupophitsoff.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.callera.lagupophitsoff.extra.STATUS", status.name());
			intent.putExtra("com.callera.lagupophitsoff.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (externalListener != null)
			{
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * A null or empty name is ignored. A null map removes the entry, so callers use putCache(name,
	 * null) to unregister. The registry is created lazily on the first valid name.
	 */
	public static void putCache(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheRegistry == null)
			{
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheRegistry != null)
			{
				if (map != null)
				{
					cacheRegistry.put(filename, map);
				}
				else
				{
					cacheRegistry.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, and for any name while the registry has not yet been
	 * created.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap cache = null;

		if (filename != null && filename.length() > 0)
		{
			if (cacheRegistry != null)
			{
				cache = cacheRegistry.get(filename);
			}
		}

		return cache;
	}

	/**
	 * Saves only when something changed after the last confirmed save. For example, a change at
	 * time 5000 with a save at 4000 starts the saver, and a change at 3000 does not.
	 */
	private void saveCurrentCache()
	{
		if (hasPendingChanges())
		{
			startSaver(currentFile, cacheMap);
		}
	}

    /**
     * Stores a persistent "notfound_" flag for the name; mergeCache reads it and never asks the
     * loader for that file again. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings;
            settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

	/**
	 * The map is put in the registry under the filename before the saver starts, because the saver
	 * gets only the name in its intent. A request for the name already in savingFile is dropped,
	 * but a different name replaces savingFile, and the reply for the earlier name is then
	 * ignored.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null)
		{
			if (!filename.equals(savingFile))
			{
				Intent i = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.putCache(filename, map);
				i.putExtra("com.callera.lagupophitsoff.extra.FILENAME", filename);
				savingFile = filename;
				ContextCompat.startForegroundService(this, i);
			}
		}
	}

	// Moves the cache to a different file
	// Optionally merge data from new file with current cache data
	private void switchCache(String filename, boolean merge)
	{
		// When no map is registered for the name, a fresh empty map is registered and a load is
		// started. When the loader's LOADED reply arrives for the current file, this method runs
		// again and takes whatever map is then registered under the name.
		AudioCacheMap newMap = AudioCacheService.getCache(filename);
		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusCallback;
			AudioCacheService.putCache(filename, cacheMap);
			// get data from file via the Loader
			startLoader(filename);
		}
		else
		{
			// A map taken from the registry may have been created elsewhere, so both listeners are
			// pointed at this instance before it goes live.
			newMap.deleteListener = mapListener;
			newMap.statusListener = statusCallback;
			if (merge)
			{
				// Merge data from both caches together, then swap out current
				if (cacheMap != null)
				{
					if (newMap != cacheMap)
					{
						// The identity check keeps a map from being merged into itself when the
						// registered map is already the live one.
						newMap.merge(cacheMap);
					}
				}
			}
			cacheMap = newMap;
			// Since we didn't need to load or save anything, nothing is marked changed here
		}

		// Set in both branches, so later download and cancel requests carry this name and their
		// replies count as forCurrentFile.
		currentFile = filename;
	}

	/**
	 * Both times start at zero, so this is false until the first status change. It becomes false
	 * again after each SAVED reply that matches savingFile.
	 */
	private boolean hasPendingChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Every broadcast and receiver registration in this class goes through it, so events stay
	 * inside the app process. It is null until onCreate.
	 */
	LocalBroadcastManager broadcastManager; // package access

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding hands clients this instance wrapped in a LocalBinder, so they can call the
		// public methods directly.
		IBinder binder = new LocalBinder<AudioCacheService>(this);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true; // true to keep the instance available in onRebind
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before the receivers below are registered and before any status change can
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityUtils.init(this);
		File filesDir = getExternalFilesDir(null);
		// Prefers the app's external files directory and falls back to internal storage when
		// external storage is unavailable. Cached audio goes in an "audio_cache" folder under
		// whichever one is used.
		AudioCacheMap.setDirectory(new File(filesDir != null ? filesDir : getFilesDir(), "audio_cache").getAbsolutePath());

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// create required notification channel for API level 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// create the channel
			NotificationChannel channel;
			// The "audio_cache" id must match the one getNotificationBuilder uses, or download
			// notifications would have no channel on API 26 and later.
			channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer normally leaves a map here; it is replaced only if onDestroy has
		// nulled it or it is the shared EMPTY placeholder.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			// start with a fresh cache map
			cacheMap = new AudioCacheMap(mapListener);
		}

		// Done here rather than in the initializer because statusCallback is declared after
		// cacheMap.
		cacheMap.statusListener = statusCallback;

		// Each null check prevents registering the same receiver twice; onDestroy nulls the
		// receivers after unregistering them.
		if (downloaderReceiver == null)
		{
			// Create receiver for FileDownloader
			IntentFilter downloaderFilter = new IntentFilter("com.callera.lagupophitsoff.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.callera.lagupophitsoff.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.callera.lagupophitsoff.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.callera.lagupophitsoff.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.callera.lagupophitsoff.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null)
		{
			// Create receiver for AudioCacheSaver
			IntentFilter saverFilter = new IntentFilter("com.callera.lagupophitsoff.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.callera.lagupophitsoff.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.callera.lagupophitsoff.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Reset here so the first startSaver comparison sees no save in progress.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			// Create receiver for AudioCacheLoader
			IntentFilter loaderFilter = new IntentFilter("com.callera.lagupophitsoff.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.callera.lagupophitsoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.callera.lagupophitsoff.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.callera.lagupophitsoff.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			// Create receiver for AudioCacheUpdater
			IntentFilter updaterFilter = new IntentFilter("com.callera.lagupophitsoff.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.callera.lagupophitsoff.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.callera.lagupophitsoff.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// With START_NOT_STICKY the system will not restart the service with a null intent after a
		// kill. The action is still read without a null check, so every start intent must carry
		// one.
		int startMode = Service.START_NOT_STICKY;

		String action = intent.getAction();

		if (action.equals("com.callera.lagupophitsoff.AudioCache.action.START"))
		{
			// Default commands
		}
		else if (action.equals("com.callera.lagupophitsoff.AudioCache.action.SAVE_CACHE"))
		{
			// Save cache file
			String filename = intent.getStringExtra("com.callera.lagupophitsoff.extra.FILENAME");
			// Falls back to the current file. If neither is set, the name stays empty and
			// startSaver ignores the request.
			if (filename == null || filename.length() == 0)
			{
				// read from current filename if not provided
				if (currentFile != null && currentFile.length() > 0)
				{
					filename = currentFile;
				}
			}
			// With ONLY_IF_CHANGED the save runs only when hasPendingChanges is true; without it
			// the map is saved unconditionally.
			boolean requireChanges = intent.getBooleanExtra("com.callera.lagupophitsoff.extra.ONLY_IF_CHANGED", false);
			if (!requireChanges || hasPendingChanges())
			{
				saveCacheFile(filename);
			}
		}
		else if (action.equals("com.callera.lagupophitsoff.AudioCache.action.LOAD_CACHE"))
		{
			// Load cache file
			String filename = intent.getStringExtra("com.callera.lagupophitsoff.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// read from current filename if not provided
				if (currentFile != null && currentFile.length() > 0)
				{
					filename = currentFile;
				}
			}
			// Ignored if the name is empty or already loading. The LOADED reply is acted on only
			// if the name is currentFile by then.
			startLoader(filename);
		}
		else if (action.equals("com.callera.lagupophitsoff.AudioCache.action.SET_ITEM"))
		{
			// Not handled here
		}
		else if (action.equals("com.callera.lagupophitsoff.AudioCache.action.DOWNLOAD"))
		{
			// Download a file
			download(intent.getStringExtra("com.callera.lagupophitsoff.extra.FROM_URI"),
						intent.getBooleanExtra("com.callera.lagupophitsoff.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.callera.lagupophitsoff.extra.AUTOPLAY", false),
						intent.getParcelableExtra("com.callera.lagupophitsoff.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.callera.lagupophitsoff.AudioCache.action.DELETE"))
		{
			// Delete cached file
			delete(intent.getStringExtra("com.callera.lagupophitsoff.extra.FROM_URI"));
		}

		return startMode;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no reply can reach a service that is being torn
		// down. The replies to the save started below are therefore never seen.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// if there are any pending changes, save them
		saveCurrentCache();

		// The map may stay in the static registry after this instance is gone, so its listeners
		// are detached to stop it calling back into a destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * Uses a plain startService, unlike the saver, which is started as a foreground service.
	 */
	final void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFile))
			{
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.callera.lagupophitsoff.extra.FILENAME", filename);
				loadingFile = filename;
				startService(i);

				// A direct load of the deferred file satisfies that request, so it is not run
				// again after the next save reply.
				if (filename.equals(nextFile))
				{
					nextFile = "";
				}
			}
		}
	}

	private void saveCacheFile(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * These three setters forward to the live map and do nothing while it is null. Status changes
	 * made through them reach statusCallback and mark the map as changed.
	 */
	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public final void setDownloaded(String key, boolean downloaded)
	{
		if (cacheMap != null)
		{
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	// Loads another cache file into the current cache, then deletes that file
	public final void mergeCache(String filename)
	{
		// The name must not be null. Files flagged by markNotFound and the current file are
		// skipped, so a file is never merged into itself.
		if (filename.length() > 0)
		{
			boolean notFound = false;
			SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (settings != null)
			{
				notFound = settings.getBoolean("notfound_" + filename, false);
			}

			if (!notFound && !filename.equals(currentFile))
			{
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.callera.lagupophitsoff.extra.FILENAME", filename);
				// The loader copies this flag into its reply, which is how
				// AudioCacheLoaderReceiver tells a merge apart from a normal load. loadingFile is
				// not set, so merges do not block plain loads.
				i.putExtra("com.callera.lagupophitsoff.extra.MERGE_AND_DELETE", true);
				startService(i);
			}
		}
	}

	// Saves the current cache and switches to the given cache file
	public final void setCacheFile(String filename)
	{
		// The name must not be null. The same name as the current file returns at once.
		if (filename.length() > 0)
		{
			if (cacheMap != null)
			{
				if (filename.equals(currentFile))
				{
					return;
				}
				// With no file chosen yet, anything already in the map is merged into the new
				// file's map instead of being saved under an empty name.
				if (currentFile == null || currentFile.length() <= 0)
				{
					switchCache(filename, true);
					return;
				}
				// The outgoing map is registered and saved under its old name before switchCache
				// replaces cacheMap. Without a live map it switches straight away without saving.
				putCache(currentFile, cacheMap);
				saveCacheFile(currentFile);
			}
			switchCache(filename, false);
		}
	}

	// Cancel the download of the specified URI
	public final void cancelDownload(String key)
	{
		if (cacheMap != null)
		{
			if (key != null && key.length() > 0)
			{
				CacheItem.CacheStatus status = cacheMap.getStatus(key);
				if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
				{
					Intent cancelIntent = new Intent("com.callera.lagupophitsoff.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", key);
					cancelIntent.putExtra("com.callera.lagupophitsoff.extra.TIMESTAMP", System.currentTimeMillis());
					// Carries the current file name so the downloader's reply is matched as
					// forCurrentFile.
					cancelIntent.putExtra("com.callera.lagupophitsoff.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(cancelIntent);
				}
			}
		}
	}

	/**
	 * Returns true once the item passes the connectivity and isReady checks, even when its path is
	 * empty and nothing is changed. It returns false when there is no map, the key is empty, there
	 * is no connection or the item is not ready.
	 */
	public final boolean delete(String key)
	{
		boolean issued = false;

		// Only items that are in the cache can be deleted
		if (cacheMap != null)
		{
			if (key != null && key.length() > 0)
			{
				if (ConnectivityUtils.isAvailable())
				{
					if (cacheMap.isReady(key))
					{
						String path = cacheMap.getPath(key);
						if (path != null && path.length() > 0)
						{
							File f = new File(path);
							if (f != null && f.exists())
							{
								// Deletion runs in the background. The map is updated only in the
								// callback, and only if the file was removed.
								FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback()
								{
									@Override
									public final void onComplete(boolean result)
									{
										if (result)
										{
											// deleted
											// update the data
											cacheMap.setDownloaded(key, false);
											cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
											broadcastDeleted(key, path);
										}
										else
										{
                                            // not deleted
                                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                    	}
                                    }
                                });
                                task.execute(path);
                            }
                            else
                            {
                                // There wasn't a file to delete, just update the map
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                            }
                        }
                        issued = true;
                    }
				}
			}
		}

		return issued;
	}

	/**
	 * Returns CacheItem.empty() rather than null while there is no map.
	 */
	public final CacheItem getItem(String uri)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(uri);
		}

		return CacheItem.empty();
	}

	public final boolean hasEntry(String uri)
	{
		boolean hasEntry = false;

		if (cacheMap != null)
		{
			hasEntry = cacheMap.hasEntry(uri);
		}

		return hasEntry;
	}

	public final boolean isReady(String uri)
	{
		boolean ready = false;

		if (cacheMap != null)
		{
			ready = cacheMap.isReady(uri);
		}

		return ready;
	}

	/**
	 * Returns an empty string while there is no map; otherwise it returns whatever the map gives
	 * for the URI.
	 */
	public final String getCachePath(String uri)
	{
		String path = "";

		if (cacheMap != null)
		{
			path = cacheMap.getPath(uri);
		}

		return path;
	}

	// The path of a file in the cache folder, by its name
	public final String getCachedFilePath(String filename)
	{
		// Joins the map's directory and the name with "/". For example, directory "d/audio_cache"
		// and name "x.mp3" give "d/audio_cache/x.mp3". Without a map it returns "".
		return cacheMap != null ? cacheMap.getDirectory() + "/" + filename : "";
	}

	final void broadcastDeleted(String uri, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.callera.lagupophitsoff.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.callera.lagupophitsoff.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when there is no detail to
	 * report.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.callera.lagupophitsoff.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorFor(String filename, String message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.callera.lagupophitsoff.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.FILE", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.callera.lagupophitsoff.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String key, String path)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.callera.lagupophitsoff.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Null-safe: a null set or a null key both count as not queued.
	 */
	final boolean isQueued(String key)
	{
		return (queuedUrls != null && key != null && queuedUrls.contains(key));
	}

	/**
	 * Same as the full form with no overwrite, no autoplay and no completion intent.
	 */
	public final boolean download(String key)
	{
		return download(key, false, false, null);
	}

	/**
	 * Returns true if the URL is already queued, already cached, or a new request was sent. It
	 * returns false with no map, an empty key or no connection.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent onFinish)
	{
		boolean issued = false;

		// A URL already queued returns true without a second request, so the count is raised only
		// once for it.
		if (this.isQueued(key))
		{
			issued = true;
		}
		else
		{
			if (cacheMap != null)
			{
				if (key != null && key.length() > 0)
				{
					// An entry marked ready whose file has since gone missing falls through and is
					// downloaded again.
					if (!overwrite && cacheMap.isReady(key))
					{
						String path = cacheMap.getPath(key);
						File f = new File(path);
						if (f != null && f.exists())
						{
							// Report the file is already in cache
							cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.callera.lagupophitsoff.AudioCache.broadcast.ALREADY_IN_CACHE");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", key);
							broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.TO_PATH", path);
							broadcastManager.sendBroadcast(broadcastIntent);
							issued = true;
							// The completion intent fires immediately for a cached file only when
							// autoplay is requested. A cancelled PendingIntent is ignored.
							if (autoplay && onFinish != null)
							{
								try
								{
									onFinish.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// Unable to run on finish callback, ignore
								}
							}
						}
					}

					if (!issued && ConnectivityUtils.isAvailable())
					{
						// Setting QUEUED before the request goes out triggers statusCallback, so
						// listeners see the state change and the map counts as changed.
						cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
						File file = new File(cacheMap.getDirectory());
						file.mkdirs();

						// The filename has to be stored on the entry before getPath below, because
						// TO_PATH is built from it.
						String filename = cacheMap.createFilename(key);
						// Associate filename with the resource
						cacheMap.setFilename(key, filename);

						Intent downloadIntent = new Intent(this, FileDownloader.class);
						downloadIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", key);
						downloadIntent.putExtra("com.callera.lagupophitsoff.extra.TO_PATH", cacheMap.getPath(key));
						downloadIntent.putExtra("com.callera.lagupophitsoff.extra.ACCEPT_HEADER", "audio/*");
						downloadIntent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY", autoplay);
						downloadIntent.putExtra("com.callera.lagupophitsoff.extra.AUDIO_CACHE_FILENAME", currentFile);
						downloadIntent.putExtra("com.callera.lagupophitsoff.extra.TIMESTAMP", System.currentTimeMillis());
						if (onFinish != null)
						{
							downloadIntent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY_INTENT", onFinish);
						}
						downloadIntent.putExtra("com.callera.lagupophitsoff.extra.OVERWRITE", overwrite);

						// The downloader is told to refuse HTML responses, so the destination file
						// does not receive a web page instead of audio.
						ArrayList<String> blockedMimeTypes = new ArrayList<String>();
						blockedMimeTypes.add("text/html");
						downloadIntent.putStringArrayListExtra("com.callera.lagupophitsoff.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);

						Notification notification = getNotificationBuilder()
								.setContentText("")
								.build();

						// The count is raised before startForeground and before the request goes
						// out. Each later terminal reply lowers it, and the notification goes away
						// when it reaches zero. Repeated calls reuse the same notification id, so
						// one notification is shown.
						activeDownloads++;
						startForeground(R.id.audio_download_notification, notification);

						startService(downloadIntent);
						issued = true;

						addQueued(key);
					}
				}
			}
		}

		return issued;
	}

	/**
	 * An ArraySet, so queuing the same URL twice keeps one entry.
	 */
	private void addQueued(String key)
	{
		if (queuedUrls == null)
		{
			queuedUrls = new ArraySet<String>();
		}
		queuedUrls.add(key);
	}

	/**
	 * Acts only on replies naming the file in savingFile. Each terminal reply clears savingFile
	 * and then starts any deferred load in nextFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.callera.lagupophitsoff.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.callera.lagupophitsoff.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					// After this stamp hasPendingChanges returns false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.callera.lagupophitsoff.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					savingFile = "";

					// See if there is a pending load request
					if (nextFile != null && nextFile.length() > 0)
					{
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.callera.lagupophitsoff.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.callera.lagupophitsoff.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";

					// See if there is a pending load request
					if (nextFile != null && nextFile.length() > 0)
					{
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
			else if ("com.callera.lagupophitsoff.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.callera.lagupophitsoff.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";

					// See if there is a pending load request
					if (nextFile != null && nextFile.length() > 0)
					{
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles plain loads, which end with a switch to the loaded map, and merge-and-delete loads,
	 * which fold another file into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.callera.lagupophitsoff.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.callera.lagupophitsoff.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.callera.lagupophitsoff.extra.MERGE_AND_DELETE", false);

				if (mergeAndDelete)
				{
					boolean merged = false;

					if (filename != null && filename.length() > 0)
					{
						if (!filename.equals(currentFile))
						{
							// The loader is expected to have registered its result under this
							// name; if nothing is there, the merge is skipped and nothing is
							// broadcast.
							AudioCacheMap cache = getCache(filename);
							if (cache != null)
							{
								if (cache != null)
								{
									cache.deleteListener = mapListener;
									cache.statusListener = statusCallback;
									if (cache != cacheMap && cacheMap != null)
									{
										cache.merge(cacheMap);
									}
									cacheMap = cache;
									// Re-registers the merged map under the current file name; an
									// empty currentFile makes putCache ignore this.
									putCache(currentFile, cacheMap);
								}

								// Now delete the file
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file != null && file.exists())
								{
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onComplete(boolean result)
										{
											// Nothing to do
                                        }
                                    });
                                    task.execute(path);
                                }

								// Mark file as not existing
								markNotFound(AudioCacheService.this, filename);
								// Remove the merged file from the cache registry
								if (filename != null && filename.length() > 0)
								{
									if (AudioCacheService.cacheRegistry != null)
									{
										// Drops the merged source map from the registry, so a
										// later getCache for that name finds nothing.
										AudioCacheService.cacheRegistry.remove(filename);
									}
								}

								merged = true;
							}
						}
					}

					if (merged)
					{
						// Marks the map as changed so the merged entries are written by the next
						// save.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else if (filename != null && filename.length() > 0 && filename.equals(currentFile))
				{
					// merge data from both caches together, then swap out current
					switchCache(filename, true);

					// Remove this file from next requests
					if (filename.equals(nextFile))
					{
						nextFile = "";
					}

					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFile = "";
				}
			}
			else if ("com.callera.lagupophitsoff.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.callera.lagupophitsoff.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.callera.lagupophitsoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.callera.lagupophitsoff.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.callera.lagupophitsoff.extra.MERGE_AND_DELETE", false);
				// A missing merge source is only flagged, with no error broadcast. A plain load
				// reports an error only when it is the load in progress.
				if (mergeAndDelete)
				{
					// Mark file as not existing
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.callera.lagupophitsoff.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.callera.lagupophitsoff.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.callera.lagupophitsoff.extra.MERGE_AND_DELETE", false);
				// Merge-and-delete failures are dropped without a broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * One builder is kept and reused, so each progress update changes the same notification. The
	 * channel id must match the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// create the download notification builder once
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(),
				"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Accepts a download event when its cache file name matches currentFile, or when the live map
	 * already has an entry for the URL. Terminal events lower the active count only for the
	 * current file or for queued URLs, and the count is clamped at zero.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String cacheFilename = intent.getStringExtra("com.callera.lagupophitsoff.extra.AUDIO_CACHE_FILENAME");
			// Download and cancel intents carry the cache file name that was current when they
			// were sent, so a reply after a file switch is not counted as forCurrentFile.
			boolean forCurrentFile = (cacheFilename != null && cacheFilename.equals(currentFile));

			if ("com.callera.lagupophitsoff.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.callera.lagupophitsoff.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (forCurrentFile || cacheMap.hasEntry(url))
					{
						String filename = intent.getStringExtra("com.callera.lagupophitsoff.extra.TO_PATH");
						cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
						// Marks the URL as queued, so the later terminal reply is counted by
						// isQueued.
						addQueued(url);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.callera.lagupophitsoff.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.FROM_URI", url);
						broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.TO_PATH", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.callera.lagupophitsoff.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra("com.callera.lagupophitsoff.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					boolean handledHere = forCurrentFile || cacheMap.hasEntry(url);
					if (handledHere)
					{
						String filename = intent.getStringExtra("com.callera.lagupophitsoff.extra.TO_PATH");
						cacheMap.setDownloaded(url, true);
						cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

						if (intent.getBooleanExtra("com.callera.lagupophitsoff.extra.AUTOPLAY", false))
						{
							PendingIntent onFinish = intent.getParcelableExtra("com.callera.lagupophitsoff.extra.AUTOPLAY_INTENT");
							if (onFinish != null)
							{
								try
								{
									onFinish.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// Unable to run on finish callback, ignore
								}
							}
						}

						// Worked out before the URL is removed from the queue below, because
						// isQueued would return false afterwards.
						boolean decrement = (forCurrentFile || isQueued(url));
						if (queuedUrls != null)
						{
							queuedUrls.remove(url);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						broadcastDownloaded(url, filename);

						if (decrement)
						{
							// For example, with two active downloads the first reply brings the
							// count to 1 and the second to 0. At zero the map is saved and
							// stopForeground(true) removes the notification.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}

					// Downloads made for another cache file are recorded in that file by
					// AudioCacheUpdater. When this receiver already handled the URL, it removed it
					// from the queue above, so the updater's SAVED reply only rebroadcasts and
					// does not lower the count a second time.
					if (!forCurrentFile)
					{
						// Tell the AudioCacheUpdater to record this download in its own cache file
						String downloadedFilename = intent.getStringExtra("com.callera.lagupophitsoff.extra.AUDIO_CACHE_FILENAME");
						String key = intent.getStringExtra("com.callera.lagupophitsoff.extra.FROM_URI");
						String path = intent.getStringExtra("com.callera.lagupophitsoff.extra.TO_PATH");
						if (downloadedFilename != null && !downloadedFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
						{
							Intent updaterIntent = new Intent("com.callera.lagupophitsoff.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								// Copies every extra of the original reply, including the
								// completion intent, before the fields below overwrite specific
								// ones.
								updaterIntent.putExtras(intent.getExtras());
							}
							if (handledHere)
							{
								// Autoplay has already run above, so the updater's reply must not start the track again
								updaterIntent.putExtra("com.callera.lagupophitsoff.extra.AUTOPLAY", false);
							}
							updaterIntent.putExtra("com.callera.lagupophitsoff.extra.AUDIO_CACHE_FILENAME", downloadedFilename);
							updaterIntent.putExtra("com.callera.lagupophitsoff.extra.KEY", key);
							updaterIntent.putExtra("com.callera.lagupophitsoff.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.callera.lagupophitsoff.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.callera.lagupophitsoff.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (forCurrentFile || cacheMap.hasEntry(url))
					{
						long bytes = intent.getLongExtra("com.callera.lagupophitsoff.extra.PROGRESS_BYTES", 0L);
						long total = intent.getLongExtra("com.callera.lagupophitsoff.extra.TOTAL_BYTES", 0L);

						// The notification shows only the file name: the text after the last '/',
						// or the last '\\' if there is no slash. For example, "a/b/song.mp3" gives
						// "song.mp3".
						String text = "";
						String path = intent.getStringExtra("com.callera.lagupophitsoff.extra.TO_PATH");
						if (path != null)
						{
							text = path;
							int slashIndex = text.lastIndexOf('/');
							if (slashIndex < 0)
							{
								slashIndex = text.lastIndexOf('\\');
							}
							if (slashIndex >= 0)
							{
								text = text.substring(slashIndex + 1);
							}
						}

						getNotificationBuilder().setContentText(text)
								.setProgress((int)total, (int)bytes, false);
						Notification notification = getNotificationBuilder().build();

						// Posted under the same id that startForeground used, so it updates the
						// existing download notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.callera.lagupophitsoff.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.callera.lagupophitsoff.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (forCurrentFile || cacheMap.hasEntry(url))
					{
						cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);

						// The count is lowered for the current file even if the URL was not
						// queued; the clamp at zero stops it going negative.
						if (forCurrentFile || isQueued(url))
						{
							if (queuedUrls != null)
							{
								queuedUrls.remove(url);
								if (queuedUrls.isEmpty())
								{
									queuedUrls = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}

					}
				}
			}
			else if ("com.callera.lagupophitsoff.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.callera.lagupophitsoff.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (forCurrentFile || cacheMap.hasEntry(url))
					{
						cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);

						String message = intent.getStringExtra("com.callera.lagupophitsoff.extra.ERROR_MESSAGE");
						// A reply with a message is rebroadcast with that message and the URL;
						// otherwise the generic error without a file is sent.
						if (message != null && message.length() > 0)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.callera.lagupophitsoff.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.callera.lagupophitsoff.extra.ERROR_MESSAGE", message).putExtra("com.callera.lagupophitsoff.extra.FILE", url);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							broadcastError();
						}

						if (forCurrentFile || isQueued(url))
						{
							if (queuedUrls != null)
							{
								queuedUrls.remove(url);
								if (queuedUrls.isEmpty())
								{
									queuedUrls = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater after it records a download in another cache file.
	 * Only URLs still queued here lower the active count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.callera.lagupophitsoff.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uri = intent.getStringExtra("com.callera.lagupophitsoff.extra.KEY");
				if (uri != null && uri.length() > 0)
				{
					String path = intent.getStringExtra("com.callera.lagupophitsoff.extra.PATH");
					boolean isAutoplay = intent.getBooleanExtra("com.callera.lagupophitsoff.extra.AUTOPLAY", false);
					// Autoplay was switched off before forwarding when the downloader receiver had
					// already run it, so the completion intent fires at most once.
					if (isAutoplay)
					{
						// call pending intent to invoke autoplay
						PendingIntent onFinish = intent.getParcelableExtra("com.callera.lagupophitsoff.extra.AUTOPLAY_INTENT");
						if (onFinish != null)
						{
							try
							{
								onFinish.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Unable to run on finish callback, ignore
							}
						}
					}

					// Report that the download for this file has finished
					// Also handle download queue items
					if (isQueued(uri))
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(uri);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						broadcastDownloaded(uri, path);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
					else
					{
						// A URL that is not queued still gets a DOWNLOADED broadcast, with no
						// change to the count.
						broadcastDownloaded(uri, path);
					}
				}
			}
			else if ("com.callera.lagupophitsoff.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.callera.lagupophitsoff.extra.KEY");
				if (uri != null && uri.length() > 0)
				{
					// Cancelled and failed updates are not broadcast; they only release a queued
					// URL and lower the count.
					if (isQueued(uri))
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(uri);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.callera.lagupophitsoff.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.callera.lagupophitsoff.extra.KEY");
				if (uri != null && uri.length() > 0)
				{
					if (isQueued(uri))
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(uri);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
