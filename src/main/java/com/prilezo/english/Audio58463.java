/*
 * Activity that lists the tracks of one playlist built from resource arrays and controls playback
 * through a bound audio service. Commands go to the service as intents, and the service's
 * broadcasts come back as button, seek bar and title updates. An expandable playlist is loaded or
 * expanded by the playlist manager service, which passes the list through its static slot and
 * signals the playlist receiver; otherwise onCreate builds the list directly. Shuffle and repeat
 * live in shared preferences and are applied to both this list and the service's. onStart binds
 * and registers receivers, and onStop saves, unbinds and unregisters them.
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

public class Audio58463 extends SherlockListActivity implements View.OnClickListener {
	private static ActionBarHomeUpHelper actionBarHomeUpHelper = new ActionBarHomeUpHelper();

    /**
     * True only after a fresh start; refreshListView uses it to auto-play the first track once.
     */
    boolean firstLoad;
    private boolean retainingInstance;
    /**
     * Stays -1 until onCreate resolves the theme through MenuHelper.
     */
    int themeId = -1;
	/**
	 * These flags gate the ringtone, notification, alarm and share context-menu entries and their
	 * handlers.
	 */
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
    /**
     * When false, the share item is removed from the options menu instead of getting a share
     * provider.
     */
    private boolean shareMenuEnabled = true;

	static boolean useCompatMode = true;

	/**
	 * Holds the last text given to setTrackTitle, even when no view exists. The receivers compare
	 * it with the no-track text, and it is saved in the bundle.
	 */
	String statusText;
	/**
	 * Added to list positions to get playlist indices. It is private and never assigned, so it
	 * stays 0.
	 */
	private int listOffset;
	/**
	 * List scroll state from the saved bundle, applied once in onResume.
	 */
	private Parcelable listState;
	private int displayRotation = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * bindingPending marks a bind request that has not been undone. onStop unbinds when either
	 * flag is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindingPending = false;

	/**
	 * A single toast that showToast reuses.
	 */
	private Toast statusToast = null;

	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Track info dialog state. It is saved in onSaveInstanceState and restored in onCreate, so a
	 * showing dialog or a running lookup survives recreation.
	 */
	boolean showingTrackInfo;
	boolean autoPlayPending;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView = null;
	int trackInfoScrollY;

	/**
	 * The screen's playlist. It is null until onCreate builds it or the playlist manager delivers
	 * it.
	 */
	Playlist playlist;
    boolean hasPendingRefreshFlag = false;

    private ImageView backgroundImage;

	private ServiceConnection playerConnection = new PlaybackServiceConnectionAlt(this);
	/**
	 * The bound playback service, or null; onDestroy clears it.
	 */
	AudioService audioService;

	private ServiceConnection cacheConnection = new CacheServiceConnectionAlt2(this);
	AudioCacheService audioCacheService;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and nulled in onStop.
	 */
	private Audio58463$PlaylistManagerReceiver playlistReceiver;
	private Audio58463$AudioServiceReceiver audioServiceReceiver;
	private Audio58463$SetRingtoneReceiver setRingtoneReceiver;

	private final Handler handler = new Handler();
	private CacheSyncTask pendingTask;

	/**
	 * Started when playback is paused and stopped on other states and in onStop. Each stop is
	 * followed by making the current time visible again.
	 */
	ProgressTimer trackTimer = new ProgressTimer(new ToggleVisibilityRunnableAlt(this));
	/**
	 * updateSeekBar posts this with a one-second delay while the service is playing.
	 */
	Runnable seekBarUpdater = new ProgressUpdateRunnableAlt(this);

	/**
	 * Records that a spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can show it then.
	 */
	private boolean refreshInProgress;
	private MenuItem refreshMenuItem;
	/**
	 * playlistExpandable means the playlist manager expands the track list; needsRefresh keeps the
	 * refresh menu item.
	 */
	private boolean playlistExpandable;
	private boolean needsRefresh;

	CacheController trackInfoLoader;

	/**
	 * Builds share text as Title (Album, Artist, Year), leaving out empty parts and their commas,
	 * and appends the URI for link items. An item without a title falls back to its URI. For title
	 * Lesson 1, no album, artist Speaker and year 2001, the inner text is Lesson 1 (Speaker,
	 * 2001). The result always goes through the listening_to format, even for a null item.
	 */
	private String describeItem(AudioItem item) {
		String title = "";
		if (item != null) {
			String s = item.getTitle();
			if (s != null && s.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					// Song Title (Album, Artist, Year)
					title = s + " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				} else {
					title = s;
				}

				if (item.isLink())
					title += (title.length() > 0 ? " " : "") + item.getUri();
			} else {
				s = item.getUri();
				if (s != null && s.length() > 0)
					title = item.getUri();
				else
					title = "";
			}
		}

		title = getString(R.string.listening_to, title);

		return title;
	}

	/**
	 * Checks run in this order: external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream, and the device has telephony for the ringtone type.
	 * Each failure shows a long toast. On success, SetRingtoneService gets the item, the playlist
	 * folder and the RingtoneManager type, and its outcome comes back as a broadcast.
	 */
	private void setAsRingtone(int listIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			final Playlist aList = playlist;

			if (aList != null) {
				AudioItem selectedItem = aList.isValidIndex(listIndex) ? aList.getItem(listIndex) : null;

				if (selectedItem != null) {
					if (selectedItem.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", aList.getFolder());
						intent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The adapter is created on the first call and afterwards only given the new list. The scroll
	 * position saved by savePlaylistPosition is then restored. On the first load after a fresh
	 * start, the first track plays if the service is stopped, or paused on another playlist.
	 */
	void refreshListView(ListView listView) {
		if (listView != null) {
                if (getListAdapter() == null) {
                    setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio58463));
                } else {
                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(index, top);
            }

            // firstLoad is cleared only once both the playlist and the service exist, so the
            // auto-play can happen on a later call when both are present.
            if (firstLoad && playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(svcPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }

                firstLoad = false;
            }
		}
	}

	void setShuffleIndicator(PlayOrder s) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			switch (s) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Applies the order to the activity's list and to the service's list, stores it as
	 * PLAYLIST_MODE, and toasts the message if one is given. Turning shuffle on reshuffles the
	 * activity's list. The service's list is reshuffled only when its order no longer matches, so
	 * a service holding the same list is not shuffled a second time.
	 */
	private void setPlaylistMode(PlayOrder s, String message) {
		Playlist aList = playlist;

		if (aList != null) {
			aList.setPlayOrder(s);

            if (s == PlayOrder.SHUFFLE)
                aList.shuffle();
		}

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (svcPlaylist != null) {
			svcPlaylist.setPlayOrder(s);

            if (s == PlayOrder.SHUFFLE && (aList == null || !svcPlaylist.hasSameOrder(aList)))
                svcPlaylist.shuffle();
        }

		setShuffleIndicator(s);

		// getPlaylistMode and getRepeatMode read these preferences, so the choice survives
		// restarts.
		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", s.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	void setRepeatIndicator(RepeatMode s) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (s) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Follows the same pattern for repeat as setPlaylistMode does for order. The difference is
	 * that the service receives the mode directly rather than through its playlist.
	 */
	private void setRepeatMode(RepeatMode s, String message) {
		AudioService service = audioService;

		if (service != null)
			service.setRepeatMode(s);

		Playlist aList = playlist;

		if (aList != null)
			aList.setRepeatMode(s);

		setRepeatIndicator(s);

		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", s.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One toast is reused, so a new message replaces the visible text instead of queuing behind
	 * it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The pause button shows only when the service is playing this screen's playlist; otherwise
	 * the play button shows. The buttons are looked up lazily because the controls come from an
	 * inflated stub.
	 */
	void updatePlayButtons(boolean isPlaying) {
		boolean b = isPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null) {
			if (b)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null) {
			if (b)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Whether the cache service already holds a local copy of the given track
	boolean isCached(String uri) {
		// Returns false, without touching the file system, when no cache service is bound or the
		// URI is null or empty.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes a row the current track and asks the service to play it. The item comes from the
	 * adapter, so the adapter must already be set. The service gets this playlist, auto-resume
	 * off, and a play intent with TRACK_INDEX. If the service is not bound yet, the same intent is
	 * used to bind; otherwise the seek bar is refreshed at once.
	 */
	void playTrackAt(int position) {
		final Playlist aList = playlist;

		if (aList != null)
			aList.setCurrentIndex(position);

		AudioItem selectedItem = (AudioItem) getListAdapter().getItem(position);

		if (selectedItem != null && audioService != null) {
			AudioService service = audioService;

			service.setPlaylist(playlist);
			service.refresh();
			service.setAutoResume(false);

			Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
			serviceIntent.putExtra("com.prilezo.english.extra.TRACK_INDEX", position);

			startService(serviceIntent);

			// Clearing the cached title view makes the next updateSeekBar look it up again and
			// take the title from the service.
			trackTitleView = null;

			if (!serviceBound) {
				bindingPending = true;

				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track selected
	void syncServicePlaylist(Playlist newPlaylist) {
		// If the service already plays a different playlist, it keeps that list and nothing is
		// handed over. Otherwise the new list takes the service's current track. That is the
		// service's index if it still points at the service's current item; failing that, the item
		// is looked up in the new list, first as an item and then by URI. Example: service index
		// -1 and the current item found at position 5 of the new list gives index 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service holds this screen's previous list object, no index is carried
				// over and only the player state is copied.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);

							if (index == -1)
								index = newPlaylist.indexOfUri(current.getUri());
						} else {
							index = -1;
						}
					}

					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Only the three RingtoneManager types are accepted and any other value throws; the callers
	 * here pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * statusText is stored even when the view is missing, so it can still be saved and restored.
	 */
	final void setTrackTitle(String s) {
		statusText = s;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	/**
	 * Starts a fresh expansion. An empty named playlist with the current settings is published
	 * through the manager's static slot, and the manager is asked to fill it from the resource
	 * arrays and save the result. The outcome arrives as PLAYLIST_EXPANDED or ERROR. If no list
	 * can be built, a toast is shown and the list view is refreshed with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.prilezo.english.Audio58463.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio58463_PlaylistManager.class);

		Playlist aList = new PlaylistExpander(this).setName("Audio58463/playlist_451449_492409_58463")
                    .setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                        .build();

		if (aList != null) {
            Audio58463_PlaylistManager.setCurrentPlaylist(aList);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58463_track_files);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58463_track_titles);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58463_track_descriptions);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58463_track_types);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58463_playlist.json");
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListView(getListView());
		}
	}

	/**
	 * Preferences take priority over the playlist and the service. Enum.valueOf returns a constant
	 * or throws, so the fallback chain below runs only when getSharedPreferences returns null. A
	 * stored name that is not a RepeatMode throws.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;

		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
			result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

		if (result == null) {
			AudioService service = audioService;

			if (playlist != null) {
				result = playlist.getRepeatMode();
			} else if (service != null) {
				result = service.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Uses the same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;

		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
			mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));

		if (mode == null) {
			AudioService service = audioService;

			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else if (service != null) {
				mode = service.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first visible row and its top offset in the activity's private preferences, where
	 * refreshListView reads them back, plus the playlist's player state and current track.
	 * Example: row 7 scrolled 20 pixels above the top saves listIndex 7 and listTop -20, and
	 * setSelectionFromTop(7, -20) restores the same view.
	 */
	private void savePlaylistPosition() {
		int index = getListView().getFirstVisiblePosition();

		// Save scroll position so the list will scroll back to the same
		// place if the activity is restarted.

		View itemView = getListView().getChildAt(0);
		// An empty list has no child, so the offset falls back to 0.
		int top = itemView == null ? 0 : itemView.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist matches this screen's. updateSeekBar,
	 * the buttons and the service receiver use it to decide whether to act.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Prefers the service's now-playing text, skipping the no-track text, and adds the URI for
	 * link items. Without a prepared service it describes the playlist's current item. If that is
	 * also empty, it shares the app title.
	 */
	private Intent createShareIntent() {
		Intent intent = null;
		AudioService service = audioService;

		StringBuilder trackInfo = new StringBuilder();

		if (service != null && service.isPrepared()) {
			String me = service.getNowPlayingText();

			if (me != null && me.length() > 0 && !me.equals(getString(R.string.no_track)))
				trackInfo.append(getString(R.string.listening_to, me));

			AudioItem item = service.getCurrentItem();

			if (item != null && item.isLink()) {
				if (trackInfo.length() > 0)
					trackInfo.append(" ");

				trackInfo.append(item.getUri());
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			trackInfo.append(describeItem(playlist.getCurrentItem()));
		}

		String title = trackInfo.toString();

		if (title.length() == 0)
			title = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));

		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, title);

		return intent;
	}

	/**
	 * If the refresh item exists, the spinner shows at once; otherwise the flag is kept so
	 * onCreateOptionsMenu can show it when the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		refreshInProgress = false;
	}

	/**
	 * Always looks the seek bar up again, since onStop clears it. When this screen's playlist is
	 * playing and prepared, the range becomes the duration, and the progress and labels come from
	 * the position, with 0:00 when it is -1. While playing, the updater is posted after 1000 ms.
	 * The listener and play buttons are reset on every call, and the bar is disabled when another
	 * playlist or none is playing.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int n = audioService.getDuration();

					seekBar.setMax(n);

					// A cleared title view means no title has been set since playTrackAt or
					// onStop, so the title is taken from the service.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					n = audioService.getPosition();

					if (n != -1) {
						seekBar.setProgress(n);
						setCurrentTime(TimeFormatter.format(n));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					n = audioService.getDuration();

					if (n != -1) {
						setTotalTime(TimeFormatter.format(n));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}

                seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener2(this));

                updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist travels through the manager's static slot and only the file name goes in the
	 * intent, so the slot is filled before the save starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.prilezo.english.Audio58463.PlaylistManager.action.SAVE", null, this, Audio58463_PlaylistManager.class);

        intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58463_playlist.json");
        Audio58463_PlaylistManager.setCurrentPlaylist(playlist);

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

	/**
	 * Play, pause and stop go to the service as intents. Previous and next go to the service when
	 * it plays this list; otherwise they only move this list's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					final Playlist aList = playlist;

					AudioService service = audioService;

					if (service != null) {
						service.setPlaylist(playlist);
                        service.refresh();

                        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                        // With no playlist, the play request falls back to index 0.
                        intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", aList != null ? aList.getCurrentIndex() : 0);
                        intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);

						startService(intent);

						Analytics.trackEvent("Audio", "Play", "Audio58463");
					}
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				// Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat_box) {
				switch (getRepeatMode()) {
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
	 * The menu item id carries the row position set in onCreateContextMenu, and the group id
	 * selects the action. listOffset turns the row into a playlist index. Every handled group
	 * returns true even when its action was skipped; an id of -1 or an unknown group goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int position = item.getItemId();

		if (position != -1) {
			position += listOffset;

			switch (item.getGroupId()) {
			case 1: // Ringtone
				if (ringtoneEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);

				result = true;
				break;
			case 2: // Notification sound
				if (notificationEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);

				result = true;
				break;
			case 3: // Alarm sound
				if (alarmEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);

				result = true;
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);

						if (selectedItem != null) {
							String s = describeItem(selectedItem);

							if (s.length() == 0)
								s = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				result = true;
				break;
			case 6: // Show Track Info
				if (playlist != null) {
					AudioItem lastSelectedItem = playlist.getItem(position);

					if (lastSelectedItem != null) {
						lastSelectedItem.getTrackType().isLiveStream();

						trackInfoItem = lastSelectedItem;
						// The item is kept in trackInfoItem, and onPrepareDialog for dialog 3
						// starts loading its details.
						showDialog(3);
					}
				}
				result = true;
				break;
			case 11: // Download File
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					// Only downloadable items that are not live streams are fetched. Download and
					// pre-download differ only in the last flag, which matches the AUTOPLAY extra
					// sent when the cache service is not bound and the request goes out as an
					// intent.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, true);
						} else {
							Intent serviceIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.prilezo.english.extra.FROM_URI", selectedItem.getUri());
							serviceIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", true);

							startService(serviceIntent);
						}

						Analytics.trackEvent("Audio", "Play", "Audio58463");
					}
				}
				result = true;
				break;
			case 12: // Pre-download for Later
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, false);
						} else {
							Intent serviceIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.prilezo.english.extra.FROM_URI", selectedItem.getUri());
							serviceIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", false);

							startService(serviceIntent);
						}
					}
				}
				result = true;
				break;
			case 13: // Cancel Download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null)
						audioCacheService.cancelDownload(selectedItem.getUri());
				}
				result = true;
				break;
			case 14:
				playTrackAt(position);
				Analytics.trackEvent("Audio", "Play", "Audio58463");
				result = true;
				break;
			case 15: // Play
				playTrackAt(position);
				Analytics.trackEvent("Audio", "Play", "Audio58463");
				result = true;
				break;
			case 16: // Pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				result = true;
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				result = true;
				break;
			case 18: // Reset position
				if (audioService != null && playlist != null) {
					AudioService service = audioService;
					boolean updated = false;

					// For the playing track the service also seeks to 0. For any other row only
					// the cached progress is reset, which needs the cache service.
					if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
						service.refresh();
						service.setAutoResume(false);
						service.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUriAt(position), 0);

						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUriAt(position), 0);
						updated = true;
					}

					if (updated) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
				break;
			case 19: // Erase File
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.getUri());
						} else {
							Intent serviceIntent = new Intent("com.prilezo.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.prilezo.english.extra.FROM_URI", selectedItem.getUri());

							startService(serviceIntent);
						}
					}
				}
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Builds the controls from a view stub, wires the click handlers and action bar, and restores
	 * track info and refresh state from a saved bundle. If the manager is not already loading, an
	 * expandable playlist is requested from it, with the answer arriving through the receivers
	 * registered in onStart; otherwise the list is built from the resource arrays. If a load is
	 * already running, only the refresh flags and spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 lets the inflated layout keep its own id.
			stub.setInflatedId(-1);

			View stubInflated = stub.inflate();
			
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) stubInflated.findViewById(R.id.track_title);
				
				if (trackTitle != null) {
					try {
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {					
					}
				}
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		
		if (b != null)
			b.setOnClickListener(this);

		b = (ImageButton) findViewById(R.id.next);

		if (b != null)
			b.setOnClickListener(this);
		
		View v = findViewById(R.id.indicator_shuffle_box);
		
		if (v != null)
			v.setOnClickListener(this);
		
		v = findViewById(R.id.indicator_repeat_box);
		
		if (v != null)
			v.setOnClickListener(this);

		Analytics.init(this);

		if (themeId == -1)
			themeId = MenuHelper.getThemeId((Context) this);
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, actionBarHomeUpHelper.shouldUseHomeAsUp(this, "list"));
			MenuHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null)
			ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio58463_background_image);

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// Either a pending lookup or a showing dialog counts as restoring, and that changes
			// the load's max age below.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Only a fresh start may auto-play the first track.
		firstLoad = savedInstanceState == null;

		if (!Audio58463_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio58463_track_types, R.array.Audio58463_track_files);

			if (playlistExpandable) {
				needsRefresh = true;

                // A cached playlist up to a day old is reused unless track info is being restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent intent = new Intent("com.prilezo.english.Audio58463.PlaylistManager.action.LOAD", null, this, Audio58463_PlaylistManager.class);
                intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58463_playlist.json");
                intent.putExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
			} else {
				playlist = new PlaylistExpander(this).setName("Audio58463/playlist_451449_492409_58463")
                        .setTracks(this, R.array.Audio58463_track_files, R.array.Audio58463_track_titles, R.array.Audio58463_track_descriptions, R.array.Audio58463_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();

				refreshListView(listView);
			}
		} else {
			// A recreated activity keeps the expandable and refresh flags from its bundle; a fresh
			// start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio58463_track_types, R.array.Audio58463_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio58463_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.init();

		StartupHelper.init(this);

		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (d != null)
			displayRotation = d.getRotation();
	}

	/**
	 * Each added item uses the raw row position as its id, and onContextItemSelected adds
	 * listOffset. Nothing is added for a position outside the playlist, and the ringtone entry
	 * also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		Playlist aList = playlist;

		if (aList == null || !aList.isValidIndex(position))
			return;

		AudioItem item = aList.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.getTitle());
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony())
			menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dialog 2 shows track details and keeps its view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. Dialog 3 is the indeterminate progress shown while details load.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0:
			dialog = DialogHelper.createDialog(this);
			break;
		case 2: // Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new InfoDialogClickListener(this))
                    .setOnCancelListener(new InfoDialogCancelListener(this))
                    .create();
			break;
		case 3: // Getting track info
			ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
            progress.setOnCancelListener(new CancelInfoLoadListener2(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share intent is built once here, so it reflects the track playing when the menu was
	 * created. The refresh item stays only when needsRefresh is set, and a spinner requested
	 * earlier is shown once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider sap = (ShareActionProvider) shareMenuItem.getActionProvider();

                sap.setShareHistoryFileName("share_history.xml");
                sap.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

		MenuHelper.addCommonItems(inflater, menu);

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress)
				showRefreshProgress();
		} else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any track info lookup and drops the service and background image references.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Row position plus listOffset gives the playlist index to play.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;

		if (index >= 0) {
			playTrackAt(index);
			Analytics.trackEvent("Audio", "Play", "Audio58463");
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Refresh saves the scroll position first, so refreshListView can put the list back once the
	 * expanded playlist arrives. Any case that leaves result false falls through to MenuHelper and
	 * then the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			result = true;
			break;
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio58463");
			Analytics.logEvent("Audio", "Refresh", null);
			result = true;
			break;
        case R.id.share:
            startActivity(createShareIntent());
            result = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}

		if (!result) {
			if (MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item))
				result = true;
		}

		return result;
	}

	/**
	 * The scroll position and current track are saved on every pause, so a later start can restore
	 * them.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();

		savePlaylistPosition();

		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the track info fields. Artist, album, year, shoutcast and
	 * description each show their heading, line and text only when non-empty. Dialog 3 starts the
	 * loader that suits the item: a download task for live streams, a metadata task on the asset
	 * file for assets, and a remote info task otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll task is posted to the view's queue, so it runs after this
						// method returns rather than now.
						if (sv != null)
							sv.post(new ScrollToPositionTask2(this, sv));
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem selectedItem = trackInfoItem;

			if (selectedItem != null) {
				if (selectedItem.getTrackType().isLiveStream()) {
					trackInfoItem = selectedItem;

					TrackInfoMetadataCallbackAlt callback = new TrackInfoMetadataCallbackAlt(this, selectedItem);

					DownloadTask task = new DownloadTask(callback);
					trackInfoTask = task;

					String toUri = selectedItem.getUri();
					task.execute(toUri);
				} else {
					trackInfoItem = selectedItem;

					TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, selectedItem);

					if (selectedItem.isAsset()) {
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;

						String filename;

						try {
							filename = selectedItem.getUri();
                            String relativePath = playlist != null ? playlist.getFolder() : null;

                            // A non-empty playlist folder is prefixed: folder audio and URI a.mp3
                            // open audio/a.mp3 from the assets.
                            if (relativePath != null && !"".equals(relativePath))
                                filename = relativePath + "/" + filename;

							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
								handler.post(new ShowTrackInfoErrorTask(this, selectedItem));
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(selectedItem.getUri());
					}
				}
			} else {
				// Without an item there is nothing to look up, so a failure toast is posted and
				// the case is logged.
				if (handler != null)
					handler.post(new ToastTrackInfoFailure(this));

				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogHelper.prepareDialog(dialog);
		}
	}

	/**
	 * Each time the menu is shown, the shuffle and repeat sub-items matching the saved modes are
	 * checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu sub;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			sub = item.getSubMenu();

			if (sub != null) {
				item = sub.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			sub = item.getSubMenu();
			
			if (sub != null) {
				int id;

				switch (getRepeatMode()) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
				}

				item = sub.findItem(id);
				
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable)
			ActivityTracker.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The list state from onRestoreInstanceState is applied once and then cleared.
	 */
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
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll state, the track info fields and dialog flags, the refresh flags and
	 * the title. The description's scroll offset is saved only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
 
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless it is bound or a bind is pending, registers any receivers
	 * not yet registered, and refreshes the seek bar. onStop nulls each receiver after
	 * unregistering it, so each is registered once per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		MenuHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingPending) {
			bindingPending = true;

			Intent intent = new Intent("com.prilezo.english.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.prilezo.english.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio58463$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.prilezo.english.SetRingtoneService.RINGTONE_SET");

			setRingtoneFilter.addAction("com.prilezo.english.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio58463$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.prilezo.english.Audio58463.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.prilezo.english.Audio58463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.prilezo.english.Audio58463.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.prilezo.english.Audio58463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.prilezo.english.Audio58463.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Audio58463$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}

		updateSeekBar();

		Analytics.startSession(this, "Audio");
	}

	/**
	 * Undoes onStart: it saves an expandable playlist unless a save is running, unbinds, stops the
	 * timer, unregisters the receivers and hides the spinner. The cached title view and seek bar
	 * are cleared so they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio58463_PlaylistManager.isSaving(this))
			savePlaylist();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		if (serviceBound || bindingPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
		}

		// The paused time stops blinking here; the connection starts it again.
		if (trackTimer != null && currentTimeView != null) {
			trackTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityTracker.onStop(this);

		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
