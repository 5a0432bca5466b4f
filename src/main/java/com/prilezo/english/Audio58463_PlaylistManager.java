/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a broadcast. LOAD reads a playlist file and keeps it only if it is
 * recent enough. EXPAND builds a full playlist from the loaded one plus four string-array
 * resources, and can save it afterwards. SAVE writes the current playlist to a named file. The
 * playlist is shared through the static currentPlaylist field. Each step's status is also written
 * to SharedPreferences, so other components can poll it through the static is* methods. CANCEL is
 * handled on the main thread in onStartCommand, which flips flags that the worker checks.
 */
package com.prilezo.english;

import android.app.IntentService;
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
public class Audio58463_PlaylistManager extends IntentService {

	/**
	 * Request actions, each with this class's own prefix. LOAD, EXPAND and SAVE are queued for
	 * onHandleIntent; CANCEL takes effect in onStartCommand before queuing.
	 */
	public static final String ACTION_LOAD = "com.prilezo.english.Audio58463.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.prilezo.english.Audio58463.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.prilezo.english.Audio58463.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.prilezo.english.Audio58463.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys, used both to read request parameters and to label the outgoing broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.prilezo.english.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.prilezo.english.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Resource IDs of the four string arrays that EXPAND turns into tracks; each is read with a
	 * default of 0 when the extra is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.prilezo.english.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public Audio58463_PlaylistManager() {
		super("Audio58463_PlaylistManager");
	}

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast send its name, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile fileStore;
	private volatile PlaylistExpander expander;

	// "volatile" for variables updated on the worker thread
	// and read on the main thread
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and outlives a single service run: LOAD and EXPAND
	 * replace it on success, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Returns the restored playlist only when the file reads without cancel or failure and is
	 * fresh, and sets FRESH in that case. Otherwise it returns null with status STALE, NOT_FOUND
	 * or ERROR_LOADING, or leaves status at LOADING when the load ended cancelled or failed
	 * without throwing. A new PlaylistFile is stored in the field first, so a cancel arriving
	 * meanwhile can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist restoredPlaylist = null;
		this.fileStore = new PlaylistFile();
		if (this.fileStore != null) {
			// restore playlist
			try {
				long currentTime = System.currentTimeMillis();

				// read playlist from file
				this.fileStore.load(this, filename);
				if ((!this.fileStore.isCancelled()) && (!this.fileStore.hasFailed())) {
					long fileAge = currentTime - this.fileStore.timestamp;
					// A maxAgeMillisecs of zero or less turns off the age check. For example, with
					// 86400000 and a file saved 25 hours ago, fileAge is 90000000, which is
					// greater, so it is STALE. A negative age (a timestamp later than now) also
					// counts as stale.
					if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// playlist is fresh; return restored playlist
						restoredPlaylist = this.fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) {
				// playlist file does not yet exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return restoredPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status goes SAVING, then SAVED plus a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING plus an error broadcast if save throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			this.fileStore = new PlaylistFile(playlist);
			if (this.fileStore != null) {
				// write playlist to file
				boolean writeOK = false;
				try {
					this.fileStore.save(this, filename);
					// Reached only when save returns normally, so the success broadcast below
					// follows only a completed write.
					writeOK = true;
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				
				if (writeOK) {
					setStatus(PlaylistStatus.SAVED);

					// broadcast file name when playlist saved
					Intent playlistSaved = new Intent();
					playlistSaved.setAction("com.prilezo.english.Audio58463.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(playlistSaved);
				}
			}
		}
	}

	/**
	 * Stores the status both in the field and under key STATUS in this class's preferences file.
	 * commit writes synchronously, so pollers see the new value before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.Audio58463.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as the reason, so callers must call setStatus before this.
	 * The filename and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent error = new Intent();
		error.setAction("com.prilezo.english.Audio58463.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(error);
	}
	
	/**
	 * Reads the persisted status, so it works from any component's context, not only from within
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading, because expansion is part of getting a playlist ready.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus cachedStatus = getStatus(context);
		return (
				(cachedStatus == PlaylistStatus.LOADING)
				||
				(cachedStatus == PlaylistStatus.EXPANDING)
				);
	}

	/**
	 * EXPANDING counts as saving too, since an expand request may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus cachedStatus = getStatus(context);
		return (
				(cachedStatus == PlaylistStatus.SAVING)
				||
				(cachedStatus == PlaylistStatus.EXPANDING)
				);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise it maps the stored name back
	 * to the enum constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus cachedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.prilezo.english.Audio58463.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			cachedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return cachedStatus;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels work that is still pending or running when the service is destroyed. File access is
	 * left alone while the status is SAVING, so a write in progress is allowed to finish.
	 */
	@Override
	public void onDestroy() {
		// if service stopped, cancel and abort
		if ((status != PlaylistStatus.SAVING) && (this.fileStore != null) && ((this.fileStore.isRunning()) || (this.fileStore.isPending()))) {
			// file access can be cancelled while it is in progress
			this.fileStore.state = CancelState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time. Each branch sets a starting status,
	 * does the work, then sets a final status and sends exactly one outcome broadcast; EXPAND may
	 * add a save.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// 1 day
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist restoredPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel flag or a cancelled store is checked before the result is used,
					// so a cancelled load is reported as CANCELLED_LOADING even if a playlist came
					// back.
					if (cancelled || ((this.fileStore != null) && this.fileStore.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (restoredPlaylist != null) {
						if (restoredPlaylist != null) {
							// broadcast file name when playlist loaded
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction("com.prilezo.english.Audio58463.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							Audio58463_PlaylistManager.currentPlaylist = restoredPlaylist;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistLoaded);
						}
					}
					else {
						// broadcast file name when playlist not loaded
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction("com.prilezo.english.Audio58463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status names why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the read ended early without an exception.
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistNotLoaded);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever LOAD or setCurrentPlaylist left here; null leads to
				// ERROR_EXPANDING with no ID.
				Playlist compactPlaylist = Audio58463_PlaylistManager.currentPlaylist;
				String currentPlaylistID = null;
				if (compactPlaylist != null) {
					currentPlaylistID = compactPlaylist.getId();
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test. A save requested with no filename
					// therefore reaches savePlaylist and ends as ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
		
					// get resources needed by the PlaylistExpander
					Playlist expandedPlaylist = null;
					// A cancel that arrived before building skips the expander entirely and
					// returns, after reporting CANCELLED_EXPANDING with the compact playlist's ID.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.getId());
						return;
					}
					else if (compactPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new PlaylistExpander(compactPlaylist.getId(), compactPlaylist.getName());
							
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								// The expanded playlist keeps the compact playlist's ID, name,
								// modes and owner, and takes its tracks from the four resource
								// arrays.
								expandedPlaylist = this.expander
										.setExpandMode(compactPlaylist.getExpandMode())
										.setPlayOrder(compactPlaylist.getPlayOrder())
										.setRepeatMode(compactPlaylist.getRepeatMode())
										.setOwner(compactPlaylist.getOwner())
										.setTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// A cancel that hits the expander while it is building wins over any result it
					// returned.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// broadcast playlist ID when playlist expanded
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.prilezo.english.Audio58463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							Audio58463_PlaylistManager.currentPlaylist = expandedPlaylist;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(playlistExpanded);
						}
						// savePlaylist moves the status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING, with a second broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. This may be the compact loaded playlist if no expand
				// has run.
				Playlist expandedPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(expandedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
				;
			}
		}
	}
	
	// cancel requests are handled here, before they reach the work queue
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy. It sets the flag and cancels the
		// live file store and expander so the worker's checks see them, then stops the service.
		// The intent is still passed to super; if it reaches onHandleIntent, the CANCEL branch
		// there does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (this.fileStore != null) {
				this.fileStore.state = CancelState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
}
