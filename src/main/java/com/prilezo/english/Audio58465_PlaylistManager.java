/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a broadcast. A LOAD reads a playlist file and, if the file is recent
 * enough, keeps the playlist in the static field. An EXPAND builds a full playlist from that
 * stored one plus four string-array resources, and may then save it. A SAVE writes the stored
 * playlist to a file. Every status change is also written to private shared preferences, where the
 * static isLoading, isSaving and isExpanding checks read it, and a CANCEL intent takes effect as
 * soon as it arrives by flagging the running file or expander job.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio58465_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers through getPlaylist and setPlaylist. LOAD and EXPAND
	 * replace it on success, and EXPAND and SAVE read it, so a load or a setPlaylist call has to
	 * come before either of them.
	 */
	static private Playlist					playlist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistFile		playlistFile;
	private volatile PlaylistExpander		playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared. Once it is set, every later LOAD handled by
	 * this instance reports CANCELLED_LOADING and every EXPAND stops at once.
	 */
	private volatile boolean				bCancelled;
	private volatile PlaylistStatus			status	= PlaylistStatus.UNKNOWN;

	public Audio58465_PlaylistManager() {
		super("Audio58465_PlaylistManager");
	}

	/**
	 * Gets the playlist latest loaded or expanded by this service.
	 * 
	 * @return Playlist loaded/expanded by this service.
	 */
	static Playlist getPlaylist() {
		return Audio58465_PlaylistManager.playlist;
	}

	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and is no
	 * older than timeoutMillis; every other path returns null. A timeoutMillis of zero or less
	 * turns the age check off.
	 */
	private Playlist loadPlaylist(String fileName, long timeoutMillis) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
			try {
				// Files older than the given maximum age are not loaded.
				long nDateInMillis = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A cancelled or failed load leaves the status at LOADING, as the caller set it,
				// and the result null.
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					// Age is measured from the time read before loading began. With the one-day
					// default of 86400000 ms, a timestamp 90000000 ms old gives STALE and null,
					// and a future timestamp gives a negative age, which is also STALE.
					long ageMillis = nDateInMillis - playlistFile.timestamp;
					if (timeoutMillis > 0 && (ageMillis < 0 || ageMillis > timeoutMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	static void setPlaylist(Playlist playlist) {
		Audio58465_PlaylistManager.playlist = playlist;
	}

	/**
	 * Saves only when given a playlist and a non-empty file name. A null playlist, a null or empty
	 * name, or an IOException all end at ERROR_SAVING with an error broadcast carrying the file
	 * name, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null)
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Signal playlist save completed.
					Intent broadcast = new Intent();
					broadcast.setAction("com.prilezo.english.Audio58465.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Pass PlaylistManager parameters as Intent extras.
					broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
					// Fall thru to error code.
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Keeps the status in memory for broadcasts and also persists it under the STATUS key. commit
	 * writes before returning, on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.prilezo.english.Audio58465.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends one ERROR broadcast for every failure and cancel case; receivers tell them apart by
	 * the STATUS extra. The file name and playlist ID are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.prilezo.english.Audio58465.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Pass PlaylistManager parameters as Intent extras.
		broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * These checks read the persisted status rather than the instance field, so any component can
	 * call them without holding the service. isLoading and isSaving both also count EXPANDING as
	 * busy.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio58465_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio58465_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio58465_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.prilezo.english.Audio58465.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending file job is flagged cancelled only when no save is under way, so a
		// save in progress keeps going. A running or pending expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING && playlistFile != null)
			if (playlistFile.isRunning() || playlistFile.isPending())
				playlistFile.state = CancelState.CANCELLED;
		if (playlistExpander != null)
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order. A null intent, or one
		// with no recognised action, does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.prilezo.english.Audio58465.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.FILENAME");
				// A caller can send 0 or less here to accept a file of any age.
				final long timeoutMillis = intent.getLongExtra(
						"com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, timeoutMillis);
					// Cancellation is checked first, so even a playlist that finished loading
					// before the CANCEL arrived is discarded.
					if (bCancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist == null) {
						// Signal requested playlist was not loaded.
						Intent broadcast = new Intent();
						broadcast.setAction("com.prilezo.english.Audio58465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Pass PlaylistManager parameters as Intent extras.
						broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
					else if (playlist != null) {
						// Signal requested playlist was loaded.
						Intent broadcast = new Intent();
						broadcast.setAction("com.prilezo.english.Audio58465.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so a receiver calling getPlaylist
						// gets the new playlist. The status stays FRESH, as loadPlaylist set it.
						Audio58465_PlaylistManager.playlist = playlist;
						// Pass PlaylistManager parameters as Intent extras.
						broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.prilezo.english.Audio58465.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The stored playlist serves as the index supplying the ID, name, expand mode,
				// play order, repeat mode and owner of the expanded one.
				final Playlist indexFile = playlist;
				if (indexFile != null) {
					Playlist playlist = null;
					final String indexFileId = indexFile.getId();
					// All four array resource IDs fall back to 0 when absent, and each one is
					// passed to getStringArray, so callers need to supply every one.
					final int filesResId = intent.getIntExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = intent.getIntExtra(
							"com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int ttypesResId = intent.getIntExtra(
							"com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off but a null one does not.
					// SAVE_AFTER_EXPANDING with no file name therefore ends at ERROR_SAVING after
					// the EXPANDED broadcast.
					final boolean bSaveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(
							"com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (bCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, indexFile.getId());
						return;
					}
					else if (indexFile != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(indexFile.getId(), indexFile.getName());
							if (playlistExpander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descrs[] = resources.getStringArray(descrsResId);
								String ttypes[] = resources.getStringArray(ttypesResId);
								playlist = playlistExpander.setExpandMode(indexFile.getExpandMode())
										.setPlayOrder(indexFile.getPlayOrder())
										.setRepeatMode(indexFile.getRepeatMode())
										.setOwner(indexFile.getOwner()).setTracks(files, titles, descrs, ttypes).build();
							}
						}
					}
					// Checked before the result, so a cancel during building wins even when a
					// playlist was produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, indexFileId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Signal requested playlist was expanded.
							Intent broadcast = new Intent();
							broadcast.setAction("com.prilezo.english.Audio58465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the index, so a later SAVE writes it
							// and a later EXPAND uses it as its index.
							Audio58465_PlaylistManager.playlist = playlist;
							// Pass PlaylistManager parameters as Intent extras.
							broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID",
									playlist.getId());
							sendBroadcast(broadcast);
						}
						// Saving runs on the same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVED or ERROR_SAVING.
						if (bSaveAfterExpanding)
							savePlaylist(playlist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, indexFileId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.prilezo.english.Audio58465.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself. It reads the static playlist, which stays
				// null until a LOAD, an EXPAND or setPlaylist fills it.
				savePlaylist(playlist, intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.prilezo.english.Audio58465.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before super queues it, so a CANCEL can
		// reach a job that onHandleIntent is running now.
		if (intent != null)
			if ("com.prilezo.english.Audio58465.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				bCancelled = true;
				if (playlistFile != null)
					playlistFile.state = CancelState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}
}
