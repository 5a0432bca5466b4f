/*
 * Shows one fixed playlist in a list screen with play, pause, seek, shuffle and repeat controls,
 * and drives a separate audio service through start-service intents. Tracks come either straight
 * from resource arrays or from Audio58461_PlaylistManager, whose broadcasts the playlist receiver
 * turns into calls to syncServicePlaylist, updateListView and refreshPlaybackUi. The audio service
 * receiver updates the title, buttons, seek bar and blinking time from state and position
 * broadcasts. onStart binds the service and registers the three receivers, and onStop saves the
 * playlist, unbinds and unregisters them. Shuffle and repeat modes persist in shared preferences
 * and are read back by getPlaylistMode and getRepeatMode.
 */
package com.prilezo.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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

public class Audio58461 extends SherlockListActivity
implements View.OnClickListener {
    /**
     * -1 means not yet resolved; onCreate fills it from MenuHelper.getThemeId, and the same id
     * themes the action bar in onCreate and onStart and supplies the app title used in share text.
     */
    int themeId = -1;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and remembers it in refreshMenuItem;
     * when false the item is removed, so no spinner can appear. Set for expandable playlists and
     * carried across restarts in the saved bundle.
     */
    private boolean needRefreshAction;
	/**
	 * These flags gate both the entries that onCreateContextMenu adds and the matching cases in
	 * onContextItemSelected; the ringtone entry also needs telephony.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	/**
	 * True when the track arrays need expanding by the playlist manager; it decides whether onStop
	 * asks the manager to save and whether onRestart notifies ActivityTracker.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls the action bar share provider, separately from shareEnabled, which controls the
	 * per-track share entry in the context menu.
	 */
	private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    /** Progress spinner to show in action bar when refreshing. */
    private MenuItem refreshMenuItem;
    /**
     * A spin request waiting for the menu item: showProgressIndicator sets it while
     * refreshMenuItem is still null, and onCreateOptionsMenu starts the spinner from it once the
     * item exists. Saved in the bundle so a pending spin survives a restart.
     */
    private boolean refreshSpinning;
    // True until the list has been shown for the first time after a
    // fresh start, so playback can be started automatically.
    boolean firstLoad;
    /**
     * List scroll state captured in onSaveInstanceState, read back in onRestoreInstanceState and
     * applied once in onResume, which then clears it.
     */
    private Parcelable listState;
    /**
     * Added to an adapter row position to get the playlist index in the click and context menu
     * handlers; at 0 the row and the playlist index are equal.
     */
    private int playlistOffset;
    /**
     * Set when onRetainNonConfigurationInstance runs and cleared again in onPause.
     */
    private boolean retainingInstance;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;

    /** Text currently shown as the track title */
	String statusText;

    /**
     * Static, so one value is shared by every instance of this activity in the process.
     */
    static boolean startPlayerOnOpen = true;
    
    /** View that contains track info when track info dialog is displayed */
    private View trackInfoView;
    
    /**
     * Null whenever no service is available and reset to null in onDestroy, so the code here tests
     * it before calling into the service.
     */
    AudioService audioService;
    /**
     * The same connection object goes to bindService in onStart and playTrack and to unbindService
     * in onStop; the platform matches an unbind to its bind by this object.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection(this);
    /**
     * When non-null, downloads, cancels, deletes and progress resets go through it directly; when
     * null the context menu falls back to start-service intents aimed at AudioCacheService.
     */
    AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection5(this);
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so one start registers it once.
     */
    private Audio58461$AudioServiceReceiver audioServiceReceiver;
    private Audio58461$SetRingtoneReceiver setRingtoneReceiver;
    private Audio58461$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Built as a field initializer on the main thread, so the runnables that onPrepareDialog posts
     * on its error paths run on the main looper after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Static and shared by all instances; onCreate asks it whether the action bar home icon acts
     * as up for the list screen.
     */
    private static ActionBarHomeUpHelper adHelper = new ActionBarHomeUpHelper();
    /**
     * Released in onDestroy by clearing its drawable, its background and the reference itself.
     */
    private ImageView backgroundImage;
    
    /** Background task that periodically refreshes the progress indicator */
    ProgressTimer progressTicker = new ProgressTimer(new BlinkRunnable4(this));
    /** Runnable that updates progress once per second */
    Runnable progressRunnable = new ProgressUpdateRunnable2(this);
    /** Title of track whose info we're displaying in track info dialog */
    String trackInfoTitle;
    /** Album of track whose info we're displaying in track info dialog */
    String trackInfoAlbum;
    /** 
     * Artist of track whose info we're displaying in track info dialog.
     */
    String trackInfoArtist;
    /** 
     * Year of track whose info we're displaying in track info dialog.
     */
    String trackInfoYear;
    /** 
     * Shoutcast metadata of track whose info we're displaying in track info dialog.
     */
    String trackInfoShoutcast;
    /** 
     * Description of track whose info we're displaying in track info dialog.
     */
    String trackInfoDescription;
    /** 
     * Current Y scroll position of the description scroll view
     */
    int trackInfoScrollY;
    
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time; onStop clears
     * it together with bound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Together with firstLoad, decides whether the list starts playing the first
     * track by itself.
     */
    boolean autoPlayPending;
    /** When true track info dialog is displayed */
    boolean showingTrackInfo;
    /**
     * Track whose info dialog 3 is fetching; saved under GettingTrackInfo so a restart can resume
     * the fetch, and cleared when either info dialog is closed or cancelled, when an asset cannot
     * be opened, or in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The metadata or download task that onPrepareDialog starts for dialog 3; cancelled with
     * interruption when that dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoLoadTask;
    /**
     * Playlist and related data such as current track list position, 
     * if the playing file is one from this playlist, etc.
     */
    Playlist playlist;
    /**
     * Cleared in onStop after unbinding; playTrack binds when it is false and only refreshes the
     * UI when it is true.
     */
    boolean bound = false;
	CacheController playlistLoadTask;
    
	/**
	 * These view references are found lazily by the setters that use them; onStop nulls
	 * trackTitleView and seekBar so they are looked up again after the next start.
	 */
	TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	private TextView trackTitleView;
    /**
     * One reused Toast, so a new message replaces the text of the one showing instead of queueing
     * another.
     */
    private Toast toast = null;
    /**
     * Cancelled and cleared in onStop whenever it is non-null.
     */
    private RefreshCacheStateTask trackInfoTask;
    boolean playErrorHasOccurred = false;

    /**
     * Builds the share label for an item: the title, then the non-empty artist, album and year in
     * parentheses separated by commas, then the URI for link items. For title Song, artist A and
     * album B the inner text is Song (A, B); with only a year Y it is Song (Y). The result is
     * always passed through the listening_to format string, even for a null item, where the inner
     * text is empty.
     */
    private String buildTrackLabel(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist 
					= ((artist != null) && (artist.length() > 0));
				boolean hasAlbum 
					= ((album != null) && (album.length() > 0));
				boolean hasYear 
					= ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isLink()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.getUri();
				}
			} else {
				// Without a title the URI alone becomes the inner text, and a null or empty URI
				// leaves it empty.
				String fName = item.getUri();
				if ((fName != null) && (fName.length() > 0)) {
					title = item.getUri();
				} else {
					title = "";
				}
			}
		}

        return getString(R.string.listening_to, title);
	}

	/**
	 * Sets the selected item in the list as the ringtone
	 * @param position position of item in list
	 * @param ringtoneType the type of ringtone
	 */
	private void setItemAsRingtone(int position, int ringtoneType ) {
		// Checks run in order: storage mounted, playlist present, index valid, item not a live
		// stream, and telephony for the ringtone type. The first failing check shows a long toast
		// and nothing is sent; only when all pass is SetRingtoneService started.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						// Live streams can't be used as ringtones
						Toast.makeText(Audio58461.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed without telephony; only
						// TYPE_RINGTONE needs it, matching the telephony test that
						// onCreateContextMenu applies to the ringtone entry.
						if (!hasTelephony() 
								&& (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							// Can't set ringtone on a device without telephony
							Toast.makeText(Audio58461.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Let the service set it in the background
							Intent intent = new Intent(Audio58461.this, SetRingtoneService.class);
							// The service gets everything it works on as extras: the parcelable
							// item, the folder from the playlist and the RingtoneManager type
							// constant.
							intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					String errorMessage = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(Audio58461.this, errorMessage, Toast.LENGTH_LONG).show();					
				}
			} else {
				String errorMessage = getString(R.string.error_no_playlist);
				Toast.makeText(Audio58461.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			// Reached when external storage is not mounted; the label names which kind of sound
			// could not be set.
			Toast.makeText(Audio58461.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	
	
	/**
	 * Dynamically build the list view
	 * @param destList the list view being populated
	 */
	void updateListView(ListView destList) {
        // Creates the adapter on the first call and afterwards swaps the playlist into the
        // existing adapter, so the list keeps its views. Then it restores the scroll position
        // written by saveListPosition and may start playback once.
        if (destList != null) {
    		if (getListAdapter() == null) {
    			setListAdapter(new PlaylistAdapter(Audio58461.this, playlist, R.layout.audio_list_row_audio58461));
    		} else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
    		}
            // Restore the last saved list position
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                // listIndex and listTop are the first visible row and its pixel offset from
                // saveListPosition; both default to 0, the top of the list.
                int listIndex = state.getInt("listIndex", 0);
                int listTop = state.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

        	// firstLoad is cleared only inside this block, so when the playlist or the service is
        	// still null the auto-start decision waits for a later call instead of being lost.
        	if (firstLoad 
        			&& (playlist != null)
        			&& (audioService != null)) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		// A stopped service starts the first track every time. A paused
        		// one starts it only when the service holds a different
        		// playlist, so a list the service is already playing is not restarted.
        		if (audioService.isStopped() 
                        || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // Start playing automatically from the first track
                    playTrack(0);
        		}
    			firstLoad = false;
        	}
        }
	}


    /**
     * Any order other than SHUFFLE shows the off icon; nothing happens when the layout has no
     * shuffle indicator.
     */
    private void updateShuffleIndicator(PlayOrder order) {
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            switch (order) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Sets the playlist (or shuffle) mode on the local playlist and on the
     * service's playlist, saves it and displays a toast containing the
     * status text if it's not empty.
     * @param mode SEQUENTIAL, SHUFFLE
     */
	private void setPlaylistMode(PlayOrder mode, 
			                     String statusText) {
		// Choosing SHUFFLE reshuffles the local list on every call, even when it was already
		// shuffled.
		if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also set the mode on the audio service's playlist
        Playlist target = null;
        if (audioService != null) {
            target = audioService.getPlaylist();
        }
        // The service's playlist gets the new order whether or not it is this activity's list.
        if (target != null) {
            target.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                // After the local shuffle, the service's list is reshuffled only when its order
                // differs from the local one, so two lists that already share an order keep the
                // same sequence.
                if ((playlist != null)
                    ? target.hasSameOrder(playlist)
                    : false) {

                    // Don't reshuffle if it already has the same order
                    // as the local playlist
                } else {
                    target.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

		// Stored under PLAYLIST_MODE in the shared AudioActivity preferences file, the key
		// getPlaylistMode reads; commit writes synchronously before returning.
		SharedPreferences state = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
        if (state != null) {
			SharedPreferences.Editor ed = state.edit();
            if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
        }

        if ((statusText != null) && (statusText.length() > 0)) {
    		// Show toast as feedback
            showToast(statusText);
        }
    }

    /**
     * Maps each repeat mode to its icon; any value outside the three shown falls back to the off
     * icon.
     */
    private void updateRepeatIndicator(RepeatMode repeat) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            switch (repeat) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Sets the repetition mode on the audio service and the local playlist,
     * saves it and displays a toast containing the status text if it's
     * not empty.
     */
	private void setRepeatMode(RepeatMode mode, 
                               String statusText) {
        // Unlike setPlaylistMode, the mode goes to the service itself rather than to the service's
        // playlist, plus the local playlist; either is skipped when null, but the indicator and
        // the preference are still updated.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

		// Same preferences file as the play order, under REPEAT_MODE, which getRepeatMode reads
		// back.
		SharedPreferences state = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
        if (state != null) {
			SharedPreferences.Editor ed = state.edit();
            if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
        }

        if ((statusText != null) && (statusText.length() > 0)) {
    		// Show toast as feedback
            showToast(statusText);
        }
	}


    /**
     * Null or empty text shows nothing; the Toast is created once with LENGTH_SHORT and only its
     * text changes on later calls.
     */
    private void showToast(String statusText) {
        if (statusText != null &&
            statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }
    
    /**
     * Exactly one of the two buttons ends up visible when both exist: pause only when the caller
     * reports playing and the service holds this activity's playlist, play otherwise. A service
     * playing some other list therefore still shows play here.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList = isPlaying 
            && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                // Hide play button
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                // Show pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the audio cache holds a local file for the given URI.
     */
    boolean isCachedLocally(String uri) {
        // The && chain is ordered so getFilePath runs only with a bound cache service and a
        // non-empty URI; the answer is whether that file exists at the moment of the call.
        return audioCacheService != null
            && uri != null
            && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

	/**
	 * Marks the position current in the local playlist, hands the playlist to the service and
	 * starts it with a play action carrying TRACK_INDEX. The item comes from the list adapter, so
	 * the position must be a valid adapter row; with no item or no service nothing is sent, though
	 * the local index has already moved.
	 */
	void playTrack(int position) {
        // Set the current track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem trackToPlay = (AudioItem) getListAdapter().getItem(position);

        if (trackToPlay != null &&
            audioService != null) {
            // Set the current playlist for the service
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Auto-resume is switched off before each explicit play, as it is before the pause,
            // stop and reset actions in the context menu.
            audioService.setAutoResume(false);
            Intent intent 
                = new Intent(audioService.getPlayAction(),
                                          null,
                                          this,
                                          audioService.getClass());
            intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", position);
            startService(intent);
            // Look up the title view again when the UI is refreshed
            trackTitleView = null;
            // Without a bind, one is requested with the same play intent; with one, the playback
            // UI is refreshed immediately.
            if (!bound) {
    			bindRequested = true;
    	    	bindService(intent, 
                    serviceConnection,
    	    			Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
	}

    /**
     * Hands the given playlist to the audio service. If the service is
     * playing a matching list, its current track and player state are
     * carried over to the given playlist first.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service holds a different
        // instance that is not the same playlist, it returns early and the service keeps its list;
        // otherwise the playing track and player state are carried over and the new list is handed
        // to the service.
        if ((audioService != null)
                && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's list is the very instance in the playlist field, the track
                // lookup is skipped and only the player state is copied.
                if (!current.isSameInstance((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's index and keeps it only if the item there is
                    // the one the service is playing. Otherwise the playing item is searched in
                    // the new list, first as an item and then by URI; if the service list says 3
                    // but the playing track sits at 5 in the new list, nextTrack becomes 5. With
                    // no playing item it is -1.
                    int nextTrack = current.getCurrentIndex();
                    // Look for the track the service is playing
                    if ((nextTrack == -1)
                            || !AudioItem.isSame(current.getItem(nextTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            nextTrack = newPlaylist.indexOf(item);
                            if (nextTrack == -1) {
                                nextTrack = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            nextTrack = -1;
                        }
                    }
                    // When isValidIndex rejects nextTrack, the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(nextTrack)) {
                        newPlaylist.setCurrentIndex(nextTrack);
                    }
                }
                // The state is copied whenever the service held any playlist; with none, the new
                // list keeps its own state.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Also reached when the service held no playlist, so a fresh service adopts the new
            // list without any track matching.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }
	
	/**
	 * Sets the total time text
	 * @param newText the new total time
	 */
	private void setTotalTime(String newText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null){
			totalTimeView.setText(newText);
		}
	}
	
	/**
	 * Returns the string label corresponding to a ringtone type constant
	 * @param ringtoneType one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 * @return the label for that type
	 */
	private String getTypeLabel(int ringtoneType) {
		// Maps the three RingtoneManager types to labels used in toasts; any other value throws
		// IllegalArgumentException instead of returning null.
		String result = null;
		
		switch ( ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType);
		}
		
		return result;
	}
	

	/**
	 * Sets the current time text
	 * @param newText the new time value
	 */
	void setCurrentTime(String newText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}
	
	/**
	 * Sets the main title of the page to the specified string
	 */
	final void setTrackTitle( String newTitle) {
        // statusText keeps the title even when the view is missing, so onSaveInstanceState can
        // store it and the receivers can compare it with the no_track text.
        statusText = newTitle;
        if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
        }
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}
	
    /**
     * Asks the playlist manager to expand the playlist
     */
	final void expandPlaylist() {
		// Builds a playlist without tracks but with the saved order and repeat mode, publishes it
		// as the manager's current playlist, and sends EXPAND with the resource array ids, the
		// file name and SAVE_AFTER_EXPANDING. The spinner started here is hidden by the playlist
		// receiver on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent 
        	= new Intent("com.prilezo.english.Audio58461.PlaylistManager.action.EXPAND",
        		     null,
        		     this.getApplicationContext(),
        		     Audio58461_PlaylistManager.class);

		Playlist newPlaylist =
            new PlaylistExpander(this).setName("Audio58461/playlist_451449_492409_58461").setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

        // If the builder returns null, a toast is shown and the list is built from whatever the
        // playlist field holds, which may be null.
        if (newPlaylist != null) {
            Audio58461_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58461_track_files);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58461_track_titles);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58461_track_descriptions);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58461_track_types);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58461_playlist.json");
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        	startService(intent);

            showProgressIndicator();
        } else {
            Toast.makeText(Audio58461.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // Populate the list with whatever we have
            updateListView(getListView());
        }
	}

	/**
	 * Returns the last-saved repeat mode, if we know it, or a reasonable 
	 * default value if this is the first time.
	 */
	final RepeatMode getRepeatMode() {
		// Reads REPEAT_MODE with OFF as the default when the key is absent. RepeatMode.valueOf
		// either returns a constant or throws IllegalArgumentException for an unknown name, so the
		// fallback chain below runs only when no preferences object is returned.
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
							                          RepeatMode.OFF.name()));
		}

		// Last resort - return a constant value
		if (mode == null) {
			if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL; the playlist,
	 * then the service, then SEQUENTIAL apply only when no preferences object is returned.
	 */
	final PlayOrder getPlaylistMode() {
        PlayOrder mode = null;
		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
            mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                                     PlayOrder.SEQUENTIAL.name()));
        }
		if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlayOrder();
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }
		return mode;
	}
	
	/**
	 * Records the first visible row and its top pixel offset so updateListView can restore the
	 * scroll with setSelectionFromTop; an empty list has no child and stores 0. The playlist's
	 * player state and current track go into the same activity-private preferences.
	 */
	private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int listTop = (topView == null) ? 0 : topView.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                ed.putInt("listTop", listTop);
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
	}

    /**
     * Return true if the service is currently playing the playlist
     * associated with this activity.
     */
    final boolean isServicePlayingPlaylist() {
        // Compares playlists only, with isSamePlaylist: a paused or stopped service holding this
        // list also counts, and the answer is false without a service or a local playlist.
        boolean isPlaying = false;

        if ((audioService != null) &&
            (playlist != null)) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Stops the time blinking and shows the current time.
     */
    void stopBlinking() {
        // Does nothing until setCurrentTime has found currentTimeView; the view is set visible
        // after the ticker stops.
        if ((progressTicker != null)
            && (currentTimeView != null)) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
	/**
	 * Return true if this device has telephony capability
	 */
	private boolean hasTelephony() {
	    // Defaults to true when no TelephonyManager is returned; otherwise any phone type except
	    // PHONE_TYPE_NONE counts as telephony.
	    boolean result = true;
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm != null) {
		    result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	    }
	    
	    return result;
    }

	/**
	 * Prefers what the service has prepared: its now-playing text unless empty or equal to
	 * no_track, plus the URI of a link item. Without a prepared service it labels the playlist's
	 * current item. If both yield nothing, the app title is shared in a plain-text ACTION_SEND
	 * intent.
	 */
	private Intent createShareIntent() {
		// Figure out what to share
		String shareText = "";
		
		if ( audioService != null && audioService.isPrepared()) {
			// Share the name of the track the service has loaded
			String nowPlaying = audioService.getNowPlayingText();
            if ((nowPlaying != null)
                    && (nowPlaying.length() > 0)
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlaying);
            }
			// For a radio stream, also share its URI
            AudioItem item = audioService.getCurrentItem();
			if ((item != null)
                && item.isLink()) {
				if (shareText.length() > 0) {
					shareText = shareText + " ";
				}
	    		shareText = shareText + item.getUri();
			}
		} else {
			// A current index of -1 is skipped, leaving the text empty for the app-title fallback.
			if ( playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildTrackLabel(playlist.getCurrentItem());
			}
		}
		
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
        }
		// Create and return an intent for the selected item
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		
		return shareIntent;
	}

	/**
	 * Start showing the progress indicator. If the menu is not created, sets 
	 * flag to start animation when the options menu item is created.
	 */
	private void showProgressIndicator() {
		// refreshSpinning is cleared once the spinner is running, so onCreateOptionsMenu does not
		// start it a second time.
		if (refreshMenuItem != null) {
			refreshMenuItem
                .setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

    /**
     * Puts the seek bar and the current time back to the start.
     */
    void resetProgress() {
        // Used when the service reports Stopped; the seek bar is looked up first if onStop cleared
        // it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
	
	/**
	 * Stops showing the progress indicator.
	 */
	final void hideProgressIndicator() {
		// Clears the pending flag as well, so a menu created later does not start a spinner for a
		// load that has already finished.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
        refreshSpinning = false;
	}
	
	/**
	 * Updates the seek bar, times, title and buttons to match the
	 * service's media player state.
	 */
	final void refreshPlaybackUi() {
		// Looks the seek bar up on every call because onStop nulls it. The bar is enabled only
		// while the service holds this playlist; with a prepared player its max becomes the
		// duration and the position and times are copied, with -1 shown as 0:00. A new seek
		// listener is installed on each call.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
            if ((audioService != null)
                && (isServicePlayingPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Update seek bar and times to match service status
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view has not been
                    // looked up yet, as after playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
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
                    if (audioService.isPlaying()) {
                        // Posted once per call with a 1000 ms delay, and only while the service is
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // Start from beginning
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener
                    (new SeekBarProgressListenerAlt(this));

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
		}
	}
	
	/**
	 * Asks the playlist manager to write the playlist to disk.
	 */
	final void savePlaylist() {
		// Publishes the current playlist to the manager and asks it to save under the same file
		// name that onCreate's LOAD and expandPlaylist use.
		Intent intent 
        	= new Intent("com.prilezo.english.Audio58461.PlaylistManager.action.SAVE",
        		     null,
        		     this,
        		     Audio58461_PlaylistManager.class);
        intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58461_playlist.json");
        Audio58461_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

    /**
     * Starts blinking the time, which marks the paused state.
     */
    void startBlinking() {
        // Paused state is shown by starting the ticker; stopBlinking undoes it.
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Shows the saved shuffle and repeat modes on the indicators.
     */
    void updateModeIndicators() {
        // Reads the persisted modes rather than the playlist's own, so the icons show what was
        // last chosen and saved.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
	
	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
	}

	@Override
	public void onBackPressed() 
    {
        // ActivityTracker is told before the superclass handles the back press.
        ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Play resumes from the playlist's current index, or 0 without a playlist, after handing
		// the playlist to the service; pause and stop only send the service action.
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent 
                        = new Intent(audioService.getPlayAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());
                    intent.putExtra
                        ("com.prilezo.english.extra.TRACK_INDEX", 
                                playlist != null
                                ? playlist.getCurrentIndex()
                                : 0);
                    intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
                    startService(intent);
		            Analytics.trackEvent("Audio",
                                "Play", "Audio58461");
                }
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService
                        (new Intent(audioService.getPauseAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass()));
				}
			} else if (id == R.id.prev) {
                // When the service holds this list, previous and next go to the service; otherwise
                // only the local cursor moves and the adapter redraws the rows, without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass()));
                } else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
				}
			} else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two orders based on the persisted mode, with a toast naming
                // the new state.
                if (getPlaylistMode()
                    == PlayOrder.SEQUENTIAL) {
                    // Set playlist to "Shuffle"
                    setPlaylistMode(PlayOrder.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Set playlist to "Play in order"
                    setPlaylistMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                case OFF:
                    // Set playlist to "Repeat this song"
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Set playlist to "Repeat all songs"
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Set playlist to "Do not repeat"
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    // Do nothing
                    break;
                }
            }
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Menu items carry the action as group id and the adapter row as item id, so the group
		// picks the action and the id plus playlistOffset picks the playlist entry. Every handled
		// group returns true; unknown groups and an id of -1 go to the superclass.
		boolean result = false;
		
		// Item number is relative to current page
		int position = item.getItemId();
		if (position != -1) {
			// Add base to get absolute position in array
			position += playlistOffset;
			
			int groupId = item.getGroupId();
			switch (groupId) {
	    	// Track info only records the item and shows dialog 3; onPrepareDialog for that id
	    	// starts the actual load.
	    	case 6: // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.getTrackType().isLiveStream();
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
	    		break;
	        // Download and play applies only to downloadable, non-live items; it uses the bound
	        // cache service when present, else starts AudioCacheService with DOWNLOAD, the URI and
	        // AUTOPLAY true.
	        case 11: // Download and play
				if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if ((trackItem != null) 
                        && trackItem.isDownloadable()
                        && !trackItem.getTrackType()
                        .isLiveStream()) {
                        if (audioCacheService != null) {
                            // Download through the running cache service
                            audioCacheService
                                .download(trackItem.getUri(), false,
                                                      true);
                        } else {
                            // Start the cache service with a command
                            Intent intent
                                                  = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);
                            intent.putExtra
                                ("com.prilezo.english.extra.FROM_URI",
                                        trackItem.getUri());
                            intent.putExtra("com.prilezo.english.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                        
                        Analytics.trackEvent("Audio",
                                                "Play", "Audio58461");
                    }
                }
	    		break;
	    	// Same as group 11 but with AUTOPLAY false and no analytics event.
	    	case 12: // Download
				if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if ((trackItem != null)
                        && trackItem.isDownloadable()
                        && !trackItem.getTrackType()
                        .isLiveStream()) {
                        if (audioCacheService != null) {
                            // Download through the running cache service
                            audioCacheService
                                .download(trackItem.getUri(), false,
                                                      false);
                        } else {
                            // Start the cache service with a command
                            Intent intent
                                                  = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);
                            intent.putExtra
                                ("com.prilezo.english.extra.FROM_URI",
                                        trackItem.getUri());
                            intent
                                .putExtra("com.prilezo.english.extra.AUTOPLAY",
                                        false);
                            startService(intent);
                        }
                    }
                }
	    		break;
	    	// Cancelling needs the bound cache service; without it nothing is sent.
	    	case 13: // Cancel download
				if ((playlist != null)
                        && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService
                            .cancelDownload(trackItem.getUri());
                    }
				}
	    		break;
	        // Groups 14 and 15 both play the row and record the same analytics event.
	        case 14: // Play
				playTrack(position);
	            Analytics.trackEvent("Audio",
                                    "Play", "Audio58461");
	    		break;
	        case 15: // Play
				playTrack(position);
	            Analytics.trackEvent("Audio",
                                    "Play", "Audio58461");
	    		break;
	        // Pause and stop act only when the row is the current track of the list the service
	        // holds; a request on any other row sends nothing.
	        case 16: // Pause
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean isCurrentPlaylist 
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = false;
                    if (isCurrentPlaylist) {
                        isCurrentTrack 
                            = playlist.isCurrentIndex(position);
                    }
                    if (isCurrentTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                                                null,
                                                                this,
                                                                audioService.getClass()));
                    }
                }
	    		break;
	        case 17: // Stop
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean isCurrentPlaylist 
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = false;
                    if (isCurrentPlaylist) {
                        isCurrentTrack 
                            = playlist.isCurrentIndex(position);
                    }
                    if (isCurrentTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
	    		break;
	        // For the current track the service also seeks to 0; for any row, a bound cache
	        // service stores 0 progress for its URI. The list is redrawn only when one of these
	        // happened, so without a cache service a non-current row changes nothing.
	        case 18: // Reset progress
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean isCurrentPlaylist 
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = false;
                    if (isCurrentPlaylist) {
                        isCurrentTrack 
                            = playlist.isCurrentIndex(position);
                    }
                    boolean playlistChanged = false;
                    if (isCurrentTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService
                                .setProgress(playlist
                                    .getUriAt(position),
                                        0);
                        }
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService
                            .setProgress(playlist.getUriAt(position),
                                    0);
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        BaseAdapter adapter 
                            = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
	    		break;
	        // Deletes through the bound cache service when present, else starts AudioCacheService
	        // with DELETE and the URI.
	        case 19: // Delete cached file
				if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            // Delete through the running cache service
                            audioCacheService
                                .deleteCachedFile(trackItem.getUri());
                        } else {
                            // Start the cache service with a command
                            Intent intent
                                                  = new Intent("com.prilezo.english.AudioCache.action.DELETE",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);
                            intent.putExtra
                                ("com.prilezo.english.extra.FROM_URI",
                                        trackItem.getUri());
                            startService(intent);
                        }
                    }
                }
	    		break;
	        // Each sound type is set only while its flag allows it; setItemAsRingtone runs its own
	        // checks.
	        case 1: // Ringtone
                if (ringtoneEnabled) {
                    setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
	    		break;
	        case 2: // Notification sound
                if (notificationSoundEnabled) {
                    setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
	    		break;
	        case 3: // Alarm sound
                if (alarmSoundEnabled) {
                    setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }
	    		break;
	        // Builds a plain-text send intent from buildTrackLabel for this row; with no item or
	        // no playlist a toast is shown and no activity starts.
	        case 4: // Share
                if (shareEnabled) {
                    Intent intent 
                        = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Figure out what to share
                            String shareText = buildTrackLabel(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString
                                    (R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
                            }
                            // Create and return an intent for the selected item
                            intent 
                                = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            String errorMessage = getString(R.string.error_could_not_get_selected_item);
                            Toast
                                .makeText(this, errorMessage, Toast.LENGTH_LONG)
                                .show();		
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(Audio58461.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    // Start the intent, if we got one
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
	    		break;
			// The superclass result is returned directly, skipping result = true.
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			// Try default handlers
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.audio_list);

		// The music controls are inflated into the stub; the title color comes from parsing a
		// color string, and a parse failure keeps the layout's color.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleText = (TextView) inflated.findViewById(R.id.track_title);
				if (titleText != null) {
					try {
						titleText.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						;
					}
				}
			}
		}
		// The transport buttons and the two indicator boxes all route their clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        Analytics.init(this);

        // themeId is resolved once per instance, before the action bar is themed.
        if (themeId == -1) {
            themeId = MenuHelper.getThemeId((Context) this);
        }

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, false,
                    adHelper.shouldUseHomeAsUp(this, "list"));
            MenuHelper.applyTheme(this, actionBar, themeId);
        }

		// Registering the list makes a long press call onCreateContextMenu.
		final ListView list = getListView();
		registerForContextMenu(list);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio58461_background_image);
		}

        // A null bundle means a fresh start: the list is force-loaded and firstLoad allows
        // auto-play. With a bundle, track info, title, spinner and flags are restored from the
        // keys onSaveInstanceState writes.
        boolean forceLoadList 
            = (savedInstanceState == null);
        boolean retainSavedPosition 
            = !forceLoadList;
        // True if track info was showing or being fetched before the restart
        boolean trackInfoPending = false;

        // If we are retaining the current position, load the
        // values from the bundle
        if (retainSavedPosition) {
            showingTrackInfo 
                = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem
                = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a pending fetch or a showing dialog counts as track info in progress.
            trackInfoPending
                = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
            // Restore all of the local variables used in the track 
            // info, so they'll be available in the onPrepareDialog callback
            trackInfoTitle 
                = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum 
                = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist 
                = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear 
                = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast 
                = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription 
                = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY 
                = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            // Restore the spinner until the options menu
            // creates the menu item
			refreshSpinning 
            	= savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction 
                = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable 
            	= savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        firstLoad = forceLoadList;

        // When the manager is idle, expandable playlists are requested with LOAD and arrive
        // through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; other playlists are built synchronously
        // from the resource arrays and shown at once.
        if (!Audio58461_PlaylistManager.isLoading(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this,
                                                   R.array.Audio58461_track_types,
                                                   R.array.Audio58461_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAgeMillisecs stays 0 while track info is showing or pending and is raised
                // only otherwise; the manager receives it as MAX_AGE_MILLISECS.
                long maxAgeMillisecs = 0L;
                if (!showingTrackInfo &&
                    !trackInfoPending) {
                    // Accept a saved playlist up to one day old
                    maxAgeMillisecs 
                        = 86400000L;
                }
                Intent intent 
                    = new Intent("com.prilezo.english.Audio58461.PlaylistManager.action.LOAD",
                    		     null,
                    		     this,
                    		     Audio58461_PlaylistManager.class);
                intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58461_playlist.json");
                intent.putExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
            	startService(intent);
            } else {
                playlist
                    = new PlaylistExpander(this).setName("Audio58461/playlist_451449_492409_58461").setTracks(this, R.array.Audio58461_track_files, R.array.Audio58461_track_titles, R.array.Audio58461_track_descriptions, R.array.Audio58461_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                updateListView(list);
            }
        } else {
            // With the manager already loading, no new request is sent and the playlist receiver
            // handles whatever it broadcasts. A fresh start still derives the refresh and
            // expandable flags, and an ongoing expansion shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction
                    = Playlist.isExpandable(this,
                                                   R.array.Audio58461_track_types,
                                                   R.array.Audio58461_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio58461_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.init();

        StartupHelper.init(this);

		// Remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// Every entry uses info.position as item id; playlistOffset is added only for the lookup
		// here and again in onContextItemSelected. Entries appear only for a valid index, and the
		// ringtone entry also needs telephony.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = (info.position + playlistOffset);
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		
        switch(dialogId) {
        case 0: // Progress
			dialog = DialogHelper.createDialog(this);
            break;
        case 2: // Track info
			trackInfoView 
				= LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder 
				= new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
		            // Closing the info dialog by button or cancel clears both flags, so
		            // onSaveInstanceState no longer records it as showing.
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	showingTrackInfo = false;
                        pendingTrackInfoItem = null;
		            }
		        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                        pendingTrackInfoItem = null;
                    }
                });
            dialog = builder.create();
            break;
        case 3: // Getting track info
        	ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
            // Cancelling the getting-info dialog drops the pending item and cancels the running
            // load task with interruption.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingTrackInfoItem = null;

                    // Also cancel the task
                    if (trackInfoLoadTask != null) {
                        trackInfoLoadTask.cancel(true);
                        trackInfoLoadTask = null;
                    }
                }
            });
        	break;
        default:
        	dialog = super.onCreateDialog(dialogId);
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The share provider gets its intent when the menu is built, so its text reflects the
        // track at that moment.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareProvider 
                    = (ShareActionProvider) shareMenuItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                Intent intent = createShareIntent();
                shareProvider.setShareIntent(intent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
		MenuHelper.addCommonItems(inflater, menu);

        // The refresh item exists only for expandable playlists; a spin requested before this
        // point starts now.
        if (needRefreshAction) {
            // Find the refresh menu item if it exists
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If the refresh is pending, start it
            if (refreshSpinning) {
                showProgressIndicator();
            }
        } else {
            // No refresh action for this playlist
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
        // The load task is cancelled and the service reference dropped; the background image's
        // drawables are cleared so the view no longer holds them.
        ActivityTracker.onDestroy(this);

	    super.onDestroy();

        AudioService tempService = audioService;

        if (trackInfoLoadTask != null) {
    		trackInfoLoadTask.cancel(true);
    		trackInfoLoadTask = null;
    	}
        pendingTrackInfoItem = null;

        this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	   /**
     * This method is called when a list item is clicked
     * 
     * @param listView the list view
     * @param view the view that was clicked
     * @param position the position of the clicked view
     * @param id the unique ID of the view in the list
     */
	@Override
    protected void onListItemClick(ListView listView,
    		final View view, final int position, final long id) {
		// The row position plus playlistOffset is the playlist index; a negative result plays
		// nothing, while the superclass is still notified.
		int absolutePosition = position + playlistOffset;
		if (absolutePosition >= 0) {
			playTrack(absolutePosition);
			Analytics.trackEvent("Audio", "Play", "Audio58461");
		}
		super.onListItemClick(listView, view, position, id);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		// Handled items set consumed; unhandled ones, and the shuffle items, which leave it false,
		// go next to MenuHelper.handleOptionsItem and then the superclass.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
	    		startService(new Intent(audioService.getStopAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass()));
			}
            consumed = true;
			break;
		case R.id.refresh:
	        // The list position is saved first so updateListView can restore it when the expanded
	        // list arrives.
	        saveListPosition();
	        // Load fresh, forced copy of playlist
			expandPlaylist();
	        Analytics.trackEvent("Audio",
	    			"Refresh", "Audio58461");
	        Analytics.logEvent("Audio",
	    			"Refresh", null);
            consumed = true;
			break;
		case R.id.share:
            Intent sendIntent = createShareIntent();
            startActivity(sendIntent);
            consumed = true;
			break;
		case R.id.shuffle_mode_on:
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            consumed = false;
		    break;
		case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            consumed = false;
		    break;
		case R.id.repeat_mode_off:
			// The repeat items act and count as handled only when a playlist exists.
			if ( playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
			}
		    break;
		case R.id.repeat_mode_single:
			if ( playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
			}
		    break;
		case R.id.repeat_mode_all:
			if ( playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
			}
		    break;
		case R.id.goto_current_track:
			if ( playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
		    break;
		default:
			// Do nothing
		}
		
		if (consumed || MenuHelper.handleOptionsItem(this, item)) {
			consumed = true;
		} else {
            consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override    
	protected void onPause() {
        // The list position is written on every pause, so updateListView finds it after a restart.
        ActivityTracker.onPause(this);
		super.onPause();
        saveListPosition();
        retainingInstance = false;
	}
	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        // Dialog 2 fills the title, using track_has_no_title when blank, and shows artist, album,
        // year, shoutcast and description each with its heading and line only when non-empty;
        // otherwise all three views of that field are hidden.
        if (id == 2) {
            // Update the title, album, artist, and description.
        	if (showingTrackInfo &&
        		(trackInfoView != null)) {
                TextView titleText 
                    = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) 
                            && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading 
                    = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine 
                    = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText 
                    = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide heading if blank
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading 
                    = trackInfoView.findViewById(R.id.album_heading);
                View albumLine 
                    = trackInfoView.findViewById(R.id.album_line);
                TextView albumText 
                    = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide heading if blank
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading 
                    = trackInfoView.findViewById(R.id.year_heading);
                View yearLine 
                    = trackInfoView.findViewById(R.id.year_line);
                TextView yearText 
                    = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide heading if blank
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading 
                    = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine 
                    = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText 
                    = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide heading if blank
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading 
                    = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine 
                    = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText 
                    = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView 
                            = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the
                            // view has been laid out.
                            scrollView.post(new Runnable() { 
                                    public void run() { 
                                        scrollView.scrollTo(0, trackInfoScrollY); 
                                    } 
                                }); 
                        }
                    }
                } else {
                    // hide heading if blank
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams load remotely from their URI, assets through an AssetFileDescriptor,
            // and other items through RemoteTrackInfoTask; each task is stored in
            // trackInfoLoadTask so it can be cancelled.
            final AudioItem item = pendingTrackInfoItem;
    		if (item != null) {
                // Live streams are read remotely from their URI. Assets are read through an
                // AssetFileDescriptor. Any other item is read from its URI with RemoteTrackInfoTask.
                if (item.getTrackType().isLiveStream()) {
        			pendingTrackInfoItem = item;
        			TrackInfoStreamListener listener 
        				= new TrackInfoStreamListener(this, item);

        			DownloadTask task = new DownloadTask( listener);
        	        trackInfoLoadTask = task;
        	    	task.execute( item.getUri());
                } else {
            		pendingTrackInfoItem = item;
            		MetadataTrackInfoListener listener 
                        = new MetadataTrackInfoListener(this, item);

                    if (item.isAsset()) {
                    	MetadataTask task = new MetadataTask(listener);
                	    trackInfoLoadTask = task;
                        try {
                            String fileName = item.getUri();
                            if (playlist == null) {
                                throw new IOException("Playlist not loaded");
                            }
                            String audioFolder = playlist.getFolder();
                            // For folder audio and file a.mp3 the asset path is audio/a.mp3; a
                            // null or empty folder uses the file name alone.
                            String audioFile
                        	    = ((audioFolder != null) && !"".equals(audioFolder))
                                ? audioFolder + "/" + fileName
                                : fileName;
                            // Asset files have to be opened through
                            // an AssetFileDescriptor
                        	task.execute
                                (getAssets().openFd(audioFile));
                        } catch (IOException e) {
                            // On failure the task and pending item are cleared, and the error
                            // runnable is posted to the handler so it runs after this callback
                            // returns.
                            e.printStackTrace();
                            trackInfoLoadTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ErrorTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                	    trackInfoLoadTask = task;
                    	task.execute(item.getUri());
                	}
            	}
            } else {
                // Ignore null items, but log an error
                if (handler != null) {
                    handler.post(new ToastTrackInfoFailedRunnable(this));
                }

                Analytics.logEvent("Audio", "Show Track Info",
                        "Error (AudioItem null)");
            }
        } else if (id == 0) {
			// The progress dialog is prepared by the same helper that created it.
			DialogHelper.prepareDialog(dialog);
		}
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries for the persisted modes each time the menu is shown, so they
		// follow changes made through the indicator boxes.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
    		SubMenu shuffleMenu = shuffleItem.getSubMenu(); 
    		if (shuffleMenu != null) {
                PlayOrder mode = getPlaylistMode();
                int menuItem = (mode == PlayOrder.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(menuItem);
                if (item != null) {
                    item.setChecked(true);
    	    	}
    		}
		}
    	
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
    		SubMenu repeatMenu = repeatItem.getSubMenu(); 
    		if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                int menuItem;
                switch (mode) {
                case OFF:
                    menuItem = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuItem = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItem = R.id.repeat_mode_all;
                    break;
                default:
                    menuItem = R.id.repeat_mode_off;
                }
                MenuItem item = repeatMenu.findItem(menuItem);
                if (item != null) {
                    item.setChecked(true);
    	    	}
    		}
		}
		
    	return super.onPrepareOptionsMenu(menu);
    }

    
   
	@Override
	protected void onRestart() {
		super.onRestart();
		// ActivityTracker hears of a restart only for expandable playlists.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
	    }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Read here rather than in onCreate; onResume applies it to the list view.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override    
	protected void onResume() {
		super.onResume();
        // Applied once and cleared, so a later resume does not jump back to an old scroll
        // position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
	}

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the mark.
        retainingInstance = true;
        return (super.onRetainNonConfigurationInstance());
    }

	/**
     * Saves the list position and the track info state
     */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
		super.onSaveInstanceState(savedInstanceState);
		
        // Every key written here is read back in onCreate, except listState, which
        // onRestoreInstanceState reads. TrackInfoScrollY is written only while the info dialog is
        // showing; onCreate then defaults it to 0.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
	    // If we're in the middle of getting track info, save the
	    // item, so we can restart it when the device is rotated
	    if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	    }
	    // Same thing if we're showing the track info dialog
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo &&
	        trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
				// Save the current scroll position, so we can restore
				// it after rotating the device.
				trackInfoScrollY = scrollView.getScrollY();
	            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
   	        }
	    }
    	// Save the track info itself
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
	    super.onStart();
        ActivityTracker.onStart(this);
		MenuHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		// Podcast player preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a later onStart from binding again before onStop has unbound.
        if (!bound && !bindRequested) {
            // Start a new instance of the audio service, in case there
            // wasn't one already.
            bindRequested = true;
            Intent intent 
                = new Intent("com.prilezo.english.audio.action.START",
                                          null,
                                          this,
                                          AudioService.class);
            intent
                .putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
            bindService(intent, 
                    serviceConnection,
                        Context.BIND_AUTO_CREATE);
        }
        // The receiver acts on these broadcasts only while isServicePlayingPlaylist is true.
        if (audioServiceReceiver == null) {
            // Set up and register the audio streaming service receiver
            IntentFilter filter = new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");
            filter.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.prilezo.english.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
        	audioServiceReceiver = new Audio58461$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, filter);
            }
        }
    	// Set up and register the set ringtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilezo.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prilezo.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

        	setRingtoneReceiver = new Audio58461$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Register to receive playlist manager broadcasts
        if (playlistManagerReceiver == null) 
        {
            IntentFilter filter = new IntentFilter("com.prilezo.english.Audio58461.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prilezo.english.Audio58461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prilezo.english.Audio58461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prilezo.english.Audio58461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prilezo.english.Audio58461.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio58461$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar and buttons in line with whatever service is already known before
        // any broadcast arrives.
        refreshPlaybackUi();

        Analytics.startSession(this, "Audio");
	}

	@Override
	protected void onStop() {
	    // The playlist is saved only for expandable playlists and when the manager is not already
	    // saving.
	    super.onStop();
        
        // Tell the manager to save the playlist
        if (playlistExpandable
            && !Audio58461_PlaylistManager.isSaving(this)) {
    		savePlaylist();
    	}
	    
        if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	// unbindService is called only after a bind was made or requested, and both flags are
    	// reset.
    	if (bound || bindRequested) {
    		unbindService(serviceConnection);
    		bound = false;
			bindRequested = false;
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
        
        // Cleared so the views are looked up again after the next start, and so refreshPlaybackUi
        // refreshes the title.
        trackTitleView = null;
        seekBar = null;

		// The spinner and any pending spin request end with the visible session.
		hideProgressIndicator();

        ActivityTracker.onStop(this);

		// Stop tracking
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

}
