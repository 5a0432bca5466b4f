package com.prilezo.english;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio58454_PlaylistManager extends IntentService
{
	// State variables...
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because these are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistFile   fileStore;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL start command and never cleared in this class, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	// Variables to hold the current playlist...
	private static Playlist currentPlaylist;
	
	/**
	 * Constructor...
	 */
	public Audio58454_PlaylistManager()
	{
		// The name given to IntentService becomes the name of its worker thread.
		super("Audio58454_PlaylistManager");
	}

	/**
	 * Retrieve the current playlist...
	 * 
	 * @return The current Playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Load a playlist from persistent store, if it exists...
	 * 
	 * @param filename The name of the file holding the playlist should be used.
	 * 
	 * @param maxAge The maximum age a playlist can be before it is considered as "stale" or
	 *               out of date, forcing it to be regenerated.
	 * 
	 * @return The Playlist if one existed, is not in error, and is not too old, null otherwise.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		// Assume we don't succeed in loading the playlist...
		Playlist pl = null;
		
		fileStore = new PlaylistFile();
		if ( fileStore != null )
		{
			try
			{
				// Get the timestamp, and compare against the maxAge provided.
				// A playlist that is too old will be jettisoned, as it is out of date...
				final long ctime = System.currentTimeMillis();
				// ctime is read before the load, so time spent reading the file does not count
				// toward its age.
				fileStore.load(this, filename);
				
				// If the load file operation was neither cancelled nor failed...
				if ( !fileStore.isCancelled() && !fileStore.hasFailed() )
				{
					final long age = ctime - fileStore.timestamp;
					
					// A maxAge of zero or less turns the age check off. A negative age, from a
					// timestamp later than ctime, counts as stale. With the default ONE_DAY, a
					// file written 25 hours ago has an age of 90,000,000, which is over
					// 86,400,000, so it is STALE and null is returned.
					if ( maxAge <= 0 || ( age >= 0 && age <= maxAge ) )
					{
						pl = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		//
		// Return the playlist we (maybe!) loaded...
		//
		return pl;
	}
	
	/**
	 * Set the current Playlist...
	 * 
	 * @param playlist The new current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to persistent store...
	 * 
	 * @param playlist The playlist to save.
	 * 
	 * @param filename The name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, is rejected up front and reported as
		// ERROR_SAVING with no save attempted.
		final boolean valid = playlist != null && filename != null && !"".equals(filename);
		if ( valid )
		{
			// We may be able to save the playlist to persistent store.
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing fileStore means a later cancel or onDestroy acts on this save, not on an
			// earlier load.
			fileStore = new PlaylistFile(playlist);
			
			// Save the file... If we were successful, update the local
			// store, and broadcast the successful save...
			try
			{
				fileStore.save(this, filename);
				// PLAYLIST_SAVED is broadcast only after save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
				intent.setAction(
						"com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.prilezo.english.PlaylistManager.extra.FILENAME", 
						filename);
				
				// Broadcast the intent...
				this.sendBroadcast(intent);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				// broadcastError reads the status field, so setStatus must run first for receivers
				// to see ERROR_SAVING.
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set the status of the manager.
	 * 
	 * @param newStatus The new status of this manager, also stored in the preferences.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// Update the internal status...
		status = newStatus;
		
		// Save the current status of the manager..
		final SharedPreferences prefs =
				this.getSharedPreferences(
						"com.prilezo.english.Audio58454.PlaylistManager", 
						Context.MODE_PRIVATE);
		
		// Each manager class keeps its status in a preferences file named with its class number,
		// so two managers never overwrite each other's status.
		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				// Save the playlist manager's state...
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message.
	 * 
	 * @param filename The filename that caused this error.
	 * 
	 * @param playlistId The playlistId that caused this error.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.prilezo.english.Audio58454.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.prilezo.english.PlaylistManager.extra.STATUS", 
				status.name());
		if ( filename != null )
			intent.putExtra(
					"com.prilezo.english.PlaylistManager.extra.FILENAME", 
						filename);
		
		if ( playlistId != null )
			intent.putExtra(
					"com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID", 
						playlistId);
		
		// Broadcast the intent...
		this.sendBroadcast(intent);
	}
	
	/**
	 * Return the expansion busy status of this playlist manager...
	 * 
	 * @param ctxt The current context of the activity requesting the status
	 * 
	 * @return If the playlist manager is currently expanding, return true, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctxt)
	{
		// Reads the persisted status rather than the field, so it needs no running instance; a
		// value left behind by an ended process is still returned.
		return ( getStatus(ctxt) == PlaylistStatus.EXPANDING );
	}
		
	/**
	 * Return the loading or expansion busy status of this playlist manager...
	 * 
	 * @param ctxt The current context of the activity requesting the status
	 * 
	 * @return If the playlist manager is currently loading or expanding, return true, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt)
	{
		final PlaylistStatus status = getStatus(ctxt);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
		
	/**
	 * Return the saving or expansion busy status of this playlist manager...
	 * 
	 * @param ctxt The calling activity's context.
	 * 
	 * @return If the playlist manager is currently saving or expanding, return true, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxt)
	{
		final PlaylistStatus status = getStatus(ctxt);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
		
	/**
	 * Return the current status of the playlist manager.
	 * 
	 * @param ctx The context to use to retrieve preferences values.
	 * 
	 * @return The stored PlaylistStatus, or UNKNOWN if none was stored.
	 */
	private static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read the stored status of the manager..
		final SharedPreferences prefs =
				ctx.getSharedPreferences(
						"com.prilezo.english.Audio58454.PlaylistManager", 
						Context.MODE_PRIVATE);
		
		if ( prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the file operation is not cancelled, so a save can complete even
		// as the service is destroyed.
		if ( status != PlaylistStatus.SAVING )
		{
			// If a fileStore exists, and is busy, cancel the operation in progress...
			if ( fileStore != null && ( fileStore.isRunning() || fileStore.isPending() ) )
				fileStore.state = CancelState.CANCELLED;
		}
		
		// If the expander is busy, stop it...
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				Context context = this;
		        
				// LOADING is persisted before any work so isLoadingOrExpanding reports true while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
					
				// Max Age is specified in milliseconds...
				final long maxAge = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								ONE_DAY );
				
				// If a valid filename was passed in...
				if ( filename != null && !"".equals(filename) )
				{
					final Playlist pl = loadPlaylist(filename, maxAge);
						
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if ( cancelled || 
						 ( fileStore != null && fileStore.isCancelled() ) ||
						 ( expander  != null && expander.isCancelled()  ) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ( pl == null )
					{
						// Send a message to indicate the playlist couldn't be read from persistent
						// store...
						
						final Intent msgIntent = new Intent();
						// The STATUS extra carries the reason left by loadPlaylist: NOT_FOUND,
						// STALE, ERROR_LOADING, or still LOADING if the load reported failure
						// without throwing.
						msgIntent.setAction(
								"com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra(
								"com.prilezo.english.PlaylistManager.extra.STATUS", 
								status.name());
						msgIntent.putExtra(
								"com.prilezo.english.PlaylistManager.extra.FILENAME", 
									filename);
							
						// Broadcast the intent...
						context.sendBroadcast(msgIntent);
					}
					else if ( pl != null )
					{
						// Send a message to indicate the playlist has been loaded...
						
						currentPlaylist = pl;
						
						final Intent msgIntent = new Intent();
						msgIntent.setAction(
								"com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_LOADED");
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra(
								"com.prilezo.english.PlaylistManager.extra.FILENAME", 
									filename);
						
						// Broadcast the intent...
						context.sendBroadcast(msgIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist pl = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works from the static current playlist, which must already have been
				// set by a LOAD, an earlier EXPAND or setCurrentPlaylist.
				final Playlist gpl = (Playlist)currentPlaylist;

				String playlistId = null;
				if ( gpl != null )
				{
					playlistId = gpl.getId();
					
					final Context context = this;
					
					// All four array ids are required; 0 is never a valid resource id, and
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					final int filesArrayId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0 );
					final int titlesArrayId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0 );
					final int descriptionsArrayId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0 );
					final int trackTypesArrayId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0 );
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					
					// Save after expanding only if the flag is set and the filename is not empty;
					// savePlaylist rejects a null filename itself.
					final boolean valid =
							!"".equals(filename) ? 
									intent.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING, 
											false) : false;
					
					// A cancel received before this point skips building altogether.
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, gpl.getId());
					}
					else if ( gpl != null )
					{
						// Expand the playlist...
						
						final Resources resources = context.getResources();
						if ( resources != null )
						{
							// Build the expanded playlist from the current one and the
							// string array resources passed in with the intent...
							
							expander = new PlaylistExpander(
									gpl.getId(),
									gpl.getName());
							
							if ( expander != null )
							{
								final String[] filesArray =
										resources.getStringArray(
												filesArrayId);
								final String[] titlesArray = 
										resources.getStringArray(
												titlesArrayId);
								final String[] descriptionsArray = 
										resources.getStringArray(
												descriptionsArrayId);
								final String[] trackTypesArray = 
										resources.getStringArray(
												trackTypesArrayId);
								
								// Type, order, mode and position are copied from the current
								// playlist; the tracks come from the four string arrays.
								pl = expander
										.setExpandMode(gpl.getExpandMode())
										.setPlayOrder(gpl.getPlayOrder())
										.setRepeatMode(gpl.getRepeatMode())
										.setOwner(gpl.getOwner())
										.setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}
					
					// Checked after building, so a cancel that arrives while the expander runs
					// wins over any result.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if ( pl == null && !cancelled )
					{
						// Send a message to indicate the playlist couldn't be expanded...
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if ( pl != null )
					{
						// PLAYLIST_EXPANDED is sent and currentPlaylist replaced before the
						// optional save, so receivers see the expansion before PLAYLIST_SAVED or a
						// save error.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Send a message to indicate the playlist has been expanded...
						if ( pl != null )
						{
							final Intent msgIntent = new Intent();
							msgIntent.setAction(
									"com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Send the current playlist the method is working with...
							currentPlaylist = pl;
							msgIntent.putExtra(
									"com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID", 
									pl.getId());
							
							// Broadcast the intent...
							context.sendBroadcast(msgIntent);
						}
						
						// If requested, save the expanded playlist for later use.
						if ( valid )
						{
							savePlaylist(pl, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// If no current playlist exists, savePlaylist turns this into ERROR_SAVING and
				// broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist((Playlist)currentPlaylist, intent.getStringExtra(
						EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand...
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
		// worker, so cancellation is applied here rather than waiting in the queue.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;
			if ( fileStore != null )
				fileStore.state = CancelState.CANCELLED;
			if ( expander != null )
				expander.cancel();
			// stopSelf with no start id stops the service regardless of intents still queued.
			this.stopSelf();
		}
		
		// Passing the CANCEL intent on to super still queues it for onHandleIntent, where it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * There are 86,400,000 milliseconds in a 24 hour period 
	 * (86,400 seconds * 1000 msecs / second).
	 */
	private static final long ONE_DAY = 86400000l;
	
	// All the actions this service can perform...
	
	private static final String ACTION_CANCEL = 
			"com.prilezo.english.Audio58454.PlaylistManager.action.CANCEL";
	/**
	 * Action names include the class number, so each manager accepts only its own; the extra keys
	 * carry none and are the same for every manager.
	 */
	private static final String ACTION_LOAD = 
			"com.prilezo.english.Audio58454.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.prilezo.english.Audio58454.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.prilezo.english.Audio58454.PlaylistManager.action.SAVE";
	
	// All the parameters this service supports...
	
	/**
	 * An extra used to specify the playlist's name. 
	 * Used during the ACTION_LOAD, ACTION_EXPAND & ACTION_SAVE actions...
	 */
	private static final String EXTRA_FILENAME = 
			"com.prilezo.english.PlaylistManager.extra.FILENAME";
	
	/**
	 * An extra used to specify the maximum age in milliseconds a playlist
	 * can be before it is considered as "stale" or out-of-date. By default, 
	 * it is considered to be 1 day (24 hours) before it is timed out.
	 * Used during the ACTION_LOAD action.  
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * An extra used to specify the playlist was just expanded, and it should be
	 * persisted to storage for later reloading.
	 * Used during the ACTION_EXPAND action.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * An extra used to specify the resource ID of the R.array.files being
	 * used to expand the playlist being worked with.
	 * 
	 * Used during the ACTION_EXPAND action.
	 */
	private static final String EXTRA_FILES_RES_ID = 
			"com.prilezo.english.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * An extra used to specify the resource ID of the R.array.titles being
	 * used to expand the playlist being worked with.
	 * 
	 * Used during the ACTION_EXPAND action.
	 */
	private static final String EXTRA_TITLES_RES_ID = 
			"com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An extra used to specify the resource ID of the R.array.descriptions being
	 * used to expand the playlist being worked with.
	 * 
	 * Used during the ACTION_EXPAND action.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An extra used to specify the resource ID of the R.array.track_types being
	 * used to expand the playlist being worked with.
	 * 
	 * Used during the ACTION_EXPAND action.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";

}
