/*
 * Loads a stored playlist, builds one from string-array resources, or writes one to a file, and
 * reports each outcome as a broadcast. The result lives in a static field, which callers set
 * before EXPAND or SAVE and read after a LOADED or EXPANDED broadcast. Each step stores its
 * PlaylistStatus in a volatile field and in private shared preferences, so the static is-helpers
 * can answer from any ContextWrapper without binding. A cancel is recorded in the cancelled flag,
 * the PlaylistFile state and the expander, and each request checks these only after its work
 * returns.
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
 * Runs LOAD, EXPAND and SAVE requests one at a time on a single worker thread. CANCEL is handled
 * on the main thread as it arrives, because a queued cancel would only run after the work it is
 * meant to stop. Actions and the preferences file use the Audio58449 prefix, while the extra keys
 * are shared with Audio58458_PlaylistManager.
 */
public class Audio58449_PlaylistManager extends IntentService {
	
	/**
	 * File object for the load or save in progress. It is replaced on every load and save, and
	 * volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistFile storage = null;
	/**
	 * Last status set; broadcastError and the NOT_LOADED broadcast send it so receivers learn the
	 * reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by EXPAND and kept afterwards, so a later LOAD in the same instance also checks whether
	 * it was cancelled.
	 */
	private volatile PlaylistExpander expander = null;
	/**
	 * Set by CANCEL and never reset in this class, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Shared across requests and callers: EXPAND and SAVE read it, and a successful LOAD or EXPAND
	 * replaces it.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio58449_PlaylistManager(){
		
		super("Audio58449_PlaylistManager");
		
	}
	
	static Playlist getPlaylist() {
		
		return Audio58449_PlaylistManager.currentPlaylist;
		
	}

	/**
	 * The CANCEL intent is still passed to super, so it is queued as well and later reaches the
	 * empty CANCEL branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ((intent != null) && ("com.prilezo.english.Audio58449.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {

			cancelled = true;
			
			if (storage != null) {
				// loadPlaylist checks isCancelled after load returns, so a cancel during the read
				// means no status is set and no playlist is returned.
				storage.state = CancelState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping leads to onDestroy, which cancels again only work that is still pending or
			// running.
			stopSelf();

		}

		return super.onStartCommand(intent, flags, startId);

	}
	
	/**
	 * Returns the stored playlist only if the read completes, is neither cancelled nor failed, and
	 * is not too old. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves the caller's LOADING status when the read was cancelled or failed without an
	 * exception.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		storage = new PlaylistFile();
		
		if (storage != null) {

			try {

				// The time is taken before the read, so a slow load does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				if(!storage.isCancelled() && !storage.hasFailed()) {
				
					long playlistAgeMillisecs = (now - storage.timestamp);
					
					// A maxAge of zero or less turns the age check off, and a timestamp in the
					// future counts as stale. Example: with a max of 86400000, a file saved
					// 90000000 ms ago is STALE and one saved 1000 ms ago is FRESH.
					if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				
				}

			} catch (FileNotFoundException e) {
				// A missing file gets its own status and prints no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		
		return playlist;
		
	}
	
	static void setPlaylist(Playlist playlist) {
		
		Audio58449_PlaylistManager.currentPlaylist = playlist;
		
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. Success sends
	 * PLAYLIST_SAVED with the filename, and an IOException falls through to the same error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);

			storage = new PlaylistFile(playlist);
			
			if (storage != null) {

				try {
					
					storage.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					// Returning here skips the shared error report below.
					return;
					
				} catch (IOException ioe) {
					
					ioe.printStackTrace();

				}
				
			}
			
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}
	
	/**
	 * commit writes synchronously, so a getStatus call right after this one reads the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		SharedPreferences sharedPrefs = getSharedPreferences("com.prilezo.english.Audio58449.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
		
			SharedPreferences.Editor tempEditor = sharedPrefs.edit();
			
			if (tempEditor != null) {
				
				tempEditor.putString("STATUS", newStatus.name());
				
				tempEditor.commit();
				
			}
		
		}

	}
	
	/**
	 * Sends the status current at call time, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction("com.prilezo.english.Audio58449.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcast);
	
	}
	
	/**
	 * These helpers answer from the stored status rather than from a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return (getStatus(context) == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
		
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws for a stored name that is not a
	 * PlaylistStatus constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.prilezo.english.Audio58449.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
			
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;

	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}
	
	/**
	 * A save in progress is left to finish, while load work and expansion still pending or running
	 * are cancelled.
	 */
	@Override
	public void onDestroy () {
		
		if ((status != PlaylistStatus.SAVING) && (storage != null) && ((storage.isPending()) || (storage.isRunning()))) {

			storage.state = CancelState.CANCELLED;

		}

		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {

			expander.cancel();

		}

		super.onDestroy();

	}
	
	/**
	 * Runs on the worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if ("com.prilezo.english.Audio58449.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.FILENAME");

				long maxAgeMillisecs = intent.getLongExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // Max age default: 24 hours
				
				if ((filename == null) || ("".equals(filename))) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
				
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Any one of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a playlist was read.
					if ((cancelled) || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (loadedPlaylist != null) {

						if (loadedPlaylist != null) {

							Intent broadcast = new Intent();
							broadcast.setAction("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The static playlist is set before the broadcast, so a receiver
							// calling getPlaylist finds the new one.
							setPlaylist(loadedPlaylist);

							broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);

						}

					} else {

						// A null result without a cancel sends NOT_LOADED, and STATUS tells the
						// receiver whether the file was stale, missing or unreadable, or still
						// LOADING after a failed read.
						Intent broadcast = new Intent();
						broadcast.setAction("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcast);

					}
				
				}

			} else if ("com.prilezo.english.Audio58449.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND builds on a playlist the caller stored with setPlaylist beforehand.
				// Without one, the request ends as ERROR_EXPANDING with no playlist id.
				Playlist inProgressPlaylist = getPlaylist();
				
				if (inProgressPlaylist != null) {
				
					String playlistId = inProgressPlaylist.getId();

					Playlist finishedPlaylist = null;

					// Each id must name a string-array resource; these four arrays are read in
					// parallel by setTracks.
					int filesResId = intent.getIntExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.FILENAME");

					boolean save = false;
					
					// Only an empty filename blocks saving. A null one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inProgressPlaylist.getId());
						return;
						
					} else if (inProgressPlaylist != null) {
					
						Resources resources = getResources();

						if (resources != null) {
						
							expander = new PlaylistExpander(inProgressPlaylist.getId(), inProgressPlaylist.getName());
							
							if (expander != null) {
							
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander copies the stored playlist's expand mode, play
								// order, repeat mode and owner, then the four arrays. A null
								// result leads to ERROR_EXPANDING below.
								finishedPlaylist = expander.setExpandMode(inProgressPlaylist.getExpandMode())
										.setPlayOrder(inProgressPlaylist.getPlayOrder())
										.setRepeatMode(inProgressPlaylist.getRepeatMode())
										.setOwner(inProgressPlaylist.getOwner())
										.setTracks(files, titles, descriptions, trackTypes)
										.build();

							}
							
						}

					}

					// Checked before the result, so a cancel that arrives during build outranks a
					// finished playlist.
					if ((expander != null) && (expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (finishedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
						if (finishedPlaylist != null) {
							
							Intent broadcast = new Intent();
							broadcast.setAction("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							setPlaylist(finishedPlaylist);

							broadcast.putExtra("com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID", finishedPlaylist.getId());
							sendBroadcast(broadcast);
							
						}
						
						// The save runs in the same worker call after the EXPANDED broadcast, so
						// receivers see PLAYLIST_EXPANDED first.
						if (save) {
							savePlaylist(finishedPlaylist, filename);
						}
						
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					}
					
				} else {
				
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}

			} else if ("com.prilezo.english.Audio58449.PlaylistManager.action.SAVE".equals(action)) {
				
				// SAVE writes whatever playlist was last stored with setPlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getPlaylist();

				String filename = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);

			} else if ("com.prilezo.english.Audio58449.PlaylistManager.action.CANCEL".equals(action)) {

			}

		}

	}

}
