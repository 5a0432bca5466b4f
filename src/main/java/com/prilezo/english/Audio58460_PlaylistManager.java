/*
 * Serves playlist requests on the IntentService worker thread, one intent at a time, dispatching
 * on the action. LOAD reads a playlist file and rejects it when stale. EXPAND merges the in-memory
 * playlist with four string-array resources, and SAVE writes the in-memory playlist out. The
 * static currentPlaylist links the three, so EXPAND and SAVE depend on an earlier successful LOAD
 * or setCurrentPlaylist. Progress is kept in the status field and in shared preferences named with
 * this class's own prefix, which the static is* helpers read. Outcomes go out as CATEGORY_DEFAULT
 * broadcasts. A CANCEL is acted on in onStartCommand before it is queued.
 */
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
 * An IntentService that offloads work to/from the playlist file in response to
 * requests coming via Intents. The work it performs includes loading, saving
 * and, if needed, expanding. The work is done on a worker thread.
 */
public class Audio58460_PlaylistManager extends IntentService
{
	/** Current status, also stored in the shared preferences. */
	private volatile PlaylistStatus              status               = PlaylistStatus.UNKNOWN;

	/** Reads and writes the playlist file. */
	private volatile PlaylistFile                playlistFile;

	/** Merges the current playlist with metadata arrays. */
	private volatile PlaylistExpander            playlistExpander;

	/** Set when a cancel request arrives. */
	private volatile boolean                     cancelled;

	/** Only instance in a given JVM. */
	private static Playlist                      currentPlaylist      = null;

	/** Name of the shared preferences holding the status. */
	private static final String                  PREFERENCES_NAME     = "com.prilezo.english.Audio58460.PlaylistManager";

	/** Preference key of the status. */
	private static final String                  PREF_STATUS          = "STATUS";

	/**
	 * These extra keys share one prefix without the class-specific part found in the action and
	 * broadcast strings below.
	 */
	private static final String                  EXTRA_PLAYLIST_ID    = "com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID";

	private static final String                  EXTRA_FILENAME       = "com.prilezo.english.PlaylistManager.extra.FILENAME";

	/**
	 * When absent, LOAD falls back to 86,400,000 ms (1000 * 60 * 60 * 24, one day). Zero or a
	 * negative value turns the age check off.
	 */
	private static final String                  EXTRA_MAX_AGE_MILLISECS   = "com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String                  EXTRA_STATUS         = "com.prilezo.english.PlaylistManager.extra.STATUS";

	/**
	 * Ids of the parallel string arrays read by EXPAND. An absent extra becomes 0, for which
	 * getStringArray throws Resources.NotFoundException, and nothing here catches it.
	 */
	private static final String                  EXTRA_FILES_RES_ID   = "com.prilezo.english.PlaylistManager.extra.FILES_RES_ID";

	private static final String                  EXTRA_TITLES_RES_ID       = "com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID";

	private static final String                  EXTRA_DESCRIPTIONS_RES_ID = "com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String                  EXTRA_TRACK_TYPES_RES_ID  = "com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Takes effect only if the EXPAND intent's filename is not the empty string.
	 */
	private static final String                  EXTRA_SAVE_AFTER_EXPANDING = "com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * All actions except CANCEL are handled in onHandleIntent. CANCEL is intercepted in
	 * onStartCommand first.
	 */
	private static final String                  ACTION_EXPAND        = "com.prilezo.english.Audio58460.PlaylistManager.action.EXPAND";

	private static final String                  ACTION_LOAD          = "com.prilezo.english.Audio58460.PlaylistManager.action.LOAD";

	private static final String                  ACTION_SAVE          = "com.prilezo.english.Audio58460.PlaylistManager.action.SAVE";

	private static final String                  ACTION_CANCEL           = "com.prilezo.english.Audio58460.PlaylistManager.action.CANCEL";

	/**
	 * ERROR and PLAYLIST_NOT_LOADED include the status name under EXTRA_STATUS to explain the
	 * outcome.
	 */
	private static final String                  BROADCAST_ERROR      = "com.prilezo.english.Audio58460.PlaylistManager.broadcast.ERROR";

	private static final String                  BROADCAST_PLAYLIST_EXPANDED = "com.prilezo.english.Audio58460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String                  BROADCAST_PLAYLIST_LOADED   = "com.prilezo.english.Audio58460.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String                  BROADCAST_PLAYLIST_NOT_LOADED = "com.prilezo.english.Audio58460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String                  BROADCAST_PLAYLIST_SAVED    = "com.prilezo.english.Audio58460.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public Audio58460_PlaylistManager( )
	{
		// Used to name the worker thread, important only for debugging.
		super("Audio58460_PlaylistManager");
	}

	/**
	 * @return Most recently loaded playlist, possibly null.
	 */
	static Playlist getCurrentPlaylist( )
	{
		return Audio58460_PlaylistManager.currentPlaylist;
	}

	/**
	 * @param filename
	 *           Name of the playlist file.
	 * @param maxAgeOfPlaylist
	 *           If positive, the maximum number of milliseconds allowed since
	 *           the playlist was written.
	 * @return The loaded playlist, or null if it is missing, stale or could not
	 *         be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeOfPlaylist)
	{
		long playlistCreationDate;

		Playlist pL = null;

		// Held in the field so onStartCommand and onDestroy can mark the read cancelled while it
		// is under way.
		playlistFile = new PlaylistFile( );
		if (playlistFile != null)
		{
			try
			{
				// Taking the time before reading means a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis( );
				playlistFile.load(this, filename);

				// If the file reports cancellation or failure without throwing, pL stays null and
				// no status is set, leaving LOADING from onHandleIntent.
				if ( !(playlistFile.isCancelled( ) || playlistFile.hasFailed( )))
				{
					playlistCreationDate = playlistFile.timestamp;
					// A future timestamp, or an age above the limit, counts as stale. For example,
					// with the default limit, an age of 100,000,000 ms exceeds 86,400,000, so the
					// status is STALE. A non-positive limit bypasses this check.
					if ((maxAgeOfPlaylist > 0
							&& ((now - playlistCreationDate < 0) || now
									- playlistCreationDate > maxAgeOfPlaylist)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// This is the only path that returns a playlist. Every other outcome
						// returns null.
						pL = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				// This catch must precede the IOException one, because FileNotFoundException is a
				// subclass of it and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace( );
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pL;
	}

	/**
	 * @param playlistManager
	 *           The playlist to keep in memory.
	 */
	static void setCurrentPlaylist(Playlist playlistManager)
	{
		Audio58460_PlaylistManager.currentPlaylist = playlistManager;
	}

	/**
	 * @param playlistManager
	 *           The playlist to store.
	 * @param filename
	 *           The filename to store it in.
	 */
	private void savePlaylist(Playlist playlistManager, String filename)
	{
		// With a null playlist or a null or empty filename, no write happens, and the method ends
		// in ERROR_SAVING with an error broadcast.
		if (playlistManager != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The field is visible to onDestroy, which does not cancel it while the status is
			// SAVING.
			playlistFile = new PlaylistFile(playlistManager);

			if (playlistFile == null)
			{
				return;
			}

			try
			{
				// After a successful write, SAVED is stored before broadcasting, and returning
				// skips the error handling below.
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent( );
				i.setAction(Audio58460_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(Audio58460_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(i);
				return;
			}
			catch (IOException e)
			{
				// The exception is logged, and the request then ends through the shared
				// ERROR_SAVING path.
				e.printStackTrace( );
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * @param status
	 *           The new status, also written to the shared preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				Audio58460_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit( );
			if (e != null)
			{
				e.putString(Audio58460_PlaylistManager.PREF_STATUS, status.name( ));
				// commit is synchronous, so the stored status is already updated for readStatus
				// when this method returns.
				e.commit( );
			}
		}
	}

	/**
	 * @param filename
	 *           The playlist filename, or null.
	 * @param playlistId
	 *           The playlist id, or null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent( );
		i.setAction(Audio58460_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reports the status field as it stands, which is why callers set the error
		// status before calling this.
		i.putExtra(Audio58460_PlaylistManager.EXTRA_STATUS, status.name( ));

		if (filename != null)
		{
			i.putExtra(Audio58460_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			i.putExtra(Audio58460_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

	/**
	 * @param cw
	 *           Context used to read the stored status.
	 * @return True if expanding the playlist; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		return Audio58460_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param cw
	 *           Context used to read the stored status.
	 * @return True if loading or expanding the playlist; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = Audio58460_PlaylistManager.readStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param cw
	 *           Context used to read the stored status.
	 * @return True if saving or expanding the playlist; false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = Audio58460_PlaylistManager.readStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param cw
	 *           Context used to read the stored status.
	 * @return The status stored in the shared preferences, or UNKNOWN.
	 */
	private static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(
				Audio58460_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// If nothing has been stored yet, UNKNOWN is returned.
		if (sp != null && sp.contains(Audio58460_PlaylistManager.PREF_STATUS))
		{
			// Only PlaylistStatus names can be stored here, because valueOf throws
			// IllegalArgumentException on any other string.
			s = PlaylistStatus.valueOf(sp.getString(
					Audio58460_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name( )));
		}
		return s;
	}

	@Override
	public void onCreate( )
	{
		super.onCreate( );
	}

	@Override
	public void onDestroy( )
	{
		// A running or pending read is cancelled, but a file operation is left alone while the
		// status is SAVING, so a write can complete.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending( ) || playlistFile.isRunning( )))
		{
			playlistFile.state = CancelState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending( ) || playlistExpander.isRunning( )))
		{
			// Any pending or running expansion is cancelled regardless of status.
			playlistExpander.cancel( );
		}
		super.onDestroy( );
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The worker thread handles queued intents sequentially, so requests queued as LOAD, then
		// EXPAND, then SAVE run in that order.
		if (intent != null)
		{
			final String action = intent.getAction( );

			if (Audio58460_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Storing LOADING up front lets isLoadingOrExpanding return true throughout the
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(Audio58460_PlaylistManager.EXTRA_FILENAME);
				long maxAgeOfPlaylist = intent.getLongExtra(
						Audio58460_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist;
					playlist = loadPlaylist(filename, maxAgeOfPlaylist);

					// Any of the three cancel signals discards the result, even when a playlist
					// was read successfully.
					if (cancelled
							|| ((playlistFile != null) && playlistFile.isCancelled( ))
							|| ((playlistExpander != null) && playlistExpander.isCancelled( )))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ((playlist == null) == false)
					{
						if ((playlist == null) == false)
						{
							Intent i = new Intent( );
							i.setAction(Audio58460_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is updated before broadcasting, so
							// getCurrentPlaylist already returns the loaded playlist when
							// receivers react.
							Audio58460_PlaylistManager.currentPlaylist = playlist;

							i.putExtra(Audio58460_PlaylistManager.EXTRA_FILENAME, filename);

							sendBroadcast(i);
						}
					}
					else
					{
						// EXTRA_STATUS explains the miss: NOT_FOUND, STALE, ERROR_LOADING, or
						// LOADING if the file failed without throwing.
						Intent i = new Intent( );
						i.setAction(Audio58460_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Audio58460_PlaylistManager.EXTRA_STATUS, status.name( ));
						i.putExtra(Audio58460_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				}
			}
			else if (Audio58460_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already in memory.
				Playlist playlistOriginal = Audio58460_PlaylistManager.currentPlaylist;

				Playlist playlistAssembled = null;
				if (playlistOriginal != null)
				{
					// Saved so later cancel or error broadcasts can identify the original
					// playlist.
					String previousPlaylistId = playlistOriginal.getId( );
					int filesResId = intent.getIntExtra(
							Audio58460_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							Audio58460_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							Audio58460_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId = intent.getIntExtra(
							Audio58460_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent
							.getStringExtra(Audio58460_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding;

					// A null filename still passes because only the empty string is excluded.
					// savePlaylist later turns that into ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) == false
							&& intent
									.getBooleanExtra(
											Audio58460_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
											false);

					// If a cancel has already arrived, the request stops here without building
					// anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistOriginal.getId( ));
						return;
					}
					else if (playlistOriginal != null)
					{
						Resources resources = getResources( );
						if (resources != null)
						{
							// Stored in the field ahead of build so a cancel can reach it during
							// the build.
							playlistExpander = new PlaylistExpander(
									playlistOriginal.getId( ), playlistOriginal.getName( ));

							if (playlistExpander != null)
							{
								// Parallel metadata arrays: file names, titles, descriptions, track types.
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Copies the original's id, name, expand mode, play order, repeat
								// mode and owner, and supplies tracks from the four parallel
								// arrays.
								playlistAssembled = playlistExpander
										.setExpandMode(playlistOriginal.getExpandMode( ))
										.setPlayOrder(playlistOriginal.getPlayOrder( ))
										.setRepeatMode(playlistOriginal.getRepeatMode( ))
										.setOwner(playlistOriginal.getOwner( ))
										.setTracks(fileNames, titles, descriptions, trackTypes)
										.build( );
							}
						}
					}

					// A cancel noticed after build wins, so the built playlist is dropped and
					// currentPlaylist keeps the original.
					if (playlistExpander != null && playlistExpander.isCancelled( ))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
					}
					else
					{
						if (playlistAssembled == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, previousPlaylistId);
						}
						else
						{
							// The status and the static are both updated before broadcasting, so
							// receivers find the expanded playlist in place.
							setStatus(PlaylistStatus.EXPANDED);
							if ((playlistAssembled == null) == false)
							{
								Intent i = new Intent( );
								i.setAction(
										Audio58460_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								Audio58460_PlaylistManager.currentPlaylist = playlistAssembled;
								i.putExtra(Audio58460_PlaylistManager.EXTRA_PLAYLIST_ID,
										playlistAssembled.getId( ));
								sendBroadcast(i);
							}

							// The follow-up save overwrites the status with SAVING and then SAVED
							// or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlistAssembled, filename);
							}
						}
					}
				}
				else
				{
					// No playlist is in memory, so the error broadcast has neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio58460_PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra(Audio58460_PlaylistManager.EXTRA_FILENAME);
				// Writes the current in-memory playlist. If there is none, the result is
				// ERROR_SAVING.
				savePlaylist(Audio58460_PlaylistManager.currentPlaylist, filename);
			}
			else if (Audio58460_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called on the main thread for each incoming intent before it is queued, so a cancel can
		// reach work already running on the worker.
		final String actionCancel = Audio58460_PlaylistManager.ACTION_CANCEL;

		if (intent != null && actionCancel.equals(intent.getAction( )))
		{
			// Read by the worker thread. It remains true for the rest of this instance's lifetime.
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = CancelState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel( );
			}

			// Requests that the service stop, which leads to onDestroy.
			stopSelf( );
		}
		// The cancel intent is still handed to the superclass and queued, where onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
