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
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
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

/**
 * Lists the tracks of a playlist and controls their playback through the
 * audio service.
 */
public class Audio58453 extends SherlockListActivity implements View.OnClickListener {
	/** About dialog. */
	private static final int DIALOG_ABOUT = 0;
	/** Track info dialog. */
	private static final int DIALOG_TRACK_INFO = 2;
	/** Progress dialog shown while track info is fetched. */
	private static final int DIALOG_GETTING_AUDIO_INFO = 3;
	/** Theme in use. */
	int themeId = -1;
	/** Type of player we're using. */
	private PlayerType playerType = PlayerType.STREAM;
	/** Connection to the audio service. */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	/** Connection to audio cache service. */
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	/** Toast currently visible. */
	private Toast toast = null;
	/** Is the service that plays the audio bound to this activity? */
	boolean serviceBound = false;
	/**
	 * Has a request to bind to the service already been made? (The process of
	 * binding is asynchronous.)
	 */
	private boolean bindRequested = false;
	/** Can this app set ringtones? */
	private boolean ringtoneEnabled = true;
	/** Can this app set messaging/notification sounds? */
	private boolean notificationEnabled = true;
	/** Can this app set alarm sounds? */
	private boolean alarmEnabled = true;
	/** Can this app handle share intents from the long-press play context menu? */
	private boolean shareContextEnabled = true;
	/** Can this app handle share intents from the overflow menu? */
	private boolean shareMenuEnabled = true;

	private static ActionBarHomeUpHelper homeUpHelper = new ActionBarHomeUpHelper();

	private static boolean enabled = true;
	/** True if we are redisplaying this activity due to a configuration change. */
	private boolean retainingConfiguration;

	/** True if the playlist can be expanded (loaded through the playlist manager). */
	private boolean playlistExpandable;
	/** Saved list position. */
	private Parcelable listState;
	/** Status of the track that's playing (or "No track"). */
	String statusText;
	/** Progress bar that shows track progress. */
	SeekBar seekBar;
	/** Current time text view. */
	TextView currentTimeView;
	/** Total time text view. */
	private TextView totalTimeView;
	/** Track title text view. */
	private TextView trackTitleView;
	/** Background image view. */
	private ImageView backgroundImage;
	/** Play button. */
	private ImageButton playButton;
	/** Pause button. */
	private ImageButton pauseButton;
	boolean isActive;
	/** Seek bar progress ticker. */
	ProgressTimer progressTicker = new ProgressTimer(new PlaybackListener(this));
	/** Flag that we need to refresh the action bar. */
	private boolean needRefreshAction;
	/** Flag that we need to start progress indicator when action handler ready. */
	private boolean progressPending;
	/** Refresh menu item. */
	private MenuItem refreshMenuItem;
	/** Playlist currently loaded. */
	Playlist playlist;
	/** Is this the first time we're displaying the playlist? */
	boolean initialLoad;
	/** True if we're currently showing track info. */
	boolean showingTrackInfo;
	/** Track info view. */
	private View trackInfoView;
	/** What we asked for track info on (if between request and receive). */
	AudioItem trackInfoItem;
	/** Position of track info view before configuration change. */
	int trackInfoScrollY;
	/** Currently displayed track info. */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/** Track info task. */
	TrackInfoTask infoTask;
	/** Interval between seek bar updates. */
	static final int TICK_MILLISECONDS = 1000;
	boolean hasPendingExpand = false;
	/** Bound audio service. */
	AudioService audioService;
	/** Bound caching service. */
	AudioCacheService audioCacheService;
	/** Audio service broadcast receiver. */
	private Audio58453$AudioServiceReceiver audioServiceReceiver;
	/** Ringtone service receiver. */
	private Audio58453$SetRingtoneReceiver setRingtoneReceiver;
	/** Playlist manager receiver. */
	private Audio58453$PlaylistManagerReceiver playlistManagerReceiver;
	/** Handler for Runnables. */
	private final Handler handler = new Handler();
	/** Offset added to list positions to get playlist indices. */
	private int listOffset;
	/** Task cancelled when the activity stops. */
	LoadTask cacheTask;
	CacheController loadTask;
	/** Last screen rotation we were using. */
	private int lastRotation = -1;

	/**
	 * Get a user-friendly string describing the item.
	 * 
	 * @param item
	 *            Audio item.
	 * 
	 * @return String describing the audio track.
	 */
	private String buildTrackLabel(AudioItem item) {
		// Starts empty so a null item still yields the "listening to" text with an empty argument.
		String label = "";
		String builder = "";

		if (null != item) {
			label = item.getTitle();

			// With a label present, details are appended in brackets in year, album, artist
			// order, each only when non-empty. Example: label "Intro", no year, album "B", artist
			// "C" gives "Intro (B, C)".
			if ((null != label) && (label.length() > 0)) {
				// We want to show the label, plus the year, album, and/or
				// artist
				String title = item.getYear();
				String album = item.getAlbum();
				String artist = item.getArtist();
				boolean hasTitle = ((null != title) && title.length() > 0);
				boolean hasAlbum = ((null != album) && album.length() > 0);
				boolean hasArtist = ((null != artist) && artist.length() > 0);

				// With a label but no year, album or artist, the label is used as it stands.
				if (hasTitle || hasAlbum || hasArtist) {
					builder = builder + label + " (";

					if (hasTitle) {
						builder = builder + title;

						if (hasAlbum) {
							builder = builder + ", " + album;
						}

						if (hasArtist) {
							builder = builder + ", " + artist;
						}
					} else if (hasAlbum) {
						builder = builder + album;

						if (hasArtist) {
							builder = builder + ", " + artist;
						}
					} else if (hasArtist) {
						builder = builder + artist;
					}

					builder = builder + ")";
					label = builder;

				}

				// The URI is added after a single space, or alone if the label is empty.
				if (item.isLink()) {
					if ((null != label) && (label.length() > 0)) {
						label = label + " ";
					}

					label = label + item.getUri();
				}
			} else {
				String url = item.getUri();

				if ((null != url) && (url.length() > 0)) {
					label = item.getUri();
				} else {
					label = "";
				}
			}
		}

		// Every branch ends here, so the result always uses the listening_to format.
		return getString(R.string.listening_to, label);
	}

	/**
	 * Set selected item as a ringtone, notification sound or alarm sound.
	 * 
	 * @param position
	 *            Position of the selected item.
	 * @param type
	 *            Type of tone to set (RingtoneManager.TYPE_RINGTONE,
	 *            TYPE_NOTIFICATION or TYPE_ALARM).
	 */
	private void setRingtoneForItem(int position, int type) {
		// Checks run in this order: storage mounted, playlist present, index valid, not a live
		// stream, then the phone check for ringtones. Each failure shows its own toast and starts
		// nothing.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (null != playlist) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (null != item) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(Audio58453.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneIdle() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio58453.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						// The item, its playlist folder and the tone type go to
						// SetRingtoneService. Its RINGTONE_SET or ERROR broadcast reaches
						// SetRingtoneReceiver only while the activity is started.
						Intent intent = new Intent(Audio58453.this, SetRingtoneService.class);
						intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio58453.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(Audio58453.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio58453.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Update the list with the new playlist.
	 * 
	 * @param listView
	 *            List view to be updated.
	 */
	private void updateList(ListView listView) {
		if (null != listView) {
			// The first call creates the adapter; later calls swap the playlist into the existing
			// one.
			if (null == getListAdapter()) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio58453));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (null != adapter) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore current and first visible positions
			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (null != settings) {
				// These keys are written by saveListPosition. Restoring the pixel offset as well
				// as the index brings back the exact scroll. Without saved values the list goes to
				// the top.
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Autoplay is considered only on the first display after a fresh start, never after a
			// configuration change. It fires if the service always autoplays, or autoplays only
			// when it holds a different playlist.
			if (initialLoad && (null != playlist) && (null != audioService)) {
				boolean servicePlaylistAndActivityPlaylistMatch = playlist
						.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isStopped())
						|| (audioService.isPaused() && !servicePlaylistAndActivityPlaylistMatch)) {
					playTrack(0);
				}

				// Cleared even when no autoplay happened, so later reloads never restart playback.
				initialLoad = false;
			}
		}
	}

	/**
	 * Update the shuffle indicator with the current playlist's shuffle mode.
	 * 
	 * @param shuffleMode
	 *            Shuffle mode currently in use.
	 */
	private void updateShuffleIndicator(PlayOrder shuffleMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (null != imageView) {
			// Any mode other than SHUFFLE shows the "off" image.
			switch (shuffleMode) {
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;

			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Set the shuffle mode on the activity and service playlists, shuffling
	 * them if needed, and store the mode in shared preferences.
	 * 
	 * @param mode
	 *            Play order to use.
	 * @param message
	 *            Toast to show (if any).
	 */
	private void setPlaylistMode(PlayOrder mode, String message) {
		// The order is set before shuffling so the shuffle applies to this mode.
		if (null != playlist) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;

		if (null != audioService) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (null != audioServicePlaylist) {
			audioServicePlaylist.setPlayOrder(mode);
			/*
			 * Shuffle the audio service playlist unless it matches the
			 * activity playlist
			 */
			if (mode == PlayOrder.SHUFFLE) {
				boolean servicePlaylistAndActivityPlaylistMatch = false;

				if (null != playlist) {
					servicePlaylistAndActivityPlaylistMatch = audioServicePlaylist
							.hasSameOrder(playlist);
				}

				if (!servicePlaylistAndActivityPlaylistMatch) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		// This preference file is shared with getShuffleMode and getRepeatMode. Modes are stored
		// by enum name and read back with valueOf, so renaming a constant makes stored values
		// throw on load.
		SharedPreferences settings = getSharedPreferences(
				"com.prilezo.english.AudioActivity", MODE_PRIVATE);

		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();

			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// A null or empty message updates the mode without any toast; the options menu passes
		// null.
		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Update the repeat indicator with the current playlist's repeat mode.
	 * 
	 * @param repeatMode
	 *            Repeat mode currently in use.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (null != imageView) {
			// Unknown modes fall back to the "off" image.
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Set the repeat mode on the service and playlist, and store the mode in
	 * shared preferences.
	 * 
	 * @param mode
	 *            Repeat mode to use.
	 * @param message
	 *            Toast to show (if any).
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// The service and the activity playlist both get the mode. Either can be absent, and the
		// other is still updated.
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}

		if (null != playlist) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences(
				"com.prilezo.english.AudioActivity", MODE_PRIVATE);

		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();

			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((null != message) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Show a toast with the given text, reusing the last one.
	 * 
	 * @param message
	 *            Text to show.
	 */
	private void showToast(String message) {
		// One Toast is reused, so quick toggles replace the shown text instead of queueing several
		// toasts.
		if ((null != message) && (message.length() > 0)) {
			if (null == toast) {
				toast = Toast.makeText(Audio58453.this, "", Toast.LENGTH_SHORT);
			}

			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Update visibility of the play and pause buttons.
	 * 
	 * @param playing
	 *            True if we're playing the current playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Shows "playing" only when the service is on this activity's playlist. Playback of
		// another playlist shows the play button.
		playing = (playing && isCurrentPlaylistPlaying());

		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// Exactly one of play and pause is visible; a missing view is simply skipped.
		if (null != playButton) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (null != pauseButton) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Play the selected item in the list through the audio service.
	 * 
	 * @param position
	 *            Position of the selected item.
	 */
	private void playTrack(int position) {
		// The index is set on the playlist before it goes to the service, so the service starts at
		// this track.
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(position);

		if ((null != item) && (null != audioService)) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Auto-resume is turned off because the user chose this track explicitly.
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio58453.this, audioService.getClass());
			intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", position);
			startService(intent);
			// Look up the track title view again on the next update
			trackTitleView = null;

			// If the service is not bound yet, bind with the same play intent. bindRequested stops
			// onStart from sending a second bind while this one is pending.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				// The controls are refreshed at once only when bound; otherwise this happens once
				// the connection arrives.
				updateSeekBar();
			}
		}
		
	}

	/**
	 * Set the total time text.
	 * 
	 * @param time
	 *            Time string to display.
	 */
	private void setTotalTime(String time) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (null != totalTimeView) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Get the display name for a ringtone type.
	 * 
	 * @param type
	 *            RingtoneManager.TYPE_RINGTONE,
	 *            RingtoneManager.TYPE_NOTIFICATION, or
	 *            RingtoneManager.TYPE_ALARM.
	 * 
	 * @return Display name for the type.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;

		// Anything else throws IllegalArgumentException; callers in this class only pass the three
		// RingtoneManager types.
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Set the current play time text.
	 * 
	 * @param time
	 *            Time string to display.
	 */
	private void setCurrentTime(String time) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (null != currentTimeView) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Set the track title status area.
	 * 
	 * @param text
	 *            Text to display.
	 */
	final void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can restore the
		// title.
		statusText = text;

		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (null != trackTitleView) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Expand the current playlist asynchronously.
	 */
	final void expandPlaylist() {
		// An expand always loads the tracks again from the resource arrays and uses the current
		// shuffle and repeat settings.
		Intent intent = new Intent(
				"com.prilezo.english.Audio58453.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(), Audio58453_PlaylistManager.class);
		PlaylistExpander playlistExpander = new PlaylistExpander(
				this);
		Playlist newPlaylist = playlistExpander
				.setName(
						"Audio58453/playlist_451449_492409_58453")
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();

		if (null != newPlaylist) {
			// The playlist goes to the manager through a static setter before the service starts,
			// so the service can find it.
			Audio58453_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio58453_track_files);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio58453_track_titles);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio58453_track_descriptions);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio58453_track_types);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58453_playlist.json");
			// With this flag the manager saves the expanded list itself, which is why the EXPANDED
			// handler does not call savePlaylist.
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
			showRefreshProgress();
		} else {
			Toast.makeText(Audio58453.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// If the build fails, whatever playlist is already loaded stays on screen.
			updateList(getListView());
		}
	}

	/**
	 * Get the current repeat mode. Uses (in order) the preferences, playlist,
	 * or audio service.
	 * 
	 * @return The current repeat mode setting.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.prilezo.english.AudioActivity", MODE_PRIVATE);

		if (null != settings) {
			// valueOf returns a constant or throws, so the fallback below is used only when no
			// preferences object is returned. The default is OFF.
			mode = RepeatMode.valueOf(settings
					.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (null == mode) {
			if (null != playlist) {
				mode = playlist.getRepeatMode();
			} else if (null != audioService) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Get the current shuffle mode. Uses (in order) the preferences, playlist,
	 * or audio service.
	 * 
	 * @return The current shuffle mode setting.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder mode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.prilezo.english.AudioActivity", MODE_PRIVATE);

		if (null != settings) {
			// Same pattern as getRepeatMode, with SEQUENTIAL as the default.
			mode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));
		}

		if (null == mode) {
			if (null != playlist) {
				mode = playlist.getPlayOrder();
			} else if (null != audioService) {
				mode = audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Write the current position and top to shared preferences.
	 */
	private void saveListPosition() {
		ListView listView = getListView();
		int index = listView.getFirstVisiblePosition();
		View firstView = listView.getChildAt(0);
		// The pixel offset of the first visible row is stored so it can be restored exactly. It is
		// 0 when the list has no children.
		int top = (firstView == null) ? 0 : firstView.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();

			if (null != editor) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// Player state and current track are saved only when a playlist exists. The list
				// position is always saved.
				if (null != playlist) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Are we currently playing the current playlist?
	 * 
	 * @return True if we are currently playing the playlist displayed.
	 */
	final boolean isCurrentPlaylistPlaying() {
		// The playlists are compared with isSamePlaylist, so the name means "showing the service's
		// playlist", not "audio is playing".
		boolean playing = (null != audioService) && (null != playlist)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return playing;
	}

	/**
	 * Check whether the device has a phone.
	 * 
	 * @return True if the device has a phone, or if that can't be determined.
	 */
	private boolean isPhoneIdle() {
		// Returns true when the device reports any phone type, and also when no TelephonyManager
		// is available.
		boolean present = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (null == telephonyManager) {
			present = true;
		} else {
			present = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return present;
	}

	/**
	 * @return Share intent for the playlist.
	 */
	private Intent createShareIntent() {
		String trackName = "";

		/*
		 * If the service is playing, use its now playing text; otherwise
		 * describe the playlist's current track.
		 */
		if ((null != audioService) && audioService.isPrepared()) {
			String service = audioService.getNowPlayingText();

			if ((null != service) && (service.length() > 0)
					&& !service.equals(getString(R.string.no_track))) {
				trackName = getString(R.string.listening_to, service);

			}

			AudioItem item = audioService.getCurrentItem();

			// The URI is added after a space, or used alone when the service gave no text.
			if ((null != item) && item.isLink()) {
				if ((null != trackName) && (trackName.length() > 0)) {
					trackName = trackName + " ";
				}

				trackName = trackName + item.getUri();
			}
		} else {
			int currentTrack = -1;

			// Without a prepared service, the share text describes the playlist's current track,
			// if there is one.
			if ((null != playlist)
					&& ((currentTrack = playlist.getCurrentIndex()) != -1)) {
				trackName = buildTrackLabel(playlist.getCurrentItem());
			}
		}

		// The fallback names the app, so the shared text is never empty.
		if (trackName.length() == 0) {
			trackName = getString(R.string.listening_to,
					MenuHelper.getAppTitle(this, themeId));
		}

		// Create the share intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackName);
		return intent;
	}

	/**
	 * Show progress indicator. If the menu has not yet been created, this will
	 * wait until the menu is available.
	 */
	private void showRefreshProgress() {
		// If the menu does not exist yet, the request is saved in progressPending.
		// onCreateOptionsMenu shows the spinner later, and the flag survives configuration
		// changes.
		if (null != refreshMenuItem) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Hide progress indicator.
	 */
	final void hideRefreshProgress() {
		if (null != refreshMenuItem) {
			refreshMenuItem.setActionView(null);
		}

		// Cleared even without a menu, so a hidden spinner never comes back when the menu is
		// rebuilt.
		progressPending = false;
	}

	/**
	 * Update controls based on the audio service's current status.
	 */
	final void updateSeekBar() {
		// Looked up again on every call, since onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (null != seekBar) {
			if ((null == audioService) || !isCurrentPlaylistPlaying()) {
				/*
				 * We're not currently playing and we'll disable the seek bar
				 */
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// Max and progress use the same units as getDuration and getCurrentPosition. A
					// value of -1 from either shows 0:00.
					int maximumSeekProgress = audioService.getDuration();
					seekBar.setMax(maximumSeekProgress);

					// The title is set here only after trackTitleView was cleared, by playTrack or
					// onStop.
					if (null == trackTitleView) {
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

					// The next update is scheduled only while playing, one TICK_MILLISECONDS (1000
					// ms) later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, TICK_MILLISECONDS);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is attached only while the service plays this playlist; otherwise
				// the bar stays disabled.
				seekBar.setOnSeekBarChangeListener(new SeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Runnable that updates the seek bar progress.
	 */
	Runnable progressRunnable = new SeekUpdateRunnable(this);

	/**
	 * Save the current playlist to storage.
	 */
	final void savePlaylist() {
		// Goes to the same JSON file that onCreate's LOAD intent reads.
		Intent intent = new Intent(
				"com.prilezo.english.Audio58453.PlaylistManager.action.SAVE",
				null, this,
				Audio58453_PlaylistManager.class);
		intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58453_playlist.json");
		// The playlist is handed over through the static setter before the service starts.
		Audio58453_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Format a track position for display.
	 */
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Update the given activity's list with its playlist.
	 */
	static void refreshList(Audio58453 activity, ListView listView) {
		activity.updateList(listView);
	}

	/**
	 * Is the given track stored in the audio cache?
	 */
	static boolean isCached(Audio58453 activity, String uri) {
		// True only for a bound cache service, a non-empty URI, and a cache file that exists on
		// disk.
		return (null != activity.audioCacheService) && (null != uri) && (uri.length() > 0)
				&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the track the
	 * service is on selected if the service plays the same playlist.
	 */
	static void syncServicePlaylist(Audio58453 activity, Playlist newPlaylist) {
		// Does nothing unless a service is bound and a new playlist exists. A service without a
		// playlist gets the new one as it is.
		if ((null != activity.audioService) && (null != newPlaylist)) {
			Playlist audioServicePlaylist = activity.audioService.getPlaylist();

			if (null != audioServicePlaylist) {
				// prepareComparison is called before the isIdenticalTo and isSamePlaylist checks
				// below.
				Playlist.prepare();

				// If the service is on some other playlist that is neither the old activity
				// playlist nor the same as the new one, return without replacing it.
				if (!audioServicePlaylist.isSameInstance(activity.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = audioServicePlaylist.getCurrentIndex();

					// The service playlist's current index is used only if it still points at the
					// service's current item. Otherwise the item is searched in the new list,
					// first as an item, then by URI, and -1 if not found.
					if ((index == -1)
							|| !AudioItem.isSame(audioServicePlaylist.getItem(index),
									activity.audioService.getCurrentItem())) {
						AudioItem serviceItem = activity.audioService.getCurrentItem();

						if (null != serviceItem) {
							index = newPlaylist.indexOf(serviceItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.getUri());
							}
						} else {
							index = -1;
						}
					}

					// An index not found in the new playlist leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's state so that play/pause indicators match.
				newPlaylist.setPlayerState(activity.audioService.getState());
			}

			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}

	/**
	 * Update the play and pause buttons of the given activity.
	 */
	static void showPlayPause(Audio58453 activity, boolean playing) {
		activity.updatePlayPauseButtons(playing);
	}

	/**
	 * Always returns null after clearing the field.
	 */
	static AudioItem clearTrackInfoItem(Audio58453 activity) {
		activity.trackInfoItem = null;
		return null;
	}

	/**
	 * Always returns 0 after resetting the scroll.
	 */
	static int resetTrackInfoScroll(Audio58453 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Always returns null after clearing the task.
	 */
	static TrackInfoTask clearInfoTask(Audio58453 activity) {
		activity.infoTask = null;
		return null;
	}

	/**
	 * Set the current play time text of the given activity.
	 */
	static void showCurrentTime(Audio58453 activity, String time) {
		activity.setCurrentTime(time);
	}

	/**
	 * Stop the progress ticker and show the current time.
	 */
	static void stopBlinking(Audio58453 activity) {
		// Nothing happens until currentTimeView has been looked up, by setCurrentTime or a
		// receiver update.
		if ((null != activity.progressTicker) && (null != activity.currentTimeView)) {
			activity.progressTicker.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reset the seek bar and current time to the start.
	 */
	static void resetSeekBar(Audio58453 activity) {
		if (null == activity.seekBar) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}

		if (null != activity.seekBar) {
			activity.seekBar.setProgress(0);
		}

		activity.setCurrentTime("0:00");
	}

	/**
	 * Start the progress ticker.
	 */
	static void startBlinking(Audio58453 activity) {
		if (null != activity.progressTicker) {
			activity.progressTicker.start();
		}
	}

	/**
	 * Update the shuffle and repeat indicators from the current settings.
	 */
	static void updateIndicators(Audio58453 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio58453 activity) {
		activity.playTrack(0);
	}

	/**
	 * Always returns false after clearing the flag.
	 */
	static boolean clearInitialLoad(Audio58453 activity) {
		activity.initialLoad = false;
		return false;
	}

	/**
	 * Always returns null after clearing the field.
	 */
	static CacheController clearLoadTask(Audio58453 activity) {
		activity.loadTask = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (null != view) {
			int id = view.getId();

			if (id == R.id.play) {
				if (null != audioService) {
					// Play resumes at the playlist's current index, or 0 with no playlist.
					// PLAYER_TYPE is always sent as 0 here.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this,
							audioService.getClass());
					intent.putExtra(
							"com.prilezo.english.extra.TRACK_INDEX",
							(null != playlist) ? playlist
									.getCurrentIndex() : 0);
					intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio58453");
				}
			} else if (id == R.id.pause) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is not on this playlist, prev and next only move the playlist
				// cursor and redraw the rows. Nothing starts playing.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.previous();
					BaseAdapter adapter = ((BaseAdapter) getListAdapter());
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = ((BaseAdapter) getListAdapter());
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap moves one step through the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF.
				RepeatMode mode = getRepeatMode();

				switch (mode) {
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
				}
			}
		}
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// onCreateContextMenu stores the list position as the item id, so the id is also the
		// position. -1 means the item did not come from that menu.
		int position = item.getItemId();

		if (id != -1) {
			AudioItem audioItem = null;
			// List positions become playlist indices by adding listOffset, as in onListItemClick.
			position += listOffset;

			// The group id selects the action: 1–3 set a tone, 4 shares, 6 shows track info, 11–19
			// manage cache and playback.
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setRingtoneForItem(position,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setRingtoneForItem(position,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setRingtoneForItem(position,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// Share
				if (shareContextEnabled) {
					Intent intent = null;

					if (null != playlist) {
						// The item at the index is used directly; a null result shows the "could
						// not get item" toast instead of sharing.
						AudioItem contextItem = playlist
								.getItem(position);
						String title = (null != contextItem) ? buildTrackLabel(contextItem)
								: "";

						if (null != contextItem) {
							if (title.length() == 0) {
								title = getString(R.string.listening_to,
										MenuHelper.getAppTitle(this, themeId));
							}

							/*
							 * Create the share intent
							 */
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(Audio58453.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio58453.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}

					if (null != intent) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (null != playlist) {
					audioItem = playlist.getItem(position);

					if (null != audioItem) {
						audioItem.getTrackType().isLiveStream();
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// starts the fetch from it.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_AUDIO_INFO);
					}
				}
				break;
			case 11:
				if (null != playlist) {
					audioItem = playlist.getItem(position);

					// Downloads are only for cacheable, non-live items. A bound cache service is
					// called directly; otherwise a DOWNLOAD intent is started. Group 11 autoplays
					// and 12 does not.
					if ((null != audioItem) && (audioItem.isDownloadable())
							&& !audioItem.getTrackType().isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.download(audioItem.getUri(),
									false, true);
						} else {
							Intent intent = new Intent(
									"com.prilezo.english.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.prilezo.english.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.prilezo.english.extra.AUTOPLAY", true);
							startService(intent);
						}

						Analytics.trackEvent("Audio", "Play", "Audio58453");
					}
				}
				break;
			case 12:
				if (null != playlist) {
					audioItem = playlist.getItem(position);

					if ((null != audioItem) && (audioItem.isDownloadable())
							&& !audioItem.getTrackType().isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.download(audioItem.getUri(),
									false, false);
						} else {
							Intent intent = new Intent(
									"com.prilezo.english.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.prilezo.english.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.prilezo.english.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if ((null != playlist) && (null != audioCacheService)) {
					audioItem = playlist.getItem(position);

					if (null != audioItem) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio58453");
				break;
			case 15:
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio58453");
				break;
			case 16:
				// Pause and stop act only when the chosen row is the service's current track on
				// this playlist. Other rows are ignored.
				if ((null != audioService) && (null != playlist)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if ((null != audioService) && (null != playlist)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				boolean cleared = false;

				// On the current track, this seeks to 0 and clears the cached resume position. On
				// other rows only the cached position is cleared, which needs the cache service.
				// Rows are redrawn only if something changed.
				if ((null != audioService) && (null != playlist)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (null != audioCacheService) {
							audioCacheService.setProgress(
									playlist.getUriAt(position), 0);
						}

						cleared = true;
					} else if (null != audioCacheService) {
						audioCacheService.setProgress(
								playlist.getUriAt(position), 0);
						cleared = true;
					}

					if (cleared) {
						BaseAdapter adapter = ((BaseAdapter) getListAdapter());
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (null != playlist) {
					audioItem = playlist.getItem(position);

					if (null != audioItem) {
						// Deletion uses the bound cache service when there is one, and otherwise
						// sends a DELETE intent.
						if (null != audioCacheService) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.prilezo.english.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.prilezo.english.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the superclass and skip handled = true below.
				return super.onContextItemSelected(item);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (null != viewStub) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();

			if (null == view) {
				viewStub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) view
						.findViewById(R.id.track_title);

				if (null != titleView) {
					// If the colour string cannot be parsed, the title keeps its default colour.
					try {
						titleView.setTextColor(Color
								.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default text color
					}
				}
			}
		}

		// These lookups come after the stub is inflated, so views from the controls layout can be
		// found.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (null != button) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (null != button) {
			button.setOnClickListener(this);
		}

		View view = findViewById(R.id.indicator_shuffle_box);

		if (null != view) {
			view.setOnClickListener(this);
		}

		view = findViewById(R.id.indicator_repeat_box);

		if (null != view) {
			view.setOnClickListener(this);
		}

		Analytics.init(this);

		// themeId starts at -1 and is resolved once per instance.
		if (themeId == -1) {
			themeId = MenuHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (null != actionBar) {
			MenuHelper.setupActionBar(actionBar, false,
					homeUpHelper.shouldUseHomeAsUp(this, "list"));
			MenuHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Long-press menus on the rows come from onCreateContextMenu.
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (null != backgroundImage) {
			ImageLoader.loadBackground(backgroundImage, getResources(),
					R.drawable.audio58453_background_image);
		}

		boolean pendingTrackInfo;

		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// Track info is pending if the dialog was open, or a fetch was still running when
			// state was saved.
			pendingTrackInfo = ((showingTrackInfo) || (trackInfoItem != null));
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (null != statusText) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			pendingTrackInfo = false;
		}

		/*
		 * Only treat as initial load if we don't have saved instance state
		 */
		initialLoad = (null == savedInstanceState);

		// If the manager is already loading, no second LOAD is sent. Its broadcast will deliver
		// the playlist.
		if (!Audio58453_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio58453_track_types,
					R.array.Audio58453_track_files);

			/*
			 * Expandable playlists are loaded through the playlist manager
			 */
			if ((playlistExpandable)) {
				// Expandable playlists get a refresh menu item, and their list fills in when
				// PLAYLIST_LOADED arrives.
				needRefreshAction = true;
				long maxAge;

				if (showingTrackInfo || pendingTrackInfo) {
					// A max age of 0 forces a fresh load while track info is shown or pending.
					maxAge = 0;
				} else {
					/*
					 * Only reload if the saved playlist is more than a day old
					 */
					maxAge = 86400000L;
				}

				Intent intent = new Intent(
						"com.prilezo.english.Audio58453.PlaylistManager.action.LOAD",
						null,
						this, Audio58453_PlaylistManager.class);
				intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58453_playlist.json");
				intent.putExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// Non-expandable playlists are built from the resource arrays right away and shown
				// at once.
				playlist = new PlaylistExpander(this)
						.setName(
								"Audio58453/playlist_451449_492409_58453")
						.setTracks(
								this,
								R.array.Audio58453_track_files,
								R.array.Audio58453_track_titles,
								R.array.Audio58453_track_descriptions,
								R.array.Audio58453_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				updateList(listView);
			}
		} else {
			// After a configuration change these flags come from the saved state, so they are
			// recomputed only on a fresh start.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio58453_track_types,
						R.array.Audio58453_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio58453_PlaylistManager.isExpanding(this)) {
				/*
				 * The playlist is still being expanded, so restore the
				 * progress indicator
				 */
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.init();
		StartupHelper.init(this);
		// The rotation is read once at creation; lastRotation stays -1 if no display is returned.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (null != display) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		int thisItem;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The playlist index includes listOffset, but the menu item id keeps the raw list
		// position. onContextItemSelected adds the offset again.
		thisItem = info.position + listOffset;

		if ((null != playlist) && playlist.isValidIndex(thisItem)) {
			AudioItem audioItem = playlist.getItem(thisItem);

			if (null != audioItem) {
				menu.setHeaderTitle(audioItem.getTitle());
				// Track info is offered only when the item exists; the other entries depend only
				// on the enabled flags.
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is hidden on devices without a phone, to match the check in
			// setRingtoneForItem.
			if (ringtoneEnabled && isPhoneIdle()) {
				menu.add(1, info.position,
						0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2,
						info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3,
						info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareContextEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Create the about, track info and progress dialogs.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	protected Dialog onCreateDialog(int id) {
		// dialog is the dialog returned from the method
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogHelper.createDialog(this);
			break;

		case DIALOG_TRACK_INFO:
			/*
			 * Set up the track info dialog
			 */
			LayoutInflater inflater = LayoutInflater.from(Audio58453.this);
			// The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
			// reads its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					Audio58453.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new OkListener(this))
					.setOnCancelListener(new DialogCancelListener(this));
			dialog = builder.create();
			break;

		case DIALOG_GETTING_AUDIO_INFO:
			// Cancelling this dialog goes to ProgressCancelListener.
			dialog = new ProgressDialog(Audio58453.this);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new ProgressCancelListener(
					this));
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share text is built here, from the state at the time the
		// menu is created.
		if (shareMenuEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (null != shareMenu) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenu
						.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		MenuHelper.addCommonItems(inflater, menu);

		// Setup refresh item.
		if (needRefreshAction) {
			// The refresh item is kept only for expandable playlists. A spinner requested before
			// the menu existed is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			// Clearing the field stops show and hide from touching a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		// The running info fetch is cancelled so its callback does not reach a destroyed activity.
		if (null != infoTask) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		// The background drawables are released with the activity.
		if (null != backgroundImage) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int listPosition,
			long id) {
		int position = listPosition + listOffset;

		// Negative indices are ignored, but the superclass is still called.
		if (position >= 0) {
			playTrack(position);
			Analytics.trackEvent("Audio", "Play", "Audio58453");
		}

		super.onListItemClick(l, v, listPosition, id);
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (null != audioService) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before the expand, so updateList can restore it when
			// the new list arrives.
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio58453");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		// The shuffle entries leave handled false, so the check below also offers the item to
		// MenuHelper and the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (null != playlist) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;

			break;
		}

		// The result is true if this method, MenuHelper, or the superclass handled the item.
		if (!handled && !MenuHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item)) {
			handled = false;
		} else {
			handled = true;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		/*
		 * Save in case we exit without the playlist changing and to handle the
		 * configuration change case
		 */
		saveListPosition();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The track info dialog is filled only when it is being shown. Otherwise it keeps what the
		// view already holds.
		if (id == DIALOG_TRACK_INFO) {
			/*
			 * Restore last track info
			 */
			if (showingTrackInfo && (null != trackInfoView)) {
				// Title
				TextView textView = ((TextView) trackInfoView
						.findViewById(R.id.title_text));

				if (null != textView) {
					if ((null != trackInfoTitle)
							&& (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				View headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				// Artist, album, year, shoutcast and description follow one pattern: heading,
				// divider and text are all shown for a non-empty value and all hidden otherwise.
				if ((null != trackInfoArtist)
						&& (trackInfoArtist.length() > 0)) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (null != divider) {
						divider.setVisibility(View.VISIBLE);
					}

					if (null != artistTextView) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}

					if (null != divider) {
						divider.setVisibility(View.GONE);
					}

					if (null != artistTextView) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (null != divider) {
						divider.setVisibility(View.VISIBLE);
					}

					if (null != albumTextView) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}

					if (null != divider) {
						divider.setVisibility(View.GONE);
					}

					if (null != albumTextView) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (null != divider) {
						divider.setVisibility(View.VISIBLE);
					}

					if (null != yearTextView) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}

					if (null != divider) {
						divider.setVisibility(View.GONE);
					}

					if (null != yearTextView) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// Shoutcast metadata
				headingView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if ((null != trackInfoShoutcast)
						&& (trackInfoShoutcast.length() > 0)) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (null != divider) {
						divider.setVisibility(View.VISIBLE);
					}

					if (null != shoutcastTextView) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}

					if (null != divider) {
						divider.setVisibility(View.GONE);
					}

					if (null != shoutcastTextView) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// Description
				headingView = trackInfoView
						.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if ((null != trackInfoDescription)
						&& (trackInfoDescription.length() > 0)) {
					if (null != headingView) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (null != divider) {
						divider.setVisibility(View.VISIBLE);
					}

					if (null != descriptionTextView) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						/*
						 * Restore the scroll position once the view is laid out
						 */
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (null != scrollView) {
							// The scroll is posted because a ScrollView cannot scroll before
							// layout. trackInfoScrollY is applied then.
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (null != headingView) {
						headingView.setVisibility(View.GONE);
					}

					if (null != divider) {
						divider.setVisibility(View.GONE);
					}

					if (null != descriptionTextView) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_AUDIO_INFO) {
			// A new fetch starts every time the progress dialog is prepared, based on the kind of
			// item.
			AudioItem audioItem = trackInfoItem;

			if (null != audioItem) {
				if (audioItem.getTrackType().isLiveStream()) {
					/*
					 * It's a live stream - fetch the info from the stream
					 */
					trackInfoItem = audioItem;
					DownloadCallback callback = new DownloadCallback(this,
							audioItem);
					DownloadTask downloadTask = new DownloadTask(callback);
					infoTask = downloadTask;
					// Live streams use the stream URI and go through DownloadCallback.
					downloadTask.execute(audioItem.getUri());
				} else {
					/*
					 * Set up the callback that shows the track info
					 */
					trackInfoItem = audioItem;
					final TrackInfoCallback callback = new TrackInfoCallback(
							this, audioItem);

					if (audioItem.isAsset()) {
						/*
						 * Track is a local asset - get its meta data
						 */
						MetadataTask metadataTask = new MetadataTask(callback);
						infoTask = metadataTask;

						try {
							// Asset paths include the playlist folder when it is set. Example:
							// folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String subPath = audioItem.getUri();
							String folderName = (null != playlist) ? playlist.getFolder() : null;

							if ((null != folderName)
									&& !"".equals(folderName)) {
								subPath = folderName + "/" + subPath;
							}

							metadataTask.execute(getAssets().openFd(subPath));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;

							if (null != handler) {
								handler.post(new ShowErrorRunnable(this, audioItem));
							}
						}
					} else {
						/*
						 * Track is remote
						 */
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(
								callback);
						infoTask = remoteTrackInfoTask;
						remoteTrackInfoTask
								.execute(((audioItem != null) ? audioItem.getUri()
										: ""));
					}
				}
			} else {
				if (null != handler) {
					// Posted rather than run at once, so the progress dialog finishes preparing
					// first.
					handler.post(new NullItemRunnable(this));
				}

				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_ABOUT) {
			DialogHelper.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (null != menuItem) {
			SubMenu shuffleModeSubMenu = menuItem.getSubMenu();

			if (null != shuffleModeSubMenu) {
				// Only the checked state is set; each submenu is a single-choice group.
				MenuItem shuffleModeItem = shuffleModeSubMenu
						.findItem((getShuffleMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);

				if (null != shuffleModeItem) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (null != menuItem) {
			SubMenu repeatModeSubMenu = menuItem.getSubMenu();

			if (null != repeatModeSubMenu) {
				RepeatMode repeatMode = getRepeatMode();
				int id;

				switch (repeatMode) {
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
					break;
				}

				MenuItem repeatModeItem = repeatModeSubMenu.findItem(id);

				if (null != repeatModeItem) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, so it is applied once the list and adapter exist.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once, then cleared, so later resumes keep the user's scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// onPause sets this back to false.
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		// Saved only during a fetch; onCreate treats a missing entry as null.
		if (null != trackInfoItem) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll is read from the live view only while the dialog shows; otherwise the last
		// known value is kept.
		if ((showingTrackInfo) && (null != trackInfoView)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// These keys must match those read in onCreate.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		MenuHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		// Read on every start so that changes in preferences take effect.
		playerType = PodcastPreferences.getPlayerType(this);

		/*
		 * Start and bind to the audio service
		 */
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.prilezo.english.audio.action.START",
					null,
					this, AudioService.class);
			intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		IntentFilter filter;

		// Register audio service broadcast receiver
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");
			filter.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.prilezo.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio58453$AudioServiceReceiver(this);

			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Ringtone receiver
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter(
					"com.prilezo.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.prilezo.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio58453$SetRingtoneReceiver(this);

			if (null != setRingtoneReceiver) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist manager receiver
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.prilezo.english.Audio58453.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.prilezo.english.Audio58453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.prilezo.english.Audio58453.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.prilezo.english.Audio58453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.prilezo.english.Audio58453.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio58453$PlaylistManagerReceiver(this);

			if (null != playlistManagerReceiver) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes controls for the state the service already had before this start.
		updateSeekBar();
		Analytics.startSession(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		/*
		 * Save expandable playlists so they can be loaded again
		 */
		if (playlistExpandable && !Audio58453_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// cacheTask is the one task cancelled when the activity stops.
		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// The blinking time stops here; a paused service starts it again when it reconnects.
		Audio58453.stopBlinking(this);

		// Unregister receivers
		if (null != audioServiceReceiver) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the views are looked up again after restart, and the title is refreshed from
		// the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the activity to the playback service and reconciles the two playlists once connected.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		final Audio58453 activity;

		AudioServiceConnection(final Audio58453 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to Service, cast the IBinder and get the reference.
			activity.audioService = (AudioService) ((ServiceBinder) service).getService();
			// Stays true until onServiceDisconnected clears it.
			activity.serviceBound = true;
			activity.updateSeekBar();

			// A paused service starts the time blinking here.
			if (activity.audioService.getState() == PlayerState.Paused) {
				Audio58453.startBlinking(activity);
			}

			// With no activity playlist, only the seek bar and the indicators are updated.
			if ((null != activity.playlist) && (null != activity.audioService)) {
				Playlist q = activity.audioService.getPlaylist();

				// A missing or empty service playlist counts as none, so the activity's playlist is
				// pushed to the service.
				if ((null == q) || (q.size() == 0)) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
					activity.audioService.setAutoResume(Audio58453.enabled);
				} else {
					// A service playlist that is the same list replaces the activity's, and the
					// adapter is pointed at it. A different list stays with the service.
					if (activity.playlist.isSamePlaylist(q)) {
						activity.playlist = q;
						activity.audioService.refresh();
						activity.audioService.setAutoResume(Audio58453.enabled);
						PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

						if (null != adapter) {
							adapter.setPlaylist(q);
						}
					}
				}

				// On the first load the first track starts if the service is stopped, or paused on
				// another playlist, and the flag is cleared so this runs once.
				if (activity.initialLoad) {
					if (activity.audioService.isStopped()
							|| (activity.audioService.isPaused() && !activity.playlist
									.isSamePlaylist(activity.audioService.getPlaylist()))) {
						Audio58453.playFirstTrack(activity);
					}
					Audio58453.clearInitialLoad(activity);
				}
			}

			// Runs whether or not a playlist was synced.
			Audio58453.updateIndicators(activity);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			activity.serviceBound = false;
		}
	}

	/**
	 * Binds to AudioCacheService and restores its saved state from the activity's cache file.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		final Audio58453 activity;

		CacheServiceConnection(final Audio58453 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			activity.isActive = true;
			activity.audioCacheService.requestPlay("Audio58453_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cache states are reset when the service goes away.
			activity.isActive = false;
			Audio58453.clearLoadTask(activity);
		}
	}

	/**
	 * Each run flips hasPendingExpand, so repeated posts blink the time view on and off.
	 */
	static final class PlaybackListener implements Runnable {
		final Audio58453 activity;

		PlaybackListener(final Audio58453 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Does nothing until the time view exists.
			if (null == activity.currentTimeView) {
				return;
			}

			// Toggles the time view's visibility on each run.
			if (activity.hasPendingExpand) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}

			activity.hasPendingExpand = !activity.hasPendingExpand;
		}
	}

	/**
	 * Refreshes the seek bar and time label from the service position. progressRunnable is
	 * reposted every TICK_MILLISECONDS only while playing, so the loop ends on pause or stop.
	 */
	static final class SeekUpdateRunnable implements Runnable {
		final Audio58453 activity;

		SeekUpdateRunnable(final Audio58453 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if ((null != activity.audioService) && (null != activity.seekBar)) {
				int position = activity.audioService.getPosition();

				// A position of -1 shows "0:00" instead of a formatted time.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					Audio58453.showCurrentTime(activity, Audio58453.formatTime(position));
				} else {
					activity.seekBar.setProgress(position);
					Audio58453.showCurrentTime(activity, "0:00");
				}

				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.progressRunnable, TICK_MILLISECONDS);
				}
			}
		}
	}

	/**
	 * Seeks the service to where the user drags the seek bar.
	 */
	static final class SeekListener implements SeekBar.OnSeekBarChangeListener {
		final Audio58453 activity;

		SeekListener(final Audio58453 activity) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags seek; the setProgress calls from SeekUpdateRunnable also reach this
			// listener and must not seek.
			if (fromUser && (null != activity.audioService)) {
				if (activity.isCurrentPlaylistPlaying()) {
					activity.audioService.seekTo(progress);
				}

				// The time label follows the thumb even when the item cannot seek.
				Audio58453.showCurrentTime(activity, Audio58453.formatTime(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Any button press also marks track info as no longer shown.
	 */
	static final class OkListener implements DialogInterface.OnClickListener {
		final Audio58453 activity;

		OkListener(final Audio58453 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Marks track info as no longer shown when the dialog is cancelled.
	 */
	static final class DialogCancelListener implements DialogInterface.OnCancelListener {
		final Audio58453 activity;

		DialogCancelListener(final Audio58453 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling while info loads stops the running task and clears the partial state.
	 */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		final Audio58453 activity;

		ProgressCancelListener(final Audio58453 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// With no task there is nothing to undo, and the dialog is left as it is.
			if (null != activity.infoTask) {
				activity.infoTask.cancel(true);
				Audio58453.clearInfoTask(activity);
				Audio58453.clearTrackInfoItem(activity);
				activity.removeDialog(DIALOG_GETTING_AUDIO_INFO);
			}
		}
	}

	/**
	 * Restores the track info scroll view to the saved trackInfoScrollY, with x fixed at 0.
	 */
	static final class ScrollRunnable implements Runnable {
		final Audio58453 activity;
		final ScrollView scrollView;

		ScrollRunnable(final Audio58453 activity, final ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Fills the track info dialog from stream server info. Artist, album and year are always
	 * empty here.
	 */
	static final class DownloadCallback implements StreamInfoListener {
		final Audio58453 activity;
		final AudioItem item;

		DownloadCallback(final Audio58453 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamInfo(StreamInfo info) {
			activity.removeDialog(DIALOG_GETTING_AUDIO_INFO);
			Audio58453.clearTrackInfoItem(activity);

			// Null, or the StreamInfo.empty() instance itself, falls back to the bare item title
			// with no stream details.
			if ((null == info) || (info == StreamInfo.empty())) {
				activity.trackInfoTitle = item.getTitle();
				activity.trackInfoShoutcast = "";
			} else {
				String br = System.getProperty("line.separator");

				// A non-empty song title follows a blank line, e.g. "Title", two separators, then
				// "Song".
				if (info.getSongTitle().length() > 0) {
					activity.trackInfoTitle = item.getTitle() + br + br + info.getSongTitle();
				} else {
					activity.trackInfoTitle = item.getTitle();
				}

				// Builds five lines: online when status is non-zero, current and unique listeners,
				// peak, max, bitrate.
				activity.trackInfoShoutcast = ((info.getStatus() != 0)
						? activity.getString(R.string.metadata_status_online)
						: activity.getString(R.string.metadata_status_offline)) + br
						+ activity.getString(R.string.metadata_current_listeners,
								info.getCurrentListeners(), info.getUniqueListeners()) + br
						+ activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + br
						+ activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + br
						+ activity.getString(R.string.metadata_bitrate, info.getBitrate());
			}

			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoDescription = item.getDescription();

			Audio58453.resetTrackInfoScroll(activity);

			activity.showingTrackInfo = true;
			Audio58453.clearInfoTask(activity);
			activity.showDialog(DIALOG_TRACK_INFO);

			Analytics.trackEvent("Audio", "Show Track Info", "7.html");
		}
	}

	/**
	 * Fills the track info fields from media metadata and swaps the progress dialog for the track
	 * info dialog.
	 */
	static final class TrackInfoCallback implements MetadataCallback {
		final Audio58453 activity;
		final AudioItem item;

		TrackInfoCallback(final Audio58453 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadata(MediaMetadata metadata) {
			activity.removeDialog(DIALOG_GETTING_AUDIO_INFO);
			Audio58453.clearTrackInfoItem(activity);

			activity.trackInfoTitle = item.getTitle();

			// Null metadata leaves artist, album and year as empty strings, not null. Title and
			// description always come from the item.
			if (null != metadata) {
				activity.trackInfoArtist = metadata.getArtist();
				activity.trackInfoAlbum = metadata.getAlbum();
				activity.trackInfoYear = metadata.getYear();
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}

			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();

			Audio58453.resetTrackInfoScroll(activity);

			// The flag and reset come before showDialog, so the dialog opens with fresh state.
			activity.showingTrackInfo = true;
			Audio58453.clearInfoTask(activity);
			activity.showDialog(DIALOG_TRACK_INFO);

			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Fallback when the metadata can't be read: the track info dialog shows only the item's title
	 * and description.
	 */
	static final class ShowErrorRunnable implements Runnable {
		final Audio58453 activity;
		final AudioItem item;

		ShowErrorRunnable(final Audio58453 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_AUDIO_INFO);
			Audio58453.clearTrackInfoItem(activity);
			// Here the task is cleared before the fields are filled.
			Audio58453.clearInfoTask(activity);

			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();

			Audio58453.resetTrackInfoScroll(activity);

			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);

			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Removes the progress dialog and shows a long toast saying track info is unavailable.
	 */
	static final class NullItemRunnable implements Runnable {
		final Audio58453 activity;

		NullItemRunnable(final Audio58453 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_AUDIO_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The type of cacheTask, which onStop cancels; nothing starts it.
	 */
	static final class LoadTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}
	}
	
}
