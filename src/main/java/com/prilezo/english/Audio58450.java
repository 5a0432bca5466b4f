/*
 * Shows a bundled audio playlist as a list with playback controls and drives a bound AudioService
 * that does the playing. onCreate either builds the playlist directly from resource arrays or,
 * when it is expandable, asks Audio58450_PlaylistManager to load a saved copy; the reply arrives
 * through a broadcast receiver. onStart binds the player service and registers three receivers,
 * which onStop removes again. PlayerServiceConnection and mergeWithServicePlaylist reconcile the
 * screen's playlist with the service's, and several controls and the playback receiver act only
 * while isPlayingPlaylist holds. Shuffle and repeat modes live in shared preferences and are
 * pushed into both playlists when changed. Track details are fetched by background tasks whose
 * callbacks fill the trackInfo fields and open the info dialog.
 */
package com.prilezo.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio58450 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Passed to setAutoResume when the service connection hands over or adopts a playlist.
     */
    private static boolean enabled = true;
    /**
     * Shared by all instances. onCreate asks it whether the action bar's home button should act as
     * up for the list screen.
     */
    private static ActionBarHomeUpHelper homeUpHelper = new ActionBarHomeUpHelper();
    private PlaylistLoadTask loadTask;
    CacheController playlistLoader;

    //======================================================================

	int themeId = -1;
	/**
	 * Resource array ids for the playlist's files, titles, descriptions and track types. The same
	 * ids feed both the direct build in onCreate and the expansion request in expandPlaylist.
	 */
	private static final int PLAYLIST_FILES_RES_ID = R.array.Audio58450_track_files;
	private static final int PLAYLIST_TITLES_RES_ID = R.array.Audio58450_track_titles;
	private static final int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Audio58450_track_descriptions;
	private static final int PLAYLIST_TYPES_RES_ID = R.array.Audio58450_track_types;
	/**
	 * Name given to every playlist this screen builds, both the direct build and the expansion
	 * shell.
	 */
	private static final String PLAYLIST_KEY = "Audio58450/playlist_451449_492409_58450";

    /**
     * The screen's playlist. Playlist-manager replies replace it wholesale, and so does the
     * service connection when the service already holds the same list.
     */
    Playlist playlist;
    /**
     * List scroll state restored by onRestoreInstanceState and applied once, then cleared, in
     * onResume.
     */
    private Parcelable savedListState;
    boolean showingTrackInfo;
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * When true, onCreateOptionsMenu keeps the refresh action. It is set for expandable playlists
     * and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that a spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the item is found.
     */
    private boolean showRefreshProgress;
    private boolean playlistIsExpandable;
    private int lastRotation = -1;
    /**
     * True only for a start without saved state. The first list update or service connection that
     * sees both a playlist and a service may then start track 0, and it clears the flag.
     */
    boolean firstLoad;
    private Toast toast = null;
    /**
     * Added to list positions to get playlist indices. It keeps its default of 0 here, so list
     * positions equal playlist indices.
     */
    private int positionOffset;
    /**
     * Last title passed to setTrackTitle. It is saved across recreation, and the playback receiver
     * compares it with the no-track text to decide whether to blank the title.
     */
    String statusText;
    /**
     * Feature switches that decide which share and sound entries appear in the menus and whether
     * their actions run. All start true.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareMenuVisible = true;

	//======================================================================
	
	@Override
	public void onBackPressed() {
    	// Reports the back press to ActivityTracker before the default handling finishes the
    	// screen.
    	ActivityTracker.onBackPressed(this);
    	super.onBackPressed();
	}
	
	//======================================================================
	
	final void hideProgressIndicator() {
		// Removes the spinner from the refresh action and drops any pending request, so a later
		// onCreateOptionsMenu won't show it again.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		showRefreshProgress = false;
	}
	
	//======================================================================
	
	private void showProgressIndicator() {
		// Show the progress once the refresh action exists
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			showRefreshProgress = false;
		} else {
			// There is no refresh item yet, either because the menu isn't created or because
			// refresh was removed. The request is remembered so onCreateOptionsMenu calls back
			// here once the item exists.
			showRefreshProgress = true;
		}
	}
	
	//----------------------------------------------------------------------
	
	TrackInfoTask trackInfoTask;
	
	//----------------------------------------------------------------------
	
	int trackInfoScrollY;
	
	//======================================================================
	
	String trackInfoTitle;
	/**
	 * Text shown by the track-info dialog. The result callbacks fill these fields, and
	 * onSaveInstanceState saves them so onPrepareDialog can refill a recreated dialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	//----------------------------------------------------------------------
	
	AudioService audioService;
	/**
	 * Item whose details are being fetched. It is set before the fetching dialog is shown, read by
	 * onPrepareDialog, cleared by the result callbacks and saved across recreation.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * True while the cache service connection is up.
	 */
	boolean serviceFlag;
	/**
	 * Cached lazily by setCurrentTime. The blink callback and stopBlinking do nothing until it is
	 * set.
	 */
	TextView currentTimeView;

	/**
	 * Inflated body of the info dialog, created once in onCreateDialog and refilled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;

    private TextView totalTimeView;

    /**
     * Dialog ids passed to showDialog and removeDialog and handled by onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_DETAILS = 0;
	private static final int DIALOG_INFO = 2;
	private static final int DIALOG_FETCHING_INFO = 3;
    /**
     * serviceBound is set by the connection callback. bindingRequested marks a bindService call
     * still pending, so onStart does not bind twice. onStop unbinds when either flag is set.
     */
    boolean serviceBound = false;
    private boolean bindingRequested = false;

    private Audio58450$PlaylistManagerReceiver playlistManagerReceiver;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop.
     * The null checks there keep each one from being registered twice.
     */
    private Audio58450$SetRingtoneReceiver setRingtoneReceiver;
    private Audio58450$AudioServiceReceiver audioServiceReceiver;

	//======================================================================
	
    boolean updatePending = false;
    
    //======================================================================
    
    private final Handler handler = new Handler();
	
	//======================================================================
	
	Runnable progressRunnable = new Runnable() { 
	    // updateProgress posts this once a second while the service plays, and each run schedules
	    // the next one.
	    public void run() { 
	    	updateProgress();
	    } 
	};

    //======================================================================
	
    final void updateProgress() {
    	// The seek bar is looked up again on each call because onStop clears the field. A missing
    	// bar makes the whole update a no-op.
    	seekBar =
    			(SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
        	// The controls are live only when the service plays this screen's playlist. Otherwise
        	// the bar is disabled and its progress left as it is.
        	if (audioService != null && isPlayingPlaylist()) {
        		seekBar.setEnabled(true);
        		if (audioService.isPrepared()) {
        			seekBar.setMax(audioService.getDuration());
        			// If this is the first progress update,
        			// update the track title
        			if (trackTitleView == null) {
        				setTrackTitle(
        						 audioService.getNowPlayingText());
        			}
        			int position = audioService.getPosition();
        			// A value of -1 marks an unknown position or duration, and both fall back to
        			// the zero time instead of formatting a negative value.
        			if (position != -1) {
        				seekBar.setProgress(position);
        				setCurrentTime(TimeFormatter.format(position));
        			} else {
        				seekBar.setProgress(0);
        				setCurrentTime("0:00");
        			}
        			int duration = audioService.getDuration();
        			if (duration != -1) {
        				setTotalTime(TimeFormatter.format(duration));
        			} else {
        				setTotalTime("0:00");
        			}
        			// Post a progress update if playing
        			if (audioService.isPlaying()) {
            			seekBar.postDelayed(progressRunnable, 1000L);
        			}
        		} else {
        			seekBar.setProgress(0);
        		}
        		// A fresh listener is installed on each update. It only forwards the user's drags,
        		// not these setProgress calls.
        		seekBar.setOnSeekBarChangeListener(
        				new SeekBarChangeListener(this));
        		updatePlayPauseButtons(audioService.isPlaying());
        	} else {
        		seekBar.setEnabled(false);
        	}
    	}
    }

	//----------------------------------------------------------------------

	SeekBar seekBar;

	//======================================================================
    
    final void savePlaylist() {
    	// Parks the playlist in the manager's static slot and asks the manager to write the JSON
    	// file. The slot is set before startService, so it already holds this playlist when the
    	// service handles the intent.
    	Intent intent = new Intent(
    			"com.prilezo.english.Audio58450.PlaylistManager.action.SAVE",
				null, this, Audio58450_PlaylistManager.class);
		intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME",
				"Audio58450_playlist.json");
		Audio58450_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    //======================================================================
    
    private void setTotalTime(String time) {
    	// The view is cached once found. While the layout lacks it, each call looks it up again
    	// and does nothing.
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total); 
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(time);
    	}
    }
    
    //----------------------------------------------------------------------
    
    void setCurrentTime(String time) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current); 
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(time);
    	}
    }
    
    //----------------------------------------------------------------------
    
    final void setTrackTitle(String trackTitle) {
    	// statusText is stored even when the view is missing, so the title still reaches
    	// onSaveInstanceState and the receiver's checks.
    	statusText = trackTitle;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(trackTitle);
    	}
    }

	//----------------------------------------------------------------------
	
	void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and when the service plays this screen's list.
		// For example, while the service plays another screen's list, this screen keeps the play
		// button.
		boolean isPlayingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton =
	    			(ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton =
	    			(ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	//----------------------------------------------------------------------
	
	ProgressTimer progressTimer =
		new ProgressTimer(new ProgressTimerCallback(this));

	//----------------------------------------------------------------------
	
	final void stopBlinking() {
		// This needs currentTimeView to be cached. The view is made visible again because a blink
		// may have left it invisible.
		if (progressTimer != null && currentTimeView != null) {
			progressTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	//----------------------------------------------------------------------
	
	final void startBlinking() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}
	
	//----------------------------------------------------------------------
	
	final void resetProgress() {
		// Used when playback stops: it rewinds the bar and the current time but leaves the total
		// time and the buttons to the caller.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	//----------------------------------------------------------------------
	
	final boolean isFileCached(String uri) {
		// False without a cache service or with a null or empty URI. Otherwise it checks whether
		// the file the cache service maps the URI to exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}

	//----------------------------------------------------------------------
	
	void playTrack(int position) {
		// Update the playlist's current track index
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The adapter item at the position only gates the request. The service receives the index,
		// not the item.
		AudioItem currentItem =
				(AudioItem)getListAdapter().getItem(
						position);
		if (currentItem != null && audioService != null) {
			// The service gets this screen's playlist first, so TRACK_INDEX refers to it.
			// Auto-resume is switched off before the play request.
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next prepared updateProgress set the title
			// from the service.
			trackTitleView = null;
			// When the service isn't bound yet, the screen binds with the same play intent. The
			// connection callback then updates progress.
			if (serviceBound) {
				updateProgress();
			} else {
				bindingRequested = true;
				bindService(intent, playerConnection, 
						Context.BIND_AUTO_CREATE);
			}
		}
	}
    
    //======================================================================
    
    private boolean isCellularPhone() {
		// Check for a phone
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as not a
		// phone.
		if (telephonyManager == null || 
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
    	return false;
    }

	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws, even when the
	 * name is needed only for an error toast.
	 */
	private String getTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw (new IllegalArgumentException(
					"Invalid type: " + ringtoneType));
		}
		return typeName;
	}

	//----------------------------------------------------------------------
	
	private void setRingtone(int trackIndex, int ringtoneType) {
		// If the external storage isn't available,
		// show an error and return
		String state = Environment.getExternalStorageState();
		// This is checked first, so without mounted external storage no playlist or item check
		// runs.
		if (! Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(Audio58450.this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}
		// Make sure the playlist exists
		if (playlist != null) {
			// Get the selected item
			AudioItem item = null;
			// An invalid index leaves the item null, which ends in the could-not-get-item toast.
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				// Make sure the selected item isn't a live stream
				if (item.getTrackType().isLiveStream()) {
	            	Toast.makeText(Audio58450.this,
	            			getString(R.string.unable_to_set_live_stream,
	            					getTypeName(ringtoneType)),
	            			Toast.LENGTH_LONG)
	            			.show();
					return;
				}
				// Make sure this is a cellular phone
				if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
		            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
		            		Toast.LENGTH_LONG).show();
					return;
				}
				// Start the service to set the ringtone
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The service gets the item, the playlist's folder and the sound type. Its reply
				// comes back as a broadcast to SetRingtoneReceiver.
				intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM",
						item);
				intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER",
						playlist.getFolder());
				intent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(intent);
			} else {
	            Toast.makeText(this, R.string.error_could_not_get_selected_item,
	            		Toast.LENGTH_LONG).show();
			}
		} else {
            Toast.makeText(this, R.string.error_no_playlist,
            		Toast.LENGTH_LONG).show();
		}
	}
	
	//======================================================================
	
	private final String formatTrackLabel(AudioItem item) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI
		// for links, and wraps the result in the listening_to string. For example, title A with no
		// artist, album B and year Y gives "A (B, Y)". An item without a title uses its URI alone.
		String label = "";
		String title = null;
		String album = null;
		String artist = null;
		String genre = null;
		boolean hasTitle = false;
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasGenre = false;
		if (item != null) {
			title = item.getTitle();
			hasTitle = title != null &&
					title.length() > 0;
			if (hasTitle) {
				artist = item.getArtist();
				hasArtist = artist != null &&
						artist.length() > 0;
				album = item.getAlbum();
				hasAlbum = album != null &&
						album.length() > 0;
				// The variable named genre holds the item's year.
				genre = item.getYear();
				hasGenre = genre != null &&
						genre.length() > 0;
				if (hasArtist || hasAlbum || hasGenre) {
					label = title + " (";
					if (hasArtist) {
						label += artist;
						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasGenre) {
							label += ", " + genre;
						}
					} else if (hasAlbum) {
						label += album;
						if (hasGenre) {
							label += ", " + genre;
						}
					} else if (hasGenre) {
						label += genre;
					}
					label += ")";
				} else {
					label = title;
				}
				// A link's URI is appended only in the titled branch. An untitled item already
				// shows its URI once.
				if (item.isLink()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.getUri();
				}
			} else {
				boolean hasName = false;
				String name = item.getUri();
				hasName = name != null &&
						name.length() > 0;
				if (hasName) {
					label = item.getUri();
				}
			}
		}
		// A null item or an empty label is still wrapped in listening_to.
		return getString(
				R.string.listening_to, label);
	}

	//======================================================================
    
	private ServiceConnection playerConnection = new PlayerServiceConnection(this); 
    
	/**
	 * Connection for the cache service. Its callback sets audioCacheService, which each use in
	 * this screen checks for null first.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection(this); 

	//======================================================================

	@Override
	public void onClick(View view) {
		// Dispatches by view id. Each control checks for the service or playlist it needs and,
		// without it, does nothing or shows a toast.
		if (view != null) {
			int viewId = view.getId();
	    	if (viewId == R.id.play) {
				// Play hands the screen's playlist to the service again and asks it to play the
				// playlist's current index, or 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.prilezo.english.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio58450");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go through the service only when it plays this list. Otherwise
				// they move the playlist's current index locally and redraw the rows, and without
				// a playlist they show a toast.
				if (isPlayingPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	        		Toast.makeText(this, R.string.error_no_playlist,
	        				Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	        		Toast.makeText(this, R.string.error_no_playlist,
	        				Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// The toggle starts from the stored preference, not from the playlist's own order.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for each step.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
				}
			}
		}
	}

	//======================================================================
	/*
	 * Respond to the user's selection from the context menu.
	 * @param item the selected item
	 * @return true if the selection was processed
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The menu item id carries the list position and the group id picks the action. An id of
		// -1 or an unhandled group goes to the superclass.
		boolean processed = true;
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			// For example, list position 3 with an offset of 0 addresses playlist index 3.
			itemIndex += positionOffset;
			switch (item.getGroupId()) {
			case 1:
				// The feature switches are checked again here, not only when the menu is built.
				if (ringtoneEnabled) {
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationSoundEnabled) { 
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
						    String label = formatTrackLabel(audioItem);
						    // When the label is empty, the app title is used in its place.
						    if (label.length() == 0) {
						    	label = getString(R.string.listening_to,
						    			MenuHelper.getAppTitle(this, themeId));
						    }
							intent = new Intent(Intent.ACTION_SEND);
						    intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, label);
						} else {
				            Toast.makeText(Audio58450.this,
				            		R.string.error_could_not_get_selected_item,
				            		Toast.LENGTH_LONG)
				            		.show();
						}
					} else {
			            Toast.makeText(Audio58450.this, R.string.error_no_playlist,
			            		Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						selectedItem.getTrackType().isLiveStream();
						// The item is stored for onPrepareDialog, which starts the fetch when the
						// fetching dialog is shown.
						pendingTrackInfo = selectedItem;
						showDialog(DIALOG_FETCHING_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					// Only downloadable, non-live items are handled. With a bound cache service
					// the call is direct; otherwise a DOWNLOAD intent starts the service. Group 11
					// asks for autoplay and group 12 does not.
					if (selectedItem != null && selectedItem.isDownloadable() &&
							!selectedItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, true);
						} else {
				        	Intent intent = new Intent(
	    					"com.prilezo.english.AudioCache.action.DOWNLOAD", null,
	    					getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.prilezo.english.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra("com.prilezo.english.extra.AUTOPLAY", true);
			    	    	startService(intent);
						}
						Analytics.trackEvent("Audio", "Play", "Audio58450");
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isDownloadable() &&
							!selectedItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, false);
						} else {
				        	Intent intent = new Intent(
	    					"com.prilezo.english.AudioCache.action.DOWNLOAD", null,
	    					getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.prilezo.english.extra.FROM_URI",
									selectedItem.getUri());
							intent.putExtra("com.prilezo.english.extra.AUTOPLAY", false);
			    	    	startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service. Without it, nothing
				// happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the item at the index.
				playTrack(itemIndex);
				Analytics.trackEvent("Audio", "Play", "Audio58450");
				break;
			case 15:
				playTrack(itemIndex);
				Analytics.trackEvent("Audio", "Play", "Audio58450");
				break;
			case 16:
				// Pause (group 16) and stop (group 17) apply only when the service plays this list
				// and the chosen item is its current track.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemIndex)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemIndex)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// Group 18 rewinds. For the current track of this playing list it also seeks
					// to 0, and in every case with a cache service it resets the stored progress
					// for the URI. The rows redraw only when something changed.
					boolean progressChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUriAt(itemIndex), 0);
						}
						progressChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUriAt(itemIndex), 0);
						progressChanged = true;
					}
					if (progressChanged) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						// Deletion goes straight to a bound cache service, or else through a
						// DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.getUri());
						} else {
				        	Intent intent = new Intent(
			    					"com.prilezo.english.AudioCache.action.DELETE", null,
			    					getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.prilezo.english.extra.FROM_URI",
									selectedItem.getUri());
			    	    	startService(intent);
						}
					}
				}
				
				break;
			default:
				processed = super.onContextItemSelected(item);
			}
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	//======================================================================
	
	private ImageView backgroundImage;
	
	/**
	 * Set by CacheServiceConnection when the cache service binds.
	 */
	AudioCacheService audioCacheService;

	//======================================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	//======================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls are inflated before the button lookups below, and the saved state is read
		// before deciding whether to load a playlist.
		super.onCreate(savedInstanceState);
	    // Set the content view
		setContentView(R.layout.audio_list);
		
		// Inflate the music controls
		View view;
		{
			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				// Passing -1, which is View.NO_ID, keeps the id that the inflated layout's root
				// already has.
				stub.setInflatedId(-1);
				view = stub.inflate();
				if (view != null) {
					TextView tv = (TextView)view.findViewById(
							R.id.track_title);
					if (tv != null) {
						try {
							// An unparsable colour is ignored, and the default text colour stays.
							tv.setTextColor(
									Color.parseColor("#bebebe"));
						} catch (IllegalArgumentException e) {
						}
					}
				} else {
					stub.setVisibility(View.GONE);
				}
			}
			// Set button listeners
			if (playButton == null) {
				playButton =
						(ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setOnClickListener(this);
			}
			if (pauseButton == null) {
				pauseButton =
						(ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}
			ImageButton prevButton = (ImageButton)findViewById(
					R.id.prev);
			if (prevButton != null) {
				prevButton.setOnClickListener(this);
			}
			ImageButton nextButton = (ImageButton)findViewById(
					R.id.next);
			if (nextButton != null) {
				nextButton.setOnClickListener(this);
			}
			View shuffleView = findViewById(
					R.id.indicator_shuffle_box);
			if (shuffleView != null) {
				shuffleView.setOnClickListener(this);
			}
			View repeatView = findViewById(
					R.id.indicator_repeat_box);
			if (repeatView != null) {
				repeatView.setOnClickListener(this);
			}
		}

		
		// Start a new user session
		Analytics.init(this);
		
		// Get the visual theme
       	if (themeId  == -1) {
       		// themeId is -1 until resolved, so the lookup happens once per instance.
       		themeId = MenuHelper.getThemeId(this);
       	}
		// Set up the action bar
       	ActionBar actionBar = getSupportActionBar();
   		if (actionBar != null) {
   			MenuHelper.setupActionBar(actionBar, false,
   					homeUpHelper.shouldUseHomeAsUp(this, "list"));
	   		MenuHelper.applyTheme(this, actionBar, themeId);
   		}

   		// Register the list view to show a context menu
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		// Set the background image
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadBackground(backgroundImage, getResources(),
					R.drawable.audio58450_background_image);
		}
		
		// Get the track info state
		boolean startedDownload;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			pendingTrackInfo =
					savedInstanceState.getParcelable("GettingTrackInfo");
			// startedDownload is true when a fetch was pending or the info dialog was showing. In
			// that case the saved playlist is loaded with a maximum age of 0.
			startedDownload = pendingTrackInfo != null ? true : showingTrackInfo;
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
	    		setTrackTitle(statusText);
			}
			showRefreshProgress = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		} else {
			startedDownload = false;
		}
		// Load the list
		firstLoad = savedInstanceState == null;
		// If the manager is already loading or expanding, no new request goes out. Its reply
		// reaches the receiver that onStart registers.
		if (!Audio58450_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(
					this, PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
			// An expandable playlist is loaded in the background from the saved JSON with a
			// maximum age. Otherwise the playlist is built at once from the resource arrays and
			// shown.
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Maximum age of the saved playlist
				long maxAgeMillis = !showingTrackInfo && !startedDownload ?
						86400000L : 0L;
				Intent intent = new Intent(
						"com.prilezo.english.Audio58450.PlaylistManager.action.LOAD",
						null, this, Audio58450_PlaylistManager.class);
				intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME",
						"Audio58450_playlist.json");
				intent.putExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
				startService(intent);
			} else {
				playlist = new PlaylistExpander(this)
				.setName(PLAYLIST_KEY)
				.setTracks(this,
						PLAYLIST_FILES_RES_ID,
						PLAYLIST_TITLES_RES_ID,
						PLAYLIST_DESCRIPTIONS_RES_ID,
						PLAYLIST_TYPES_RES_ID)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(this.getClass().getName())
				.build();

				updateList(listView);
			}
		} else {
			// On recreation the restored flags stand. A fresh start computes them again.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(
						this, PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio58450_PlaylistManager.isExpanding(this)) {
	        	// An expansion is in progress, so the spinner is shown now or deferred until the
	        	// menu exists.
	        	showProgressIndicator();
			}
		}
		
		// The hardware volume keys then control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.init();
		
		StartupHelper.init(this);
		
		Display display =
			((WindowManager)getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	//======================================================================
	/*
	 * Create a context menu for the given view.
	 * @param menu the menu to add items to
	 * @param view the selected view
	 * @param menuInfo the selected item info
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Items are added with the list position as their id, and onContextItemSelected adds
		// positionOffset again, so both sides use the same offset.
		int itemIndex = info.position + positionOffset;
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Track info (group 6) is offered only when the item exists. The other entries
				// depend on the feature switches, and the ringtone entry also on the device being
				// a phone.
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isCellularPhone()) {
		        menu.add(1, info.position, 0,
		        		R.string.audio_context_menu_ringtone);
	        }
	        if (notificationSoundEnabled) {
		        menu.add(2, info.position, 0,
		        		R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmSoundEnabled) {
		        menu.add(3, info.position, 0,
		        		R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
		        menu.add(4, info.position, 0,
		        		R.string.audio_context_menu_share);
	        }
		}
	}

	//======================================================================

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DETAILS:
			dialog = DialogHelper.createDialog(this);
			break;
		case DIALOG_INFO:
			// The inflated view is kept so onPrepareDialog can fill it each time the dialog is
			// shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
			break;
		case DIALOG_FETCHING_INFO:
			// This dialog does no work itself. onPrepareDialog starts the matching task when it is
			// shown.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new FetchingInfoCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	//======================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider =
						(ShareActionProvider)shareItem.getActionProvider();
				// The share intent is built from the track known when the menu is created.
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		MenuHelper.addCommonItems(inflater, menu);
		// refreshMenuItem is kept only while a refresh action is wanted. A spinner request that
		// was deferred is honoured now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	//======================================================================
	
	private void updateShuffleIndicator(PlayOrder shuffleMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			// Any other order shows the off icon.
			default:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	//----------------------------------------------------------------------
	
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			// Any other mode shows the off icon.
			default:
				indicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	//----------------------------------------------------------------------
	
	final void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	//======================================================================
	
	private void setShuffleMode(PlayOrder shuffleMode, String toast) {
		// Both the screen's list and the service's list get the new order. The service's list is
		// reshuffled only when there is no screen list or when its order differs from the screen's
		// freshly shuffled one.
		if (playlist != null) {
			playlist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE &&
					(playlist != null ? ! audioPlaylist.hasSameOrder(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Save the setting
		SharedPreferences prefs = getSharedPreferences(
				"com.prilezo.english.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
        	// The mode is stored under PLAYLIST_MODE by enum name, and getShuffleMode reads it
        	// back with PlayOrder.valueOf.
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
            	editor.putString("PLAYLIST_MODE",
            			shuffleMode.name());
            	editor.commit();
        	}
    	}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	//----------------------------------------------------------------------

	final PlayOrder getShuffleMode() {
		// The preference wins. When preferences are available, a missing key yields SEQUENTIAL, so
		// the playlist, service and SEQUENTIAL fallbacks below run only when getSharedPreferences
		// returns null.
		PlayOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.prilezo.english.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
        	shuffleMode = PlayOrder.valueOf(
        			prefs.getString("PLAYLIST_MODE",
        					PlayOrder.SEQUENTIAL.name()));
    	}
		if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.getPlayOrder(); 
    		} else if (audioService != null) {
    			shuffleMode = audioService.getPlayOrder();
    		} else {
    			shuffleMode = PlayOrder.SEQUENTIAL;
    		}
    	}
		return shuffleMode;
	}

	//======================================================================
	
	private void setRepeatMode(RepeatMode repeatMode, String toast) {
		// The repeat mode is set on the service directly and on the screen's playlist, then stored
		// under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		// Save the setting
		SharedPreferences prefs = getSharedPreferences(
				"com.prilezo.english.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
            	editor.putString("REPEAT_MODE", repeatMode.name());
            	editor.commit();
        	}
    	}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	//----------------------------------------------------------------------

	private void showToast(String toast) {
		// One Toast is reused, so quick mode changes replace the text instead of queuing new
		// toasts.
		if (toast != null && toast.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toast);
				this.toast.show();
			}
		}
	}
	
	//----------------------------------------------------------------------

	final RepeatMode getRepeatMode() {
		// As with the shuffle mode, a missing key yields OFF, so the fallbacks run only without a
		// preferences object.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.prilezo.english.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
        	repeatMode = RepeatMode.valueOf(
        			prefs.getString("REPEAT_MODE",
        					RepeatMode.OFF.name()));
    	}
    	if (repeatMode == null) {
    		if (playlist != null) {
    			repeatMode = playlist.getRepeatMode(); 
    		} else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		} else {
    			repeatMode = RepeatMode.OFF;
    		}
    	}
		return repeatMode;
	}

	//======================================================================
	
	void updateList(ListView listView) {
		// Creates the adapter on first use, or else points it at the current playlist. Then it
		// restores the scroll position that saveListState stored.
		if (listView != null) {
			if (getListAdapter() == null) {
	    	    setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio58450));
			} else {
				PlaylistAdapter adapter = 
						(PlaylistAdapter)getListAdapter();
				if (adapter != null) {
            		adapter.setPlaylist(playlist);
				}
			}
        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if (prefs != null) {
        		int listIndex = prefs.getInt("listIndex", 0);
        		int listTop = prefs.getInt("listTop", 0);
            	getListView().setSelectionFromTop(listIndex,
            			listTop);
    		}
			// On a fresh start with the service already bound, track 0 starts when the service is
			// stopped, or paused on a different list. PlayerServiceConnection does the same when
			// the bind finishes later, and whichever runs first clears firstLoad.
			if (firstLoad && playlist != null && audioService != null) {
	    		boolean isCompatible = playlist.isSamePlaylist(
	    				audioService.getPlaylist());
				if (audioService.isStopped() ||
	    				(audioService.isPaused() &&
	    				    !isCompatible)) {
					playTrack(0);
				}
				firstLoad = false;
			}
		}
	}

	//======================================================================
	
	final void mergeWithServicePlaylist(Playlist playlist) {
		// Aligns the given playlist's current track and player state with what the service is
		// playing, then hands the playlist to the service. Without a service playlist, it is
		// handed over unchanged. An incompatible service playlist stops the merge before the
		// handover.
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// Nothing to merge if the service already plays
				// the activity's playlist
				if (!audioPlaylist.isSameInstance(this.playlist)) {
					// If the two playlists aren't compatible,
					// leave the service alone
					if (!audioPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Get the service's current track index
					int currentIndex = audioPlaylist.getCurrentIndex();
					// If the index doesn't point to the service's
					// current track, look the track up in the playlist
					if (currentIndex == -1 ||
							!AudioItem.isSame(
									audioPlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, if the service's current index no longer holds its
							// current item, the item is searched in the new list with indexOf and
							// then by its URI.
							currentIndex = playlist.indexOf(currentItem);
							// Fall back to a search by URI
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is not valid for the new list leaves the list's current index
					// unchanged.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(playlist);
			audioService.refresh();
		}
	}

	//======================================================================
	
	final void expandPlaylist() {
		// Builds a playlist with this screen's name and modes but no tracks, parks it in the
		// manager's static slot, and asks the manager to fill it from the resource arrays and save
		// it afterwards. A PLAYLIST_EXPANDED or ERROR broadcast later removes the spinner.
		Intent intent = new Intent(
				"com.prilezo.english.Audio58450.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio58450_PlaylistManager.class);
		Playlist expandedPlaylist = new PlaylistExpander(this)
				.setName(PLAYLIST_KEY)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(this.getClass().getName())
				.build();
		if (expandedPlaylist != null) {
			Audio58450_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID",
					PLAYLIST_FILES_RES_ID);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID",
					PLAYLIST_TITLES_RES_ID);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					PLAYLIST_DESCRIPTIONS_RES_ID);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					PLAYLIST_TYPES_RES_ID);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME",
					"Audio58450_playlist.json");
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showProgressIndicator();
		} else {
			// When the builder returns null, the list is refreshed with the playlist the screen
			// already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	//======================================================================
	
	private void saveListState() {
		// Stores the first visible row and its pixel offset. For example, row 12 scrolled 30 px
		// above the top stores 12 and -30, which updateList passes to setSelectionFromTop.
		int listIndex = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int listTop = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	//----------------------------------------------------------------------
	
	final boolean isPlayingPlaylist() {
		// A bound service whose playlist matches this screen's. The playback receiver, the
		// previous and next buttons, seeking and the play button's visibility all depend on it.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	//======================================================================

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService audioService = this.audioService;
    	if (trackInfoTask != null) {
			// An in-flight track-info fetch is cancelled and forgotten.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;
		this.audioService = null;
		if (backgroundImage != null) {
			// The background drawable is released so the destroyed screen does not hold the image.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	//======================================================================

   	@Override
	protected void onListItemClick(ListView listView, View view,
			int position, long id) {
		// Tapping a row plays that track. A negative index is ignored.
		int itemIndex = position + positionOffset;
		if (itemIndex >= 0) {
   			playTrack(itemIndex);
			Analytics.trackEvent("Audio", "Play", "Audio58450");
   		}
		super.onListItemClick(listView, view, position, id);
	}

   	//======================================================================
   	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here fall through to MenuHelper and then the superclass. The shuffle
		// items leave processed false, so they continue there after the mode is set.
		boolean processed = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			processed = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the playlist is replaced, so updateList can
			// restore it after the expansion.
			saveListState();
        	// If the playlist is expandable,
        	// retrieve the latest items
    		expandPlaylist();
    		Analytics.trackEvent("Audio", "Refresh", "Audio58450");
    		Analytics.logEvent("Audio", "Refresh", null);
    		processed = true;
    		break;
		case R.id.share:
		    startActivity(createShareIntent());
		    processed = true;
		    break;
		case R.id.shuffle_mode_on:
    		setShuffleMode(PlayOrder.SHUFFLE, null);
    		break;
		case R.id.shuffle_mode_off:
    		setShuffleMode(PlayOrder.SEQUENTIAL, null);
    		break;
		case R.id.repeat_mode_off:
    		if (playlist != null) {
        		setRepeatMode(RepeatMode.OFF, null);
            	processed = true;
    		}
    		break;
		case R.id.repeat_mode_single:
    		if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
            	processed = true;
    		}
    		break;
		case R.id.repeat_mode_all:
    		if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	processed = true;
    		}
    		break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService audioService = this.audioService;
			}
			// This item shows the no-current-track toast whether or not a playlist exists.
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
	    	processed = true;
			break;
		default:
		}
		return processed || MenuHelper.handleOptionsItem(this, item) ||
				super.onOptionsItemSelected(item);
	}

	//----------------------------------------------------------------------
	
	private Intent createShareIntent() {
		// Prefers the service's now-playing text, unless it is the no-track text, plus the URI of
		// a link item. Otherwise it uses the playlist's current item label, and it falls back to
		// the app title when the text is still empty.
		String text = "";
		if (audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isLink()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = formatTrackLabel(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
	    	text = getString(R.string.listening_to,
	    		MenuHelper.getAppTitle(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, text);
	    return intent;
	}
	
	//----------------------------------------------------------------------
	
	private MenuItem refreshMenuItem;

	//======================================================================
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Saves the scroll position each time the screen leaves the foreground and resets the flag
		// that onRetainNonConfigurationInstance sets.
		saveListState();
    	retainingConfiguration = false;
	}

	//======================================================================
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each display of a dialog. It fills the info dialog from the trackInfo
		// fields, or starts the right fetch for the fetching dialog.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_INFO) {
			// Each field shows its heading, divider and text only when non-empty. The title falls
			// back to the no-title text instead of hiding.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null &&
								trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
				    		titleView.setText(getString(
				    				R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
					            // The saved offset is posted, so it is applied after the scroll
					            // view has been laid out with the new text.
					            scrollView.post(new ScrollRestoreRunnable(this, scrollView));
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_FETCHING_INFO) {
			AudioItem item = pendingTrackInfo;
			if (item != null) {
				// Live streams are queried through DownloadTask with StreamInfoListener. Other
				// items use MetadataTask for assets or RemoteTrackInfoTask for remote URIs, and
				// both report to TrackInfoListener.
				if (item.getTrackType().isLiveStream()) {
					pendingTrackInfo = item;
					StreamInfoListener listener =
							new StreamInfoListener(this,
									item);
					DownloadTask task =
							new DownloadTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					pendingTrackInfo = item;
					TrackInfoListener listener =
							new TrackInfoListener(this,
									item);
					if (item.isAsset()) {
						MetadataTask task =
								new MetadataTask(listener);
						trackInfoTask = task;
						try {
							String fileUri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// The asset path gets the playlist's folder as a prefix when one is
							// set. For example, folder a and file b.mp3 give a/b.mp3.
							String assetPath = folder != null && ! "".equals(folder) ?
									folder + "/" + fileUri : fileUri;
							task.execute(new AssetFileDescriptor[] {
									getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
        					trackInfoTask = null;
        					pendingTrackInfo = null;
        					// If the asset can't be opened, the fallback is posted to run after
        					// this method returns, and it still opens the info dialog with the
        					// title and description.
        					if (handler != null) {
        						handler.post(new TrackInfoErrorRunnable(this, item));
        					}
						}
					} else {
						RemoteTrackInfoTask task =
								new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// Without a pending item the screen only shows a toast, posted to the handler.
				if (handler != null) {
					handler.post(new TrackInfoMissingRunnable(this));
				}
				Analytics.logEvent("Audio", "Show Track Info",
						"Error (AudioItem null)");
			}
		} else if (id == DIALOG_DETAILS) {
			DialogHelper.prepareDialog(dialog);
        }
	}

	//======================================================================
	/*
	 * Update items as necessary while the menu is open.
	 * @param menu the menu being displayed
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show mode items
		MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Ticks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        if (item != null) {
        	SubMenu subMenu = item.getSubMenu();
        	if (subMenu != null) {
        		MenuItem modeItem = subMenu.findItem(
        				getShuffleMode() == PlayOrder.SEQUENTIAL ?
        						R.id.shuffle_mode_off :
        						R.id.shuffle_mode_on);
    		    if (modeItem != null) {
    		    	modeItem.setChecked(true);
    		    }
        	}
        }
		item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        	SubMenu subMenu = item.getSubMenu();
        	if (subMenu != null) {
        		int menuId = R.id.repeat_mode_off;
    			RepeatMode repeatMode = getRepeatMode();
    			switch (repeatMode) {
    			case OFF:
    				menuId = R.id.repeat_mode_off;
    				break;
    			case ONE_TRACK:
    				menuId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				menuId = R.id.repeat_mode_all;
    				break;
    			default:
    			}
        		MenuItem modeItem = subMenu.findItem(menuId);
    		    if (modeItem != null) {
    		    	modeItem.setChecked(true);
    		    }
        	}
        }
        return super.onPrepareOptionsMenu(menu);
	}

	//======================================================================
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Restarts are reported to ActivityTracker only for expandable playlists.
		if (playlistIsExpandable) {
			ActivityTracker.onRestart();
		}
	}
	
	//======================================================================
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Kept until onResume, which applies it to the list view once.
		savedListState = state.getParcelable("listState");
	}
	
	//======================================================================
	
	@Override
	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the screen is being kept across a configuration change. onPause resets it.
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	private boolean retainingConfiguration;
	
	//======================================================================
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		// GettingTrackInfo is written only while a fetch is pending, so onCreate reads null
		// otherwise.
		if (pendingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The info dialog's scroll offset is saved only while the dialog is showing.
				// Otherwise no offset is saved, and onCreate restores 0.
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
	
	//======================================================================
	
	@Override
	protected void onStart() {
		// Binds the player service unless it is bound or a bind is pending, registers any receiver
		// that is missing, then refreshes progress with whatever service is already known.
		super.onStart();
		ActivityTracker.onStart(this);
		MenuHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		streamingMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
	  	    Intent intent = new Intent(
			        "com.prilezo.english.audio.action.START",
			        null, this, AudioService.class);
	  	    intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");
			filter.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.prilezo.english.broadcast.ERROR");
			// The receivers are registered on each start and removed on each stop, so broadcasts
			// are handled only between onStart and onStop.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new Audio58450$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.prilezo.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.prilezo.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
					new Audio58450$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.prilezo.english.Audio58450.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.prilezo.english.Audio58450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.prilezo.english.Audio58450.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.prilezo.english.Audio58450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.prilezo.english.Audio58450.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new Audio58450$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateProgress();
		Analytics.startSession(this, "Audio");
	}
	
	//======================================================================
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistIsExpandable &&
    			!Audio58450_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
    	if (loadTask != null) {
    		loadTask.cancel(true);
    		loadTask = null;
    	}
	    if (serviceBound || bindingRequested) {
	    	// Unbinding also covers a bind that is still pending. Both flags are reset so the next
	    	// onStart binds again.
	    	unbindService(playerConnection);
	    	serviceBound = false;
	    	bindingRequested = false;
	    }

	    // The paused time stops blinking here; the connection starts it again.
	    stopBlinking();
    	if (audioServiceReceiver != null) {
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	if (setRingtoneReceiver != null) {
    		unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	if (playlistManagerReceiver != null) {
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
    	// Clear view fields
    	trackTitleView = null;
    	seekBar = null;
    	hideProgressIndicator();
	    ActivityTracker.onStop(this);
		Analytics.endSession(this);
	}

	//======================================================================

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	//======================================================================

	/**
	 * Binds the screen to AudioService and reconciles the screen's playlist with the one the
	 * service holds.
	 */
	static final class PlayerServiceConnection implements ServiceConnection {

		final Audio58450 audio;

		PlayerServiceConnection(Audio58450 audio) {
			this.audio = audio;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is unwrapped to the service, and progress is shown before the playlists
			// are reconciled.
			audio.audioService = (AudioService)((ServiceBinder)service).getService();
			audio.serviceBound = true;
			audio.updateProgress();
			// A paused service starts the blinking that onStop stopped.
			if (audio.audioService.getState() == PlayerState.Paused) {
				audio.startBlinking();
			}
			if (audio.playlist != null && audio.audioService != null) {
				Playlist servicePlaylist = audio.audioService.getPlaylist();
				// A missing or empty service playlist is replaced by this screen's list. When the
				// service holds the same list, this screen takes the service's and points the
				// adapter at it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audio.audioService.setPlaylist(audio.playlist);
					audio.audioService.refresh();
					audio.audioService.setAutoResume(Audio58450.enabled);
				} else if (audio.playlist.isSamePlaylist(servicePlaylist)) {
					// On a match the screen adopts the service's instance, so isSameInstance in
					// mergeWithServicePlaylist treats the two as one.
					audio.playlist = servicePlaylist;
					audio.audioService.refresh();
					audio.audioService.setAutoResume(Audio58450.enabled);
					PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The first track starts only on the first load, after the playlists have been
				// reconciled.
				if (audio.firstLoad) {
					if (audio.audioService.isStopped() ||
							(audio.audioService.isPaused() && !audio.isPlayingPlaylist())) {
						audio.playTrack(0);
					}
					audio.firstLoad = false;
				}
			}
			// The indicators are refreshed even without a playlist, using the stored preferences.
			audio.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes here, and audioService keeps its last value.
			audio.serviceBound = false;
		}
	}

	//----------------------------------------------------------------------

	/**
	 * Binds to AudioCacheService and restores its saved state from the screen's cache file.
	 */
	static final class CacheServiceConnection implements ServiceConnection {

		final Audio58450 audio;

		CacheServiceConnection(Audio58450 audio) {
			this.audio = audio;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
			audio.serviceFlag = true;
			// Each new connection passes the screen's cache file name to requestPlay.
			audio.audioCacheService.requestPlay("Audio58450_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audio.serviceFlag = false;
			audio.playlistLoader = null;
		}
	}

	//----------------------------------------------------------------------

	/**
	 * Each run flips updatePending, so repeated posts blink the time view on and off.
	 */
	static final class ProgressTimerCallback implements Runnable {

		final Audio58450 audio;

		ProgressTimerCallback(Audio58450 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Without a time view there is nothing to blink. Starting from false, the first tick
			// hides the time and the second shows it again.
			if (audio.currentTimeView == null) {
				return;
			}
			if (audio.updatePending) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			audio.updatePending = !audio.updatePending;
		}
	}

	//----------------------------------------------------------------------

	/**
	 * Reacts only to user drags. The progress updates' setProgress calls arrive with fromUser
	 * false and so never seek back.
	 */
	static final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		final Audio58450 audio;

		SeekBarChangeListener(Audio58450 audio) {
			this.audio = audio;
		}

		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The time label follows the drag even when the service plays another list, but only
			// this list's playback seeks.
			if (fromUser && audio.audioService != null) {
				if (audio.isPlayingPlaylist()) {
					audio.audioService.seekTo(progress);
				}
				audio.setCurrentTime(TimeFormatter.format(progress));
			}
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	//----------------------------------------------------------------------

	/**
	 * A button press on the track-info dialog clears showingTrackInfo, just as cancelling does.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener {

		final Audio58450 audio;

		TrackInfoOkListener(Audio58450 audio) {
			this.audio = audio;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			audio.showingTrackInfo = false;
		}
	}

	//----------------------------------------------------------------------

	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

		final Audio58450 audio;

		TrackInfoCancelListener(Audio58450 audio) {
			this.audio = audio;
		}

		@Override
		public final void onCancel(DialogInterface dialog) {
			// Cancelling clears the flag, so saved state no longer records the info dialog as
			// showing.
			audio.showingTrackInfo = false;
		}
	}

	//----------------------------------------------------------------------

	static final class FetchingInfoCancelListener implements DialogInterface.OnCancelListener {

		final Audio58450 audio;

		FetchingInfoCancelListener(Audio58450 audio) {
			this.audio = audio;
		}

		@Override
		public final void onCancel(DialogInterface dialog) {
			// Acts only while a trackInfoTask exists. It calls cancel(true), clears the task and
			// the item, and removes dialog 3.
			if (audio.trackInfoTask != null) {
				audio.trackInfoTask.cancel(true);
				audio.trackInfoTask = null;
				audio.pendingTrackInfo = null;
				audio.removeDialog(DIALOG_FETCHING_INFO);
			}
		}
	}

	//----------------------------------------------------------------------

	static final class ScrollRestoreRunnable implements Runnable {

		final Audio58450 audio;
		final ScrollView scrollView;

		ScrollRestoreRunnable(Audio58450 audio, ScrollView scrollView) {
			this.audio = audio;
			this.scrollView = scrollView;
		}

		@Override
		public final void run() {
			// Scrolls the dialog back to the saved vertical offset, keeping x at 0.
			scrollView.scrollTo(0, audio.trackInfoScrollY);
		}
	}

	//----------------------------------------------------------------------

	static final class StreamInfoListener implements com.prilezo.english.StreamInfoListener {

		final Audio58450 audio;
		final AudioItem item;

		StreamInfoListener(Audio58450 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo info) {
			// The fetching dialog is removed rather than dismissed, so onCreateDialog builds it
			// anew next time.
			audio.removeDialog(DIALOG_FETCHING_INFO);
			audio.pendingTrackInfo = null;
			// Null or the empty instance shows only the item's title and an empty stream section.
			if (info == null || info == StreamInfo.empty()) {
				audio.trackInfoTitle = item.getTitle();
				audio.trackInfoShoutcast = "";
			} else {
				String br = System.getProperty("line.separator");
				// A non-empty song title follows a blank line, e.g. "Title", two separators, then
				// the song.
				if (info.getSongTitle().length() > 0) {
					audio.trackInfoTitle = item.getTitle() + br + br + info.getSongTitle();
				} else {
					audio.trackInfoTitle = item.getTitle();
				}
				// Five lines: online when status is non-zero, current and unique listeners, peak,
				// max, bitrate.
				audio.trackInfoShoutcast =
						(info.getStatus() != 0
								? audio.getString(R.string.metadata_status_online)
								: audio.getString(R.string.metadata_status_offline)) + br
						+ audio.getString(R.string.metadata_current_listeners,
								info.getCurrentListeners(), info.getUniqueListeners()) + br
						+ audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + br
						+ audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + br
						+ audio.getString(R.string.metadata_bitrate, info.getBitrate());
			}
			// Streams carry no artist, album or year, so onPrepareDialog hides those sections.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoDescription = item.getDescription();
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.trackInfoTask = null;
			// The fields are set before showDialog because onPrepareDialog reads them while
			// displaying the dialog.
			audio.showDialog(DIALOG_INFO);
			Analytics.trackEvent("Audio", "Show Track Info", "7.html");
		}
	}

	//----------------------------------------------------------------------

	static final class TrackInfoListener implements MetadataCallback {

		final Audio58450 audio;
		final AudioItem item;

		TrackInfoListener(Audio58450 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onMetadata(MediaMetadata metadata) {
			audio.removeDialog(DIALOG_FETCHING_INFO);
			audio.pendingTrackInfo = null;
			// The title always comes from the playlist item, not from the metadata.
			audio.trackInfoTitle = item.getTitle();
			// Null metadata leaves artist, album and year as empty strings, not null. Title and
			// description always come from the item.
			if (metadata != null) {
				audio.trackInfoArtist = metadata.getArtist();
				audio.trackInfoAlbum = metadata.getAlbum();
				audio.trackInfoYear = metadata.getYear();
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.getDescription();
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.trackInfoTask = null;
			// The task is cleared first, so a later cancel of the fetching dialog finds nothing to
			// cancel.
			audio.showDialog(DIALOG_INFO);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	//----------------------------------------------------------------------

	/**
	 * Fallback when track info could not be read. Dialog 2 still opens, showing only the title
	 * and description.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {

		final Audio58450 audio;
		final AudioItem item;

		TrackInfoErrorRunnable(Audio58450 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			// Clears the pending state like the result callbacks do, so the fetching dialog's
			// cancel listener finds no task.
			audio.removeDialog(DIALOG_FETCHING_INFO);
			audio.pendingTrackInfo = null;
			audio.trackInfoTask = null;
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.getDescription();
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.showDialog(DIALOG_INFO);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	//----------------------------------------------------------------------

	static final class TrackInfoMissingRunnable implements Runnable {

		final Audio58450 audio;

		TrackInfoMissingRunnable(Audio58450 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Only the toast appears here, and no info dialog opens.
			audio.removeDialog(DIALOG_FETCHING_INFO);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
