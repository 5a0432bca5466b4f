/*
 * Activity that shows one fixed audio playlist with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives AudioService through a binding plus start-service intents. When the
 * track arrays are expandable, Audio58449_PlaylistManager loads or expands the playlist and hands
 * it back through a static slot and broadcasts; otherwise onCreate builds the list directly from
 * resources. Service broadcasts reach the controls through the audio receiver. The binding and all
 * three receivers are set up in onStart and released in onStop. Shuffle and repeat choices persist
 * in shared preferences and are copied onto both the activity's playlist and the service's
 * playlist.
 */
package com.prilezo.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

/**
 * Also acts as the click listener for the play, pause, previous and next buttons and for both
 * indicator boxes, all wired in onCreate.
 */
public class Audio58449 extends SherlockListActivity implements View.OnClickListener {

    /**
     * List the adapter shows and every action works on; it is null until onCreate builds it or a
     * manager broadcast delivers one.
     */
    Playlist playlist;
    private View trackInfoView;
    private boolean showShareAction = true;
    private boolean notificationEnabled = true;
    /**
     * True when the list is expandable, which keeps the refresh item in the options menu; it is
     * saved and restored across recreation.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;
    private boolean shareEnabled = true;
    TrackInfoTask infoTask;
    private PlayerType playerType = PlayerType.STREAM;
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);
    /**
     * Set only on a fresh creation; updateList uses it once to start the first track, then clears
     * it.
     */
    boolean initialLoad;
    private boolean configChanging;
    boolean initialized;
    private boolean playlistIsExpandable;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    AudioItem trackInfoItem;
    AudioService audioService;
    SeekBar seekBar;
    String trackInfoAlbum;
    int trackInfoScrollY;
    String trackInfoArtist;
    boolean busy = false;
    String trackInfoTitle;
    /**
     * -1 means not resolved yet; onCreate asks MenuHelper for the theme only in that case.
     */
    int themeId = -1;
    /**
     * Posted one second after updateSeekBar runs while the service is playing.
     */
    Runnable progressUpdater = new SeekBarUpdater(this);
    private TextView timeTotal;
    private Audio58449$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show the spinner once the refresh item is there.
     */
    private boolean startProgressWhenReady;
    String trackInfoDescription;
    /**
     * Whether the track-info dialog is open; saved across recreation and used by onPrepareDialog
     * and onSaveInstanceState.
     */
    boolean showingTrackInfo;
    TextView timeCurrent;
    private MenuItem refreshItem;
    /**
     * Added to adapter positions to get playlist indexes; it is private and never assigned, so it
     * stays 0.
     */
    private int listOffset;
    AudioCacheService cacheService;
    private ImageButton playButton;
    /**
     * Cleared in onStop; together with bindRequested it limits binding to one call and stops
     * onStop from unbinding when no bind was made.
     */
    boolean serviceBound = false;
    private ImageButton pauseButton;
    private ImageView backgroundImage;
    private Audio58449$AudioServiceReceiver audioReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; the receivers
     * compare it with the no_track placeholder.
     */
    String statusText;
    private Audio58449$PlaylistManagerReceiver playlistReceiver;
    private CacheCleanupTask cleanupTask;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of stacking more toasts.
     */
    private Toast toast = null;
    /**
     * List scroll state taken when the instance is saved and applied once in onResume, then
     * cleared.
     */
    private Parcelable listState;
    /**
     * Started and stopped by startBlinking and stopBlinking to blink the current time while
     * playback is paused.
     */
    ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerListener(this));
    private final Handler handler = new Handler();
    String trackInfoYear;
    private TextView trackTitleView;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection reports back.
     */
    private boolean bindRequested = false;
    static boolean firstLaunch = true;
    CacheController cacheController;
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    /**
     * Static, so all instances of this activity share one helper.
     */
    private static ActionBarHomeUpHelper actionBarHelper = new ActionBarHomeUpHelper();
    String trackInfoShoutcast;

	/**
	 * Builds the listening_to sentence for an item: the title, then any non-empty album, artist
	 * and year in parentheses joined by commas, then the URI for link items. An item with no title
	 * uses its URI alone. Example: title "Lesson 1", no album, artist "Band", year "2010" gives
	 * the description "Lesson 1 (Band, 2010)". A null item formats an empty description.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
		
		if (audioItem != null) {
			description = audioItem.getTitle();
			if (description != null && description.length() > 0) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0 ? true : false;
				boolean hasArtist = artist != null && artist.length() > 0 ? true : false;
				boolean hasYear = year != null && year.length() > 0 ? true : false;
				
				// The parenthesis is added only when at least one of the three fields is
				// non-empty, so a bare title gets no "()".
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				// Link items add their URI after a space, so a shared text carries the address
				// along with the title.
				if (audioItem.isLink()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.getUri();
				}
			} else {
				// With no title the URI stands alone; a null or empty URI becomes an empty
				// description.
				description = audioItem.getUri();
				if (description == null || description.length() <= 0) {
					description = "";
				} else {
					description = audioItem.getUri();
				}
			}
		}
		
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Hands the item at position to SetRingtoneService together with the playlist folder and the
	 * RingtoneManager type. Each failed check ends in a long toast instead: storage not mounted,
	 * no playlist, invalid index, live stream, or TYPE_RINGTONE on a device without a phone radio.
	 * The result comes back as a RINGTONE_SET or ERROR broadcast to ringtoneReceiver.
	 */
	private void setRingtone(final int position, final int type) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem selectedItem;
			
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				} else {
					selectedItem = null;
				}
				
				if (selectedItem != null) {

					if (selectedItem.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
					} else {

						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds are still allowed on such devices.
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {

							Intent intent = new Intent(Audio58449.this, SetRingtoneService.class);
							intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", type);
							Audio58449.this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(Audio58449.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
        
    /**
     * Attaches a PlaylistAdapter on the first call or gives the existing adapter the current
     * playlist, then restores the scroll position saved by saveListPosition. A null list view
     * makes it do nothing at all.
     */
    void updateList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio58449));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                final int listTop = prefs.getInt("listTop", 0);
                // With no saved values both default to 0, which shows the list from its top.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Runs once, and only after both the playlist and the service are available. It starts
            // track 0 when the service is stopped, or paused on a different list; a service paused
            // on this same list keeps its paused track. initialLoad is cleared either way.
            if (initialLoad && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

	/**
	 * SEQUENTIAL and any value besides SHUFFLE show the off icon.
	 */
	void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (playOrder) {

				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;

			}
		}		
	}
	
	/**
	 * Sets the order on the activity's list and on the service's list, shuffling where needed. It
	 * then updates the icon, stores the order under PLAYLIST_MODE, which getPlayOrder reads, and
	 * shows the toast when the string is non-empty.
	 */
	private void setPlayOrder(PlayOrder playOrder, String toastString) {
		
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);

			if (playOrder == PlayOrder.SHUFFLE) {
				// Shuffle the playlist.
				playlist.shuffle();
			}
		}
	
		Playlist audioPlaylist = null;
		
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.setPlayOrder(playOrder);
			
			if (playOrder == PlayOrder.SHUFFLE) {
				// The service list is shuffled only if there is no activity list or its order
				// differs from the activity list's, so two lists already in the same order are not
				// shuffled a second time.
				if (playlist == null ? true : !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}

		}

		updateShuffleIndicator(playOrder);
		
		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {

				prefsEditor.putString("PLAYLIST_MODE", playOrder.name());
				// commit writes synchronously, so the next toggle in onClick reads the new value
				// back through getPlayOrder.
				prefsEditor.commit();

			}
		}
		
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}		
	}
	
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service and to the playlist, updates the icon, stores the mode under
	 * REPEAT_MODE for getRepeatMode, and shows the toast when the string is non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {

				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();

			}
		}
		
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}
	
	/**
	 * Creates the shared toast on first use with an empty text, then sets and shows each new
	 * message; null or empty strings show nothing.
	 */
	private void showToast(String toastString) {
		if (toastString != null && toastString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}
	
	/**
	 * When both buttons exist, exactly one is visible: pause only when playing is true and the
	 * service holds this list, and play otherwise. Example: the service plays another activity's
	 * list, so playing is true but isPlayingPlaylist is false, and play stays visible. The button
	 * views are looked up once and cached.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrentList = false;

		if (playing && isPlayingPlaylist()) {
			playingCurrentList = true;
		}
		
		// Only show the Play button if not playing this list.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Only show the Pause button if playing this list.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the path is non-empty, and the file the
	 * service maps the path to exists.
	 */
	boolean isCached(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}
	
	/**
	 * Marks position as current, gives the service this playlist with auto resume off, and starts
	 * the service's play action with TRACK_INDEX. If the service is not bound yet, the same intent
	 * is used to bind. Otherwise the seek bar is refreshed at once. No item or no service leaves
	 * everything except the current index unchanged.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem newItem = (AudioItem) getListAdapter().getItem(position);
		
		if (newItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio58449.this, audioService.getClass());
			intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Dropping the cached title view makes updateSeekBar set the title from the service's
			// now-playing text on its next run.
			this.trackTitleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				Audio58449.this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Gives newPlaylist to the service and first carries over the current track and the player
	 * state. When the service holds a list that is neither the activity's field instance nor the
	 * same playlist as newPlaylist, the method returns and leaves the service untouched. With no
	 * service or a null argument it does nothing.
	 */
	void applyPlaylist(Playlist newPlaylist) {
		if (Audio58449.this.audioService != null) {
			if (newPlaylist != null) {
				
				Playlist servicePlaylist = Audio58449.this.audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					boolean isSame = servicePlaylist.isSameInstance((Object) Audio58449.this.playlist);
					if (!isSame) {
						boolean useNewPlaylist = servicePlaylist.isSamePlaylist(newPlaylist);
						if (!useNewPlaylist) {
							return;
						}
						// Select a track on the new playlist.			
						int trackIndex = servicePlaylist.getCurrentIndex();
						// A service index of -1, or one pointing at an item other than the one the
						// service reports, is not trusted. The current item is searched in the new
						// list instead, first as an item and then by URI. Example: index -1 with
						// the current URI at position 2 of the new list selects 2.
						if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), Audio58449.this.audioService.getCurrentItem())) {
							AudioItem currentItem = Audio58449.this.audioService.getCurrentItem();
							if (currentItem != null) {
								trackIndex = newPlaylist.indexOf(currentItem);
								if (trackIndex == -1) {
									trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
								}
							} else {
								trackIndex = -1;
							}
						}
						
						// Keep the same current track selected if possible.
						if (newPlaylist.isValidIndex(trackIndex)) {
							newPlaylist.setCurrentIndex(trackIndex);
						}
					}
					
					// The new list takes the service's state so its rows show what is playing or
					// paused.
					newPlaylist.setPlayerState(Audio58449.this.audioService.getState());
				}
					
				Audio58449.this.audioService.setPlaylist(newPlaylist);
				Audio58449.this.audioService.refresh();
			}
		}
	}

	private void setTimeTotal(String totalTimeStr) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTimeStr);
		}
	}

    /**
     * Label for the three RingtoneManager types offered in the context menu; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        String label = "";

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

	void setTimeCurrent(String timeStr) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeStr);
		}
	}
	
	/**
	 * Does nothing, not even stopping the timer, until timeCurrent has been looked up. After
	 * stopping, it forces the time view visible again so it is not left hidden.
	 */
	void stopBlinking() {
		if (progressTimer != null && timeCurrent != null) {
			progressTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * statusText is updated even when the view cannot be found, because the receivers and the
	 * saved state depend on it.
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Puts the seek bar at 0 and the current time at "0:00", looking up the seek bar if onStop
	 * dropped it.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

    /**
     * Registers a named list with no tracks in the manager's static slot, then asks the manager
     * service to fill it from the four track resource arrays. The manager is also asked to save it
     * to the JSON file afterwards, and the spinner is shown. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR. If the builder gives no list, a toast appears and the current
     * list is shown again.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.prilezo.english.Audio58449.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio58449_PlaylistManager.class);
        Playlist newList = new PlaylistExpander(this)
                .setName("Audio58449/playlist_451449_492409_58449")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlayOrder(getPlayOrder())
                .setRepeatMode(getRepeatMode())
                .setOwner(this.getClass().getName())
                .build();

        if (newList != null) {
            // Must come before startService, because the manager works on the list held in this
            // static slot.
            Audio58449_PlaylistManager.setPlaylist(newList);

            intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58449_track_files);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58449_track_titles);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58449_track_descriptions);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58449_track_types);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58449_playlist.json");
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            showRefreshIndicator();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }
	
	/**
	 * Reads REPEAT_MODE from shared preferences with OFF as the default. The playlist and service
	 * fallbacks run only when no preferences object is returned. A stored string that is not a
	 * RepeatMode name makes valueOf throw; setRepeatMode always writes name().
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	
	/**
	 * Same scheme as getRepeatMode: PLAYLIST_MODE from preferences, SEQUENTIAL by default, with
	 * the playlist and service fallbacks used only without preferences.
	 */
	final PlayOrder getPlayOrder() {
		PlayOrder playOrder = null;
		
		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}
		
		return playOrder;
	}

	/**
	 * Stores the first visible row and its top offset in the activity's own preferences, which
	 * updateList reads. Example: row 7 scrolled 20 pixels above the list edge is stored as
	 * listIndex 7 and listTop -20. The player state and current index are stored too when a
	 * playlist exists.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();  
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	void startBlinking() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

    private boolean hasPhoneService() {
        // A missing telephony service counts as present; only a device that reports
        // no phone radio returns false.
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;

        if (telMan != null) {
            if (telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }
        	
	/**
	 * Builds a text/plain send intent. With a prepared service the text is listening_to with the
	 * now-playing title, skipped if empty or the placeholder, plus the URI of a link item. Without
	 * one, the playlist's current item is described. An empty result falls back to listening_to
	 * with the app title.
	 */
	private Intent createShareIntent() {
		String shareString = "";
        
		if (audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
                shareString = getString(R.string.listening_to, title);
			} 
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.isLink()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
				    shareString += audioItem.getUri();
				}
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareString = describeItem(playlist.getCurrentItem());
			} 
		}
		
		if (shareString.length() == 0) {
			shareString = getString(R.string.listening_to, MenuHelper.getAppTitle(Audio58449.this, themeId));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareString);

		return intent;
	}
	
	/**
	 * If the refresh item does not exist yet, only the flag is set, and onCreateOptionsMenu calls
	 * this method again once the item is there.
	 */
	private void showRefreshIndicator() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the flag as well keeps a deferred spinner from appearing later in
	 * onCreateOptionsMenu.
	 */
	final void hideRefreshIndicator() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call because onStop drops the reference. The bar is disabled
	 * unless the service holds this list. For a prepared track it sets the max to the duration and
	 * fills the current and total times, where -1 shows "0:00". The seek listener and the buttons
	 * are refreshed each time.
	 */
	final void updateSeekBar() {
		// Update various items: seek bar, title, time current,
		// time total.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title comes from the service only when no title view is cached, as after
					// playTrack or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTimeTotal(TimeFormatter.format(totalTime));
					} else {
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying()) {
						// One delayed run of progressUpdater is scheduled, and only while the
						// service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekListener(Audio58449.this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Puts this playlist in the manager's static slot before starting the SAVE request, so the
	 * manager writes this list to the JSON file.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.prilezo.english.Audio58449.PlaylistManager.action.SAVE", null, this, Audio58449_PlaylistManager.class);
		intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58449_playlist.json");
		Audio58449_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

	@Override
	public void onClick(View view) {
		
		// Handle clicks on the media control buttons.
		if (view != null) {
			
			int id = view.getId();
			
			// Play gives the service this playlist and starts its play action at the list's
			// current index, or at 0 when there is no list, with player type 0.
			if (id == R.id.play) {

				// Play the current track.
				if (audioService != null) {
					
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio58449.this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio58449");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio58449.this, audioService.getClass()));

				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio58449.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list it moves to the previous track itself;
				// otherwise only the list's current index moves and the rows are redrawn, with
				// nothing played.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio58449.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter list = (BaseAdapter) getListAdapter();
						if (list != null) {
							list.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio58449.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio58449.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceMode.MANUAL);
						BaseAdapter list = (BaseAdapter) getListAdapter();
						if (list != null) {
							list.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio58449.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any order other than SEQUENTIAL switches back to SEQUENTIAL, so the box toggles
				// between exactly two states.
				if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
					setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
	        	RepeatMode newMode = getRepeatMode();
	        	// Each tap moves the repeat mode one step around the cycle: OFF, then ONE_TRACK,
	        	// then ALL_TRACKS, then OFF again.
	        	switch (newMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
	        	}
			} 
		}
	}

    /**
     * The item id carries the row's adapter position and the group id picks the action, as set up
     * in onCreateContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 fetches track info, 11 to 13
     * and 19 manage the download cache, and 14 to 18 control playback. Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        int position = item.getItemId();
        // An id of -1 is not a track row, so the superclass handles it.
        if (position != -1) {
            position += listOffset;
            int group = item.getGroupId();

            switch (group) {
                case 1:
                    if (ringtoneEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case 4:
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String url = describeItem(audioItem);
                                if (url.length() == 0) {
                                    url = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, url);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                        .LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast
                                    .LENGTH_LONG).show();
                        }
                    }
                    handled = true;
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean isStream = audioItem.getTrackType().isLiveStream();
                            trackInfoItem = audioItem;
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog starts the fetch task from that field.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only downloadable items that are not live streams are fetched. With
                            // no connected cache service, a DOWNLOAD intent starts the service
                            // with the AUTOPLAY extra set to true.
                            if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                                // Download and play stream
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
                                    downloadIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                Analytics.trackEvent("Audio", "Play", "Audio58449");
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
                                    downloadIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs a connected cache service; without one the request is
                        // ignored.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio58449");
                    handled = true;
                    break;
                case 15:
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio58449");
                    handled = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause acts only on the current track of the list the service is playing;
                        // other rows are left alone.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Only pause if it's the current track
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio58449.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Only stop if it's the current track
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio58449.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        // For the current track, the service seeks to 0 and the cached progress is
                        // reset as well. For any other track only the cached progress is reset,
                        // which needs the cache service. The rows are redrawn only when something
                        // changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // If it's the current track, stop and reset.
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUriAt(position), 0);
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(position), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            BaseAdapter list = (BaseAdapter) getListAdapter();
                            if (list != null) {
                                list.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes directly through a connected cache service, or otherwise
                                // starts the service with a DELETE intent for the URI.
                                cacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                // Start the cache service to delete it
                                Intent downloadIntent = new Intent("com.prilezo.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
	
	/**
	 * Builds the screen, wires the controls and theme, restores saved fields, and then gets the
	 * playlist in one of three ways. It starts a manager LOAD for an expandable list, builds the
	 * list from resources for a fixed one, or waits for a load or expansion already running.
	 * Manager results only arrive after onStart registers the playlist receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep their own root id instead of taking the stub's
            // id.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        trackTitleView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

		View indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		
		indicatorBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}

        Analytics.init(this);

        if (themeId == -1) {
            themeId = MenuHelper.getThemeId((Context) this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, false, actionBarHelper.shouldUseHomeAsUp(this, "list"));
            MenuHelper.applyTheme(this, actionBar, themeId);
        }
        ListView lv = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		this.registerForContextMenu(lv);

		this.backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio58449_background_image);
		}
		
		// Check for state to restore.		
		boolean overriding = false;
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track-info fetch was under way or the info dialog was open at save time.
			overriding = trackInfoItem != null ? true : showingTrackInfo;
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

        // A recreated activity never auto-starts a track in updateList; only a fresh creation
        // does.
        initialLoad = savedInstanceState == null;

        // Skips a second load while the manager is still loading or expanding this list.
        if (!Audio58449_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio58449_track_types, R.array.Audio58449_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Reuse a saved playlist up to one day old, unless restoring track info.
                long maxAge = 0;
                if (showingTrackInfo || overriding) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }

                Intent intent = new Intent("com.prilezo.english.Audio58449.PlaylistManager.action.LOAD", null, this, Audio58449_PlaylistManager.class);
                intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58449_playlist.json");
                intent.putExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);

            } else {
                // A fixed list is built directly from the resource arrays and shown at once, with
                // no manager round trip.
                playlist = new PlaylistExpander(this)
                        .setName("Audio58449/playlist_451449_492409_58449")
                        .setTracks(this, R.array.Audio58449_track_files, R.array.Audio58449_track_titles,
                                R.array.Audio58449_track_descriptions, R.array.Audio58449_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlayOrder(getPlayOrder())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(this.getClass().getName())
                        .build();
                updateList(lv);
            }
        } else {
            // On recreation the saved flags restored above are kept; only a fresh start works out
            // expandability again.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio58449_track_types, R.array.Audio58449_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio58449_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

		// Set the hardware buttons to control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.init();
        StartupHelper.init(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded at creation.
            displayRotation = display.getRotation();
        }
	}
	
	/**
	 * Offers track info, ringtone, notification, alarm and share entries for a valid row. Each
	 * entry's item id is the raw adapter position; onContextItemSelected adds listOffset to it.
	 * The ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
        int position = adapterMenuInfo.position + listOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
	}
	
	/**
	 * Id 0 comes from DialogHelper. Id 2 is the track-info alert around trackInfoView, which stays
	 * in the field so onPrepareDialog can fill it. Id 3 is an indeterminate progress dialog whose
	 * cancel goes through CancelTaskListener. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = DialogHelper.createDialog(this);
				break;
			case 2:
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogClickListener(this))
				.setOnCancelListener(new DialogCancelListener(this))
				.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelTaskListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets an intent built now; choosing the share item through
        // onOptionsItemSelected builds a fresh one.
        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareActionItem.getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
                actionProvider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        MenuHelper.addCommonItems(inflater, menu);
        // Only expandable lists keep the refresh item; a spinner requested earlier is shown now
        // that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels any running info task and drops the service, the item and the background image so
	 * they are not held after destroy.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		// Free up resources so it can be garbage collected.
		AudioService temp = audioService;
		
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        // Row position plus listOffset gives the playlist index; a negative result is ignored.
        final int trackToPlay = listOffset + position;
        if (trackToPlay >= 0) {
            playTrack(trackToPlay);
            Analytics.trackEvent("Audio", "Play", "Audio58449");
        }
        super.onListItemClick(list, v, position, id);
    }

	/**
	 * Items left with handled false fall through to MenuHelper and then to the superclass. That
	 * includes the shuffle items, which pass no toast. The three repeat items only apply when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio58449.this, audioService.getClass()));
				}
				break;
            case R.id.refresh:
                saveListPosition();
				expandPlaylist();
				Analytics.trackEvent("Audio", "Refresh", "Audio58449");
				Analytics.logEvent("Audio", "Refresh", null);
				break;
			case R.id.share:
                startActivity(createShareIntent());
				break;
			case R.id.shuffle_mode_on:
				setPlayOrder(PlayOrder.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlayOrder(PlayOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService service = audioService;
				}
				// The no_current_track toast is shown whether or not a playlist exists.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		// The || chain stops at the first handler that returns true.
		return handled || MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();

        // The scroll position is saved on every pause so updateList can restore it later.
        saveListPosition();
        configChanging = false;

	}
	
	/**
	 * For id 2, each section (artist, album, year, stream info, description) shows its heading,
	 * line and text only when the value is non-empty; the title falls back to track_has_no_title.
	 * For id 3, it starts the task that fetches information for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View headingLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				headingLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				headingLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				headingLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view's queue so it runs after the text set
							// above is in place.
							scrollView.post(new ScrollToRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (headingLine != null) {
						headingLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				boolean isStream = audioItem.getTrackType().isLiveStream();
				// Live streams are read with DownloadTask. Asset items are read with MetadataTask
				// from an opened asset descriptor, and anything else with RemoteTrackInfoTask. The
				// task is kept in infoTask so onDestroy can cancel it.
				if (isStream) {
					trackInfoItem = audioItem;
					StreamInfoCallback streamInfoCallback = new StreamInfoCallback(Audio58449.this, audioItem);
					// Use streaming task.
					DownloadTask downloadTask = new DownloadTask(streamInfoCallback);
					this.infoTask = downloadTask;
					downloadTask.execute(audioItem.getUri());
				} else {
					trackInfoItem = audioItem;
					// Use MetadataTask.
					MetadataInfoCallback metadataInfoCallback = new MetadataInfoCallback(Audio58449.this, audioItem);
					if (audioItem.isAsset()) {

						MetadataTask metadataTask = new MetadataTask(metadataInfoCallback);
						this.infoTask = metadataTask;
						try {
							String path = audioItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;

							if (folder != null && !"".equals(folder)) {
								// Example: folder "audio" and URI "a.mp3" give the asset path
								// "audio/a.mp3"; a null or empty folder leaves the URI unchanged.
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							metadataTask.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the task and item are cleared and an
							// error callback is posted instead of running a fetch.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ErrorInfoTask(this, audioItem));
							}
						}
					} else {
						// Use RemoteTrackInfoTask.
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(metadataInfoCallback);
						this.infoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(audioItem.getUri());
					}
				}
			} else {
				if (handler != null) {
					// A null item can only post an error toast and log the event; there is nothing
					// to fetch.
					handler.post(new TrackInfoErrorToast(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogHelper.prepareDialog(dialog);
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored play order and repeat mode, so the menu
	 * shows what getPlayOrder and getRepeatMode return.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem topItem = menu.findItem(R.id.shuffle_mode);
		if (topItem != null) {
			SubMenu mainItem = topItem.getSubMenu();
			if (mainItem != null) {
				PlayOrder playOrder = getPlayOrder();
				topItem = mainItem.findItem(playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (topItem != null) {
					topItem.setChecked(true);
				}
			}
		}
		topItem = menu.findItem(R.id.repeat_mode);
		if (topItem != null) {
			SubMenu mainItem = topItem.getSubMenu();
			if (mainItem != null) {
				RepeatMode repeatMode = getRepeatMode();
				int childId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					childId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					childId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					childId = R.id.repeat_mode_all;
					break;
				default:
					childId = R.id.repeat_mode_off;
					break;
				}
				topItem = mainItem.findItem(childId);
				if (topItem != null) {
					topItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistIsExpandable) {
            ActivityTracker.onRestart();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept for onResume so it is applied once the list is in use, not right away.
		this.listState = savedInstanceState.getParcelable("listState");
	}

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also kept in the field, so an activity resumed without recreation reapplies this same
		// state in onResume.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while it is open; otherwise onCreate reads the
		// default of 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null) {
					trackInfoScrollY = scrollview.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// These keys must match the names onCreate reads back.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);

        MenuHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a binding exists or one is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.prilezo.english.audio.action.START", null, Audio58449.this, AudioService.class);
            intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
			// The actions listed here must match the strings that Audio58449$AudioServiceReceiver
			// compares.
			IntentFilter intentFilter = new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.prilezo.english.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Audio58449$AudioServiceReceiver(Audio58449.this);
			if (audioReceiver != null) {
				
				registerReceiver(audioReceiver, intentFilter);
			}
		}

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prilezo.english.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prilezo.english.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio58449$SetRingtoneReceiver(Audio58449.this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // This filter must list the same five manager actions that
        // Audio58449$PlaylistManagerReceiver tests.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prilezo.english.Audio58449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prilezo.english.Audio58449.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio58449$PlaylistManagerReceiver(Audio58449.this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the seek bar and buttons up to date for a service that is already bound.
        updateSeekBar();
		Analytics.startSession(this, "Audio");
    }

	@Override
	protected void onStop() {
		super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistIsExpandable && !Audio58449_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}

        // bindRequested counts too, because a bind was issued even if the connection has not
        // reported back yet; both flags are cleared so onStart binds again.
        if (serviceBound || bindRequested) { 
			unbindService(playerConnection);
			serviceBound = false;
            bindRequested = false;
		}

		// The paused time stops blinking here; the connection starts it again.
		stopBlinking();

		// Each receiver is unregistered and set to null so the next onStart registers a new one.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			this.audioReceiver = null;
		}

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

		// Release cached views so they can be garbage collected.
		this.trackTitleView = null;
        // setTrackTitle and updateSeekBar look these views up again on their next use.
        this.seekBar = null;

        // Removes any spinner and clears a deferred spinner request.
        hideRefreshIndicator();
        ActivityTracker.onStop(this);
		Analytics.endSession(this);
	}

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }
}
