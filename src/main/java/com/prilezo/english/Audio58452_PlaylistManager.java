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
public class Audio58452_PlaylistManager extends IntentService {
	/** Name of the preferences file holding the manager's status. */
	private static final String PREFS_NAME =
			"com.prilezo.english.Audio58452.PlaylistManager";

	/** Default maximum age of a loaded playlist file (one day). */
	private static final long SETTINGS_MAX_LOAD_AGE_MILLISECS = 86400000L;

	/** Broadcast actions. */
	public static final String BROADCAST_PREFIX =
			"com.prilezo.english.Audio58452.PlaylistManager.broadcast.";

	/** Broadcast action: playlist loaded **/
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	/** Broadcast action: playlist not loaded */
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED
			= BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	/** Broadcast action: playlist expanded. */
	protected static final String BROADCAST_PLAYLIST_EXPANDED
			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/** Broadcast action: playlist saved. */
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	/** Broadcast action: error. */
	protected static final String BROADCAST_PLAYLIST_MANAGER_ERROR
			= BROADCAST_PREFIX + "ERROR";

	/**
	 * Each manager class has its own action and broadcast prefixes, so intents meant for one
	 * manager are not matched by another.
	 */
	public static final String ACTION_PREFIX =
			"com.prilezo.english.Audio58452.PlaylistManager.action.";

	/**
	 * Action: Load a playlist file
	 **/
	protected static final String ACTION_LOAD = ACTION_PREFIX
			+ "LOAD";

	/** Action: Expand the current playlist **/
	protected static final String ACTION_EXPAND = ACTION_PREFIX
			+ "EXPAND";

	/** Action: Save the current playlist **/
	protected static final String ACTION_SAVE = ACTION_PREFIX
			+ "SAVE";

	/**
	 * Action: Cancel current activity
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Unlike the action and broadcast prefixes, the extra prefix has no class number, so every
	 * manager class uses the same extra keys.
	 */
	private static final String EXTRA_PREFIX =
			"com.prilezo.english.PlaylistManager.extra.";

	/** Extra: status **/
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";

	/**
	 * Maximum age of file, in milliseconds. After this age, the file is deemed
	 * stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** File resource ID. **/
	protected static final String EXTRA_FILES_RES_ID
			= EXTRA_PREFIX + "FILES_RES_ID";

	/** Track titles resource ID. **/
	protected static final String EXTRA_TITLES_RES_ID
			= EXTRA_PREFIX + "TITLES_RES_ID";

	/** Track descriptions resource ID. **/
	protected static final String EXTRA_DESCRIPTIONS_RES_ID
			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/** Track types resource ID. **/
	protected static final String EXTRA_TRACK_TYPES_RES_ID
			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/** Playlist ID **/
	protected static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	/** Boolean extra: save the playlist (after expanding it?) **/
	protected static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Current playlist. **/
	private static Playlist current;

	/** Playlist manager status. **/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Playlist loader. */
	private volatile PlaylistFile loader;

	/** Playlist expander. */
	private volatile PlaylistExpander expander;

	/**
	 * Whether the playlist manager as a whole (and by extension all the
	 * behaviour it has spawned) has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Gets the current playlist.
	 *
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return current == null ? null : current;
	}

	/**
	 * The constructor for this Android Service class. An Intent Service must
	 * call a super constructor with a String name for the worker thread.
	 */
	public Audio58452_PlaylistManager() {
		// IntentService handles intents one at a time, in arrival order, on a worker thread with
		// this name.
		super("Audio58452_PlaylistManager");
	}

	/**
	 * Loads the playlist file.
	 *
	 * @param filename a filename for the playlist file.
	 * @param maxAgeMilliSecs the MAXIMUM age of file, in milliseconds.
	 * After this
	 * age, the file is deemed stale.
	 * @return a playlist if the file is valid and has contents; null
	 * otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// The clock is read before the file so the time spent reading does not count
				// toward the file's age.
				final long receivedMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is still active or has failed, no status is set here, and null is
				// returned with the status left as the caller set it.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						final long timestamp = loader.timestamp;
						final long age = receivedMillis - timestamp;
						/*
						 * If the maximum age is not positive: ignore age.
						 * Otherwise, it must be within MAX age allowed
						 * (inclusive).
						 */
						final boolean ageCheck = maxAgeMilliSecs <= 0
									  || (age >= 0 && age <= maxAgeMilliSecs);

						// With the default limit of 86400000, a file written 3600000 ms ago
						// passes. One written 90000000 ms ago, or stamped later than now (negative
						// age), is STALE and yields no playlist.
						if (!ageCheck) {
							setStatus(PlaylistStatus.STALE);
						} else {
							// If readPlaylist throws, FRESH is never set and the status becomes
							// ERROR_LOADING.
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param current the playlist.
	 */
	static void setCurrentPlaylist(Playlist current) {
		Audio58452_PlaylistManager.current = current;
	}

	/**
	 * Saves a playlist.
	 *
	 * @param playlist the playlist to save.
	 * @param filename its filename. If null or empty, an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// broadcastError sends the status field, so setStatus must come first in every error path.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets a cancel from onStartCommand reach this writer.
			loader = new PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so receivers that query isSaving find
				// saving finished.
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the status of the playlist manager. It will update the preferences,
	 * too.
	 *
	 * @param status the playlist manager's status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences so broadcastError sees the new status even when
		// no preferences are available. commit writes synchronously, so other components calling
		// getStatus see the new value before any broadcast that follows.
		this.status = status;
		final SharedPreferences settings =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	/**
	 * Broadcasts an error.
	 * Requires {@link #status}. It is for the classes editing/controlling and
	 * receiving playlists.
	 *
	 * @param filename its filename (may be null or empty).
	 * @param playlistId a playlist ID (i.e. the CURRENT playlist, so far).
	 * May be null or empty.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Whether the playlist manager is expanding.
	 *
	 * @param context a context wrapper.
	 * @return For expanding: true. Otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the playlist manager is loading.
	 *
	 * @param context  a context wrapper.
	 * @return For loading and expanding: true. Otherwise false.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and isSaving counts it as saving too.
		return status == PlaylistStatus.LOADING
			   || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the playlist manager is saving.
	 *
	 * @param context a context wrapper.
	 * @return For saving and expanding: true. Otherwise false.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			   || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the status of the playlist manager from preferences.
	 *
	 * @param context  a context wrapper.
	 * @return The status of the playlist manager. It defaults to UNKNOWN if not
	 * found.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is no longer a
			// PlaylistStatus constant, so renaming a constant breaks reading a status saved under
			// the old name.
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
																   PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a write in progress is not cut off when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (
				loader.isRunning() || loader.isPending())) {
			loader.state = CancelState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											SETTINGS_MAX_LOAD_AGE_MILLISECS);
				String filenameLoaded = filename;
				if (filenameLoaded == null || "".equals(filenameLoaded)) {
					/*
					 * No filename: cannot load.
					 */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameLoaded, null);
				} else {
					final Playlist playlist =
							loadPlaylist(filenameLoaded, maxAge);
					// Cancellation is checked only after the read returns, so a cancel that
					// arrives mid-read discards even a fully read playlist and reports
					// CANCELLED_LOADING.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						/*
						 * Loading was cancelled somehow: do NOT load playlist.
						 */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameLoaded, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadCastIntent =
										new Intent();
								broadCastIntent.setAction(
										BROADCAST_PLAYLIST_LOADED);
								broadCastIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								// current changes only on a successful, uncancelled load.
								Audio58452_PlaylistManager.current =
										playlist;
								broadCastIntent.putExtra(EXTRA_FILENAME,
														 filenameLoaded);
								sendBroadcast(broadCastIntent);
							}
						} else {
							final Intent broadCastIntent = new Intent();
							broadCastIntent.setAction(
									BROADCAST_PLAYLIST_NOT_LOADED);
							broadCastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// when the loader reported failure.
							broadCastIntent.putExtra(EXTRA_STATUS,
													 status.name());
							broadCastIntent.putExtra(EXTRA_FILENAME,
													 filenameLoaded);
							sendBroadcast(broadCastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist original =
						Audio58452_PlaylistManager.current;
				String playlistId = null;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = original.getId();
					// Each ID defaults to 0, which is never a valid resource ID, so the caller
					// must supply all four or getStringArray throws Resources.NotFoundException.
					final int resIdFiles
							= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdTitles
							= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescriptions
							= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
												 0);
					final int resIdTrackTypes
							= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename
							= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfter
							= !"".equals(filename)
							  && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						/*
						 * If cancelled, do NOT expand original.
						 */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.getId());
						return;
					} else if (original != null) {
						final Resources resources
								= getResources();
						if (resources != null) {
							expander
									= new PlaylistExpander(original.getId(),
																  original.getName());
							if (expander != null) {
								final String[] files
										= resources.getStringArray(
										resIdFiles);
								final String[] titles
										= resources.getStringArray(
										resIdTitles);
								final String[] descriptions = resources
										.getStringArray(resIdDescriptions);
								final String[] trackTypes
										= resources.getStringArray(
										resIdTrackTypes);
								playlist
										= expander.setExpandMode(original.getExpandMode())
												  .setPlayOrder(original.getPlayOrder())
												  .setRepeatMode(original.getRepeatMode())
								  .setOwner(original.getOwner()).setTracks(
											files, titles, descriptions,
											trackTypes).build();
							}
						}
					}

					// A cancel during the build takes precedence over a built playlist, which is
					// then dropped.
					if (this.expander != null
						&& this.expander.isCancelled()) {
						/*
						 * Expanding was cancelled somehow: do NOT expand
						 * playlist.
						 */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadCastIntent = new Intent();
							broadCastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadCastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// current is replaced before the broadcast so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							Audio58452_PlaylistManager.current = playlist;
							broadCastIntent.putExtra(EXTRA_PLAYLIST_ID,
													 playlist.getId());
							sendBroadcast(broadCastIntent);
						}
						// Saving starts after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio58452_PlaylistManager.current, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Nothing to do here, as onStartCommand handles this.
				 */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// and expander while the worker thread is still busy with an earlier intent. The cancelled
		// flag is never cleared, so every later intent this instance handles sees it set.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			/*
			 * Cancel any running load or expansion and stop the service.
			 */
			cancelled = true;
			if (loader != null) {
				loader.state = CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
