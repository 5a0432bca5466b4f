/*
 * Keeps a map of downloadable audio items and coordinates three helper services, a file
 * downloader, a cache saver and a cache loader, by starting them with intents and listening for
 * their broadcasts. Clients reach the map through the CacheController methods, which forward to
 * the current map, or use the public methods to download, cancel, delete and switch cache files.
 * The fields savingFile, loadingFile, currentFile and pendingPlayFile are shared with the nested
 * receivers: a save or load runs only while its name is recorded, and replies for any other name
 * are ignored. Receivers are registered in onCreate and removed in onDestroy, which then saves the
 * current cache file one last time.
 */
package com.prilezo.english;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheController by forwarding to the map in cache, so a bound client can query and
 * update items directly while downloads, saves and loads run in other services.
 */
public class AudioCacheService extends Service implements CacheController
{
	private final Handler handler = new Handler();
	
	private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Replaced wholesale when the loader reports LOADED and set to null in onDestroy, which is why
	 * every forwarding method below checks it for null.
	 */
	CacheController cache = new AudioCacheMap();
	
	/**
	 * Name of the file the saver is writing, or empty; saveCache ignores a second request for this
	 * same name until the saver's reply clears it.
	 */
	String savingFile;
	/**
	 * Name of the file the loader is reading, or empty; it plays the same role for loadCache as
	 * savingFile does for saveCache.
	 */
	String loadingFile;
	/**
	 * Name of the cache file whose data is now in cache. Only the LOADED reply sets it, so it
	 * stays empty until the first load finishes and requestPlay loads directly until then.
	 */
	String currentFile = "";
	/**
	 * File to load once the current file has been saved; the saver receiver loads it after SAVED,
	 * CANCELLED or ERROR.
	 */
	String pendingPlayFile = "";
	/**
	 * Set true when a load or save is started and false when its reply arrives or the service is
	 * destroyed.
	 */
	boolean loading;
	boolean saving;
	/**
	 * Client listener stored by setListener; the map itself keeps its CacheSaveListener.
	 */
	CacheListener listener;
	
	@Override
	public IBinder onBind (Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder (this);
	}

	/**
	 * Returning true asks Android to call onRebind, rather than onBind, when a client binds again.
	 */
	@Override
	public boolean onUnbind (Intent intent)
	{
		// All clients have unbound with unbindService()
		return true;
	}

	@Override
	public void onCreate ()
	{
		// The map is rebuilt if it is missing or is the EMPTY constant, so the listener below is
		// attached to a map of this service's own.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
			cache = new AudioCacheMap();
		cache.setListener(new CacheSaveListener (this));

		// Register broadcast receivers for the downloader, saver and loader services
		if (downloaderReceiver == null)
		{
			// Listens for the downloader's progress, completion, cancellation and error replies;
			// FileDownloaderReceiver handles each.
			IntentFilter filter = new IntentFilter ("com.prilezo.english.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction ("com.prilezo.english.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction ("com.prilezo.english.FileDownloader.broadcast.CANCELLED");
			filter.addAction ("com.prilezo.english.FileDownloader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver (this);
			if (downloaderReceiver != null)
				registerAppReceiver (downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			// Listens for the saver's three outcomes; AudioCacheSaverReceiver handles each.
			IntentFilter filter = new IntentFilter ("com.prilezo.english.AudioCacheSaver.broadcast.SAVED");
			filter.addAction ("com.prilezo.english.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction ("com.prilezo.english.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService.AudioCacheSaverReceiver (this);
			if (saverReceiver != null)
			{
				registerAppReceiver (saverReceiver, filter);
				// Starting with an empty savingFile lets saveCache's duplicate check pass the
				// first request.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null)
		{
			// Listens for the loader's three outcomes; AudioCacheLoaderReceiver handles each.
			IntentFilter filter = new IntentFilter ("com.prilezo.english.AudioCacheLoader.broadcast.LOADED");
			filter.addAction ("com.prilezo.english.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction ("com.prilezo.english.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver (this);
			if (loaderReceiver != null)
			{
				registerAppReceiver (loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver (BroadcastReceiver receiver, IntentFilter filter)
	{
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it; older versions take no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver (receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver (receiver, filter);
	}

	@Override
	public void onDestroy ()
	{
		// Receivers are removed first, so the reply to the final save below is never handled here.
		// Clearing savingFile before that save also keeps a still-running save of currentFile from
		// causing it to be skipped as a duplicate.
		if (downloaderReceiver != null)
		{
			unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver (saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver (loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// Try to save the current cache to disk
		saveCache (currentFile);

		// Detach the cache's listener and drop the cache
		if (cache != null)
			cache.setListener(null);
		// After this every CacheController query returns its neutral value and every setter does
		// nothing.
		cache = null;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Dispatches on the intent's action; START only brings the service to life so that later
		// commands and binds find it running.
		String action = intent.getAction();
		if (action.equals ("com.prilezo.english.AudioCache.action.START"))
		{
			// Do nothing. This just starts this service's lifecycle.
		}
		else if (action.equals ("com.prilezo.english.AudioCache.action.SAVE_CACHE"))
		{
			// Save the audio cache's persistent data to the file named by
			// the EXTRA_FILENAME field of the incoming intent
			String filename = intent.getStringExtra (EXTRA_FILENAME);
			// A missing or empty name falls back to the default cache file, so a SAVE_CACHE intent
			// without extras still writes somewhere.
			if ((filename == null) || (filename.length() == 0))
				filename = "com.prilezo.english_cache.dat";
			saveCache (filename);
		}
		else if (action.equals ("com.prilezo.english.AudioCache.action.LOAD_CACHE"))
		{
			// Load the audio cache's persistent data from the file named by
			// the EXTRA_FILENAME field of the incoming intent
			String filename = intent.getStringExtra (EXTRA_FILENAME);
			// The same default applies to loading, so save and load without a name use the same
			// file.
			if ((filename == null) || (filename.length() == 0))
				filename = "com.prilezo.english_cache.dat";
			loadCache (filename);
		}
		else if (action.equals ("com.prilezo.english.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals ("com.prilezo.english.AudioCache.action.DOWNLOAD"))
		{
			// Download a file named by the EXTRA_FROM_URI field of the incoming intent
			String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
			// The overwrite extra is read with its literal key, the same key download passes on to
			// the downloader.
			boolean overwrite = intent.getBooleanExtra ("com.prilezo.english.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra (EXTRA_AUTOPLAY, false);
			download (fromUri, overwrite, autoplay);
		}
		else if (action.equals ("com.prilezo.english.AudioCache.action.DELETE"))
		{
			// Delete a file named by the EXTRA_FROM_URI field of the incoming intent
			String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
			deleteCachedFile (fromUri);
		}
		// START_NOT_STICKY means Android does not restart the service on its own after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Each query below forwards to cache and, while cache is null, returns a neutral value: an
	 * empty item, an empty string, false or NONE.
	 */
	@Override
	public final CacheItem getItem(String key)
	{
		return (cache == null) ? CacheItem.empty() : cache.getItem(key);
	}

	@Override
	public final String getCacheDirPath()
	{
		return (cache == null) ? "" : cache.getCacheDirPath();
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		// Stored on the service only; the map's own listener stays the CacheSaveListener set in
		// onCreate or after a load.
		this.listener = listener;
	}

	/**
	 * The setters below are ignored while cache is null.
	 */
	@Override
	public final void setProgress(String fileKey, int progress)
	{
		if (cache != null)
			cache.setProgress(fileKey, progress);
	}

	@Override
	public final void setProgressAndStatus(String fileKey, int progress, CacheState status)
	{
		if (cache != null)
			cache.setProgressAndStatus(fileKey, progress, status);
	}

	@Override
	public final void setStatus(String fileKey, CacheState status)
	{
		if (cache != null)
			cache.setStatus(fileKey, status);
	}

	@Override
	public final void setFilePath(String fileKey, String filePath)
	{
		if (cache != null)
			cache.setFilePath(fileKey, filePath);
	}

	@Override
	public final void setDownloaded(String fileKey, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(fileKey, downloaded);
	}

	@Override
	public final boolean isKnown(String key)
	{
		return (cache == null) ? false : cache.isKnown(key);
	}

	@Override
	public final boolean isCached(String key)
	{
		return (cache == null) ? false : cache.isCached(key);
	}

	@Override
	public final CacheState getStatus(String fileKey)
	{
		return (cache == null) ? CacheState.NONE : cache.getStatus(fileKey);
	}

	@Override
	public final String getFilePath(String fileKey)
	{
		return (cache == null) ? "" : cache.getFilePath(fileKey);
	}

	@Override
	public final String getFileKey(String filePath)
	{
		return (cache == null) ? "" : cache.getFileKey(filePath);
	}

	@Override
	public final String getFileName(String fileKey)
	{
		return (cache == null) ? "" : cache.getFileName(fileKey);
	}

	/*
	 * Public service interface
	 */
	
	public final void requestPlay(String file)
	{
		// Allow only one pending file; reset any previous setting
		if ((file != null) && (file.length() > 0))
		{
			// If a cache file is current, save it first; the pending file is
			// loaded once the saver reports back.
			if ((currentFile != null) && (currentFile.length() != 0))
			{
				// Switching files saves the current one first; for example, with currentFile
				// "a.dat" a request for "b.dat" records "b.dat" as pending and saves "a.dat", and
				// the saver receiver then loads "b.dat".
				if (!file.equals(currentFile))
				{
					// The pending name is recorded even if saveCache skips "a.dat" because a save
					// of it is already running; the reply to that save still triggers the load.
					pendingPlayFile = file;
					saveCache (currentFile);
				}
				else
				{
					// Already the current file; clear any pending request
					pendingPlayFile = "";
				}
			}
			else
			{
				// No current file yet; load the requested one directly
				loadCache (file);
			}
		}
	}
	
	/**
	 * Only an item in DOWNLOADING state makes the downloader receive a CANCEL request; the item's
	 * status changes later, when the downloader's CANCELLED broadcast reaches
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri)
	{
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
		{
			CacheState status = cache.getStatus(fromUri);
			if (status == CacheState.QUEUED)
			{
			}
			else if (status == CacheState.DOWNLOADING)
			{
				Intent intent = new Intent ("com.prilezo.english.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
				intent.putExtra (EXTRA_FROM_URI, fromUri);
				startService (intent);
			}
		}
	}
	
	/**
	 * Returns true when the item is already cached on disk or has been queued for download, and
	 * false for a null cache, an empty URI or no network.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
	{
		// Queue the item for download to the cache directory unless it is already cached
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
		{
			// An item marked cached whose file no longer exists falls through and is downloaded
			// again.
			if (!overwrite && cache.isCached(fromUri))
			{
				String filePath = cache.getFilePath(fromUri);
				File file = new File (filePath);
				if (file.exists())
				{
					// The item is marked READY and ALREADY_IN_CACHE carries the autoplay flag, so
					// a client can play the file without waiting.
					cache.setStatus(fromUri, CacheState.READY);
					
					// Item is already cached; broadcast that
					Intent intent = new Intent();
					intent.setAction(ACTION_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, filePath);
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast (intent);
					
					return true;
				}
			}
			// Without a network the item's status is left unchanged and the call returns false.
			if (NetworkUtils.isNetworkAvailable())
			{
				// Update cache item status
				cache.setStatus(fromUri, CacheState.QUEUED);
				
				// Create the cache directory and store the item's file name in the cache map
				File cacheDir = new File (cache.getCacheDirPath());
				// Creates any missing parent directories; the result is not checked, so an
				// existing directory is fine.
				cacheDir.mkdirs();
				String relFileName = cache.getFileName(fromUri);
				// The path is read back through getFilePath for TO_PATH, so the downloader
				// receives the path as the map stores it for this name.
				cache.setFilePath(fromUri, relFileName);
				
				// Request download to a local file
				Intent downloader = new Intent (this, FileDownloader.class);
				downloader.putExtra (EXTRA_FROM_URI, fromUri);
				downloader.putExtra (EXTRA_TO_PATH, cache.getFilePath(fromUri));
				downloader.putExtra ("com.prilezo.english.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra (EXTRA_AUTOPLAY, autoplay);
				downloader.putExtra ("com.prilezo.english.extra.OVERWRITE", overwrite);
				
				ArrayList<String> unacceptableMimeTypes = new ArrayList <String>();
				unacceptableMimeTypes.add("text/html");
				downloader.putStringArrayListExtra("com.prilezo.english.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				
				startService (downloader);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for any cached key, even one with an empty path, and false otherwise. An
	 * existing file is deleted by FileDeleteTask, whose DeleteCallback receives the key and path;
	 * a file already gone just has the item marked not downloaded and READY.
	 */
	public final boolean deleteCachedFile(String fileKey)
	{
		if ((cache != null) && (fileKey != null) && (fileKey.length() > 0))
		{
			if (cache.isCached(fileKey))
			{
				String filePath = cache.getFilePath(fileKey);
				if ((filePath != null) && (filePath.length() > 0))
				{
					File file = new File(filePath);
					if (file.exists())
					{
						FileDeleteTask task = new FileDeleteTask (new DeleteCallback (this, fileKey, filePath));
						task.execute(filePath);
					}
					else
					{
						cache.setDownloaded(fileKey, false);
						cache.setStatus(fileKey, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Actions and extras of the broadcasts this service sends; clients filter on these actions
	 * with the DEFAULT category.
	 */
	public static final String ACTION_DOWNLOADING = "com.prilezo.english.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.prilezo.english.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_STATUS_CHANGE = "com.prilezo.english.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_ERROR = "com.prilezo.english.AudioCache.broadcast.ERROR";
	public static final String ACTION_ALREADY_IN_CACHE = "com.prilezo.english.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_CANCELLED = "com.prilezo.english.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_DELETED = "com.prilezo.english.AudioCache.broadcast.DELETED";
	public static final String ACTION_SAVED = "com.prilezo.english.AudioCache.broadcast.SAVED";
	public static final String ACTION_LOADED = "com.prilezo.english.AudioCache.broadcast.LOADED";
	public static final String EXTRA_FROM_URI = "com.prilezo.english.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.prilezo.english.extra.TO_PATH";
	public static final String EXTRA_FILE = "com.prilezo.english.extra.FILE";
	public static final String EXTRA_FILENAME = "com.prilezo.english.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.prilezo.english.extra.AUDIO_CACHE";
	public static final String EXTRA_STATUS = "com.prilezo.english.extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE = "com.prilezo.english.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = "com.prilezo.english.extra.AUTOPLAY";
	
	/**
	 * Sends ERROR with an empty EXTRA_FILE, so a receiver cannot tell which file failed; saver and
	 * loader errors, and download errors without a message, go this way.
	 */
	final void broadcastError ()
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast (intent);
	}

	/**
	 * The status travels as its enum name, so a receiver can turn it back with CacheState.valueOf.
	 */
	final void broadcastStatusChange (String fileKey, CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fileKey);
		sendBroadcast (intent);
	}

	final void broadcastDownloading (String fileKey, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileKey);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		sendBroadcast (intent);
	}

	final void broadcastDownloaded (String fileKey, String filePath, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileKey);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast (intent);
	}
	
	final void broadcastErrorMessage (String fileKey, String error)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		intent.putExtra(EXTRA_FILE, fileKey);
		sendBroadcast (intent);
	}
	
	/**
	 * DELETED carries both the key and the path of the removed file.
	 */
	final void broadcastDeleted (String fileKey, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileKey);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		sendBroadcast (intent);
	}

	/**
	 * The map is sent as an AudioCacheMap extra; this cast holds because cache is only ever set to
	 * a new AudioCacheMap or to the map the loader returns. A different name while a save runs
	 * starts a second save and overwrites savingFile, so only the later reply is acted on.
	 */
	private void saveCache (String filename)
	{
		if ((filename != null) && (filename.length() > 0) && (cache != null))
		{
			// Start the async file saving service unless this file is already being saved
			if (!filename.equals(savingFile))
			{
				Intent service = new Intent (this, AudioCacheSaver.class);
				service.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
				service.putExtra(EXTRA_FILENAME, filename);
				saving = true;
				savingFile = filename;
				startService(service);
			}
		}
	}
	
	/**
	 * Loading the pending file here also clears it, so the saver receiver does not load it a
	 * second time.
	 */
	final void loadCache (String filename)
	{
		if ((filename != null) && (filename.length() > 0) && (cache != null))
		{
			// Start the async file loading service unless this file is already being loaded
			if (!filename.equals(loadingFile))
			{
				Intent service = new Intent (this, AudioCacheLoader.class);
				service.putExtra(EXTRA_FILENAME, filename);
				loading = true;
				loadingFile = filename;
				startService(service);
				
				// The requested file is being loaded now, so it is no longer pending
				if (filename.equals(pendingPlayFile))
					pendingPlayFile = "";
			}
		}
	}
	
	/**
	 * SAVED, LOADED and CANCELLED carry only the file name, taken from the saver or loader reply.
	 */
	final void broadcastSaved (String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast (intent);
	}
	
	final void broadcastLoaded (String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast (intent);
	}
	
	final void broadcastCancelled (String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast (intent);
	}
	
	final void broadcastErrorFile (String file)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast (intent);
	}
	
	/*
	 * Service broadcast receivers
	 */
	
	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		public AudioCacheSaverReceiver (AudioCacheService ctlr)
		{
			super();
			service = ctlr;
		}

		/**
		 * A reply counts only when its name equals savingFile; stale replies from earlier saves
		 * are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.prilezo.english.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(service.savingFile)))
				{
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
					// All three outcomes clear the save state and then load any pending file, so a
					// failed or cancelled save still goes on to the requested file.
					if ((service.pendingPlayFile != null) && (service.pendingPlayFile.length() > 0))
					{
						service.loadCache(service.pendingPlayFile);
						service.pendingPlayFile = "";
					}
				}
			}
			else if ("com.prilezo.english.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(service.savingFile)))
				{
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFile = "";
					if ((service.pendingPlayFile != null) && (service.pendingPlayFile.length() > 0))
					{
						service.loadCache(service.pendingPlayFile);
						service.pendingPlayFile = "";
					}
				}
			}
			else if ("com.prilezo.english.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(service.savingFile)))
				{
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					if ((service.pendingPlayFile != null) && (service.pendingPlayFile.length() > 0))
					{
						service.loadCache(service.pendingPlayFile);
						service.pendingPlayFile = "";
					}
				}
			}
		}
	}

	public static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		public AudioCacheLoaderReceiver (AudioCacheService ctlr)
		{
			super();
			service = ctlr;
		}

		/**
		 * As with the saver, only replies whose name equals loadingFile are acted on.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.prilezo.english.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(service.loadingFile)))
				{
					service.currentFile = filename;
					// The loaded map replaces the old one and becomes current, so the listener
					// must be attached again on the line below or its changes would not reach the
					// service.
					service.cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if (filename.equals(service.pendingPlayFile))
						service.pendingPlayFile = "";
					service.cache.setListener(new CacheSaveListener(service));
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			}
			else if ("com.prilezo.english.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(service.loadingFile)))
				{
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			}
			else if ("com.prilezo.english.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(service.loadingFile)))
				{
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
	}

	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		public FileDownloaderReceiver (AudioCacheService ctlr)
		{
			super();
			service = ctlr;
		}

		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.prilezo.english.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Only URIs the map already knows are updated; replies for unknown items are
				// dropped.
				if ((fromUri != null) && (fromUri.length() > 0) && service.cache.isKnown(fromUri))
				{
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
					service.broadcastDownloading(fromUri, filePath);
				}
			}
			if ("com.prilezo.english.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0) && service.cache.isKnown(fromUri))
				{
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					// The item is marked downloaded before its status changes, and the autoplay
					// flag from the request comes back here and is passed on to clients.
					service.cache.setDownloaded(fromUri, true);
					service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					service.broadcastDownloaded(fromUri, filePath, autoplay);
				}
			}
			else if ("com.prilezo.english.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A cancellation only updates the status; no AudioCache broadcast is sent for it.
				if ((fromUri != null) && (fromUri.length() > 0) && service.cache.isKnown(fromUri))
					service.cache.setStatus(fromUri, CacheState.CANCELLED);
			}
			else if ("com.prilezo.english.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0) && service.cache.isKnown(fromUri))
				{
					service.cache.setStatus(fromUri, CacheState.ERROR);
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// Sends the downloader's message when there is one, otherwise the generic
					// error with no file.
					if ((errorMessage != null) && (errorMessage.length() > 0))
						service.broadcastErrorMessage(fromUri, errorMessage);
					else
						service.broadcastError();
				}
			}
		}
	}
}
