/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast carrying the filename, playlist id or status. The
 * working playlist sits in a static field that load and expand replace and save writes out, so
 * expand and save act on whatever was last stored there. Each status change is also written to
 * private shared preferences, so other components can query progress through the static helpers.
 * Cancel requests are caught in onStartCommand on the main thread and flagged through volatile
 * fields that the worker checks.
 */
package com.prilezo.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio58467_PlaylistManager
	extends IntentService {

	// playlist actions:
	private static final String ACTION_LOAD =
		"com.prilezo.english.Audio58467.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.prilezo.english.Audio58467.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.prilezo.english.Audio58467.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.prilezo.english.Audio58467.PlaylistManager.action.CANCEL";

	// broadcast actions:
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
		"com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
		"com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
		"com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
		"com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_ERROR =
		"com.prilezo.english.Audio58467.PlaylistManager.broadcast.ERROR";

	// extras:
	private static final String EXTRA_FILENAME =
		"com.prilezo.english.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.prilezo.english.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.prilezo.english.PlaylistManager.extra.STATUS";

	// preferences:
	private static final String PREFS_PLAYLIST_MANAGER =
		"com.prilezo.english.Audio58467.PlaylistManager";
	private static final String PREF_STATUS =
		"STATUS";

	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;	// 24 hr

	/**
	 * Set only by a cancel request on the main thread and read by the worker; volatile makes the
	 * write visible across threads. Nothing clears it, so after a cancel every later load or
	 * expand handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the stored preference, and
	 * error broadcasts read it for their status extra.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each load or save; onDestroy and cancel requests mark it cancelled from the main
	 * thread.
	 */
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance and is shared with the rest of the package
	 * through the getter and setter.
	 */
	private static Playlist currentPlaylist;

	public Audio58467_PlaylistManager() {
		super("Audio58467_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the file into a new store and returns its playlist, or null when the file is stale,
	 * missing or unreadable, or the store was cancelled or failed. Status becomes FRESH only on
	 * success; a cancelled or failed store returns null without a new status, so it stays LOADING
	 * as the caller set it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long now;

		this.playlistStore = new PlaylistFile();
		if (this.playlistStore == null) { return null; }

		try {
			now = System.currentTimeMillis();
			this.playlistStore.load(this, playlistFilename);
			if (!this.playlistStore.isCancelled() &&
				!this.playlistStore.hasFailed()) {
				// it's okay to proceed

				if (maxAgeMillisecs > 0) {		// < 1 ==> no limit
					// Age of the saved file. Example: with the default limit of 86,400,000 ms and
					// a file saved 90,000,000 ms ago, the age exceeds the limit and the result is
					// STALE. A negative age means a timestamp in the future and is treated as
					// stale too.
					long expiration = now - this.playlistStore.timestamp;
					if (expiration < 0 || expiration > maxAgeMillisecs) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = this.playlistStore.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException fileNotEx) {
			// A missing file gets its own status, so receivers can tell it apart from a read
			// error; both cases return null.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new store and broadcasts PLAYLIST_SAVED with the filename. A
	 * null playlist, a null or empty filename, or an IOException ends instead in ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
			filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		// SAVING is set before the store is created, so onDestroy sees it and leaves a save in
		// progress uncancelled.
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistStore = new PlaylistFile(playlist);
		if (this.playlistStore == null) { return; }
		try {
			this.playlistStore.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);

			Intent updateCompleteIntent = new Intent();
			updateCompleteIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			updateCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

			updateCompleteIntent.putExtra(EXTRA_FILENAME, filename);

			this.sendBroadcast(updateCompleteIntent);
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, then persists the enum name with commit(), which writes
	 * synchronously, so a readStatus from another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reads this.status for the status extra, so callers set the failure status first; a null
	 * filename or id is simply left out of the intent.
	 */
	private void broadcastError(
		String playlistFilename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFilename != null)
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		this.sendBroadcast(errorIntent);
	}

	/**
	 * These static queries read the persisted status rather than the instance field, so they work
	 * from any component holding a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Defaults to UNKNOWN when nothing has been stored; the stored string is only ever written by
	 * setStatus as status.name(), so valueOf maps it back to the same constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The first block marks an active store cancelled unless a save is under way, so stopping
		// the service does not cut off a save; the second cancels a pending or running expander.
		// Each do-while(false) lets its checks exit early with break.
		do {
			if (this.status == PlaylistStatus.SAVING) break;
			if (this.playlistStore == null) break;
			if (!this.playlistStore.isPending() && !this.playlistStore.isRunning()) break;

			this.playlistStore.state = CancelState.CANCELLED;
		} while (false);

		do {
			if (this.expander == null) break;
			if (!this.expander.isPending() && !this.expander.isRunning()) break;

			this.expander.cancel();
		} while (false);

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) { return; }

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);

			// The age limit defaults to 24 hours when the extra is absent; a value below 1
			// disables the check in loadPlaylist.
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(playlistFilename, null);
				return;
			}

			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

			// Cancellation wins over the result. A cancel flag, a cancelled store, or a cancelled
			// expander left from an earlier expand all turn the outcome into CANCELLED_LOADING,
			// even if a playlist was read.
			if (this.cancelled ||
				(this.playlistStore != null && this.playlistStore.isCancelled()) ||
				(this.expander != null && this.expander.isCancelled())) {

				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(playlistFilename, null);

			} else if (playlist != null) {
				if (playlist != null) {
					Intent updateCompleteIntent = new Intent();
					updateCompleteIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					updateCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The loaded playlist replaces the shared one before the broadcast goes out,
					// so receivers can fetch it through getCurrentPlaylist.
					Audio58467_PlaylistManager.currentPlaylist = playlist;
					updateCompleteIntent.putExtra(EXTRA_FILENAME, playlistFilename);

					this.sendBroadcast(updateCompleteIntent);
				}
			} else {
				// Reached for stale, missing or unreadable files and for a failed store; the
				// status extra, as loadPlaylist left it, tells receivers which.
				Intent updateCompleteIntent = new Intent();
				updateCompleteIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				updateCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

				updateCompleteIntent.putExtra(EXTRA_STATUS, this.status.name());
				updateCompleteIntent.putExtra(EXTRA_FILENAME, playlistFilename);

				this.sendBroadcast(updateCompleteIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);

			// Expand works on the shared playlist, so a load or setCurrentPlaylist call must come
			// first; otherwise it ends in ERROR_EXPANDING with neither filename nor id.
			Playlist playlist = Audio58467_PlaylistManager.currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int typesResId = 0;
			String playlistFilename = "";
			boolean savePlaylistWhenExpanded = false;

			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}

			playlistId = playlist.getId();
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename also passes this test, since only the empty string is excluded; a
			// requested save then reaches savePlaylist, which reports ERROR_SAVING for it.
			if (!"".equals(playlistFilename)) {
				savePlaylistWhenExpanded =
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			// The do-while(false) lets each failed step break out with expandedPlaylist still
			// null, which falls through to ERROR_EXPANDING below.
			do {
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.getId());
					return;
				}

				if (playlist == null) {
					break;
				}

				Resources resources = this.getResources();
				if (resources == null) {
					break;
				}

				this.expander = new PlaylistExpander(
					playlist.getId(), playlist.getName());
				if (this.expander == null) {
					break;
				}

				// Each of the four resource ids must name a string array; the arrays are passed
				// together to the expander, which builds the tracks from them.
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] types = resources.getStringArray(typesResId);

				// The expanded playlist copies expand mode, play order, repeat mode and owner from
				// the current one, and takes its id and name through the constructor.
				expandedPlaylist = expander.setExpandMode(playlist.getExpandMode())
											.setPlayOrder(playlist.getPlayOrder())
											.setRepeatMode(playlist.getRepeatMode())
											.setOwner(playlist.getOwner())
											.setTracks(files, titles, descriptions, types)
											.build();
			} while (false);

			// A cancelled expander takes precedence over any playlist it may have built, so a
			// cancelled expansion never replaces the shared playlist.
			if (this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);

			} else if (expandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);

				if (expandedPlaylist != null) {
					Intent updateCompleteIntent = new Intent();
					updateCompleteIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					updateCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

					Audio58467_PlaylistManager.currentPlaylist = expandedPlaylist;
					updateCompleteIntent.putExtra(EXTRA_PLAYLIST_ID,
											expandedPlaylist.getId());

					this.sendBroadcast(updateCompleteIntent);
				}

				// The save runs only after the expanded playlist has been published and broadcast,
				// so a save failure does not undo the expansion.
				if (savePlaylistWhenExpanded) {
					this.savePlaylist(expandedPlaylist, playlistFilename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here as well, so isSavingOrExpanding reports it even while
			// savePlaylist rejects its input; a missing filename or empty shared playlist ends in
			// ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);

			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(
				Audio58467_PlaylistManager.currentPlaylist, playlistFilename);

		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still inside a long load or expand rather than waiting behind it. The cancel
		// intent is still passed to super, queued, and later ignored by onHandleIntent; stopSelf
		// then stops the service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = CancelState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
