/*
 * Shows a fixed set of audio tracks and drives a bound AudioService to play them, with transport
 * buttons, shuffle and repeat indicators, a seek bar and a context menu per track. When the
 * playlist is expandable, onCreate asks the Audio58451_PlaylistManager service to load it and the
 * receivers swap in the result; otherwise onCreate builds it at once from resource arrays. onStart
 * binds the player and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so service-driven updates arrive only between those calls. The local playlist
 * and the service's playlist are kept in step with isSamePlaylist checks: commands go through the
 * service when it plays this list and change the local list otherwise. Shuffle and repeat are kept
 * in shared preferences, and the list's scroll position in the activity's own preferences. Track
 * info is fetched by a background task that starts when the loading dialog is prepared, then shown
 * in a second dialog.
 */
package com.prilezo.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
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
 * Implementing OnClickListener lets one onClick serve the transport buttons and both indicator
 * boxes.
 */
public class Audio58451 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * This value is passed as the auto-resume flag whenever the player service connects.
	 */
	static boolean debugEnabled = true;
	private static ActionBarHomeUpHelper helper = new ActionBarHomeUpHelper();

	/**
	 * The nested listener passes the literals 3 and 2 to removeDialog and showDialog, so these ids
	 * must keep those values. Id 0 is the DialogHelper dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int LOAD_MESSAGE_DIALOG = 3;

	/**
	 * -1 means not yet resolved; onCreate fills it from MenuHelper when it is still -1.
	 */
	int themeId = -1;
	/**
	 * This is reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * showMessage reuses one Toast, so quick repeated taps replace the text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * The bound player service is null until PlayerServiceConnection connects and again after
	 * onDestroy. Callers check for null or go through isPlaylistPlaying, which is false while it
	 * is null.
	 */
	AudioService audioService;
	/**
	 * This is set by PlaylistServiceConnection. While it is null, cache commands are sent as
	 * intents to AudioCacheService instead.
	 */
	AudioCacheService audioCacheService;
	/**
	 * serviceBound is set on connect. bindRequested is set before any bind call so onStart does
	 * not bind twice; onStop unbinds when either flag is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These switches decide which context menu entries and options menu items are offered and
	 * acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * This holds the blink phase that ProgressTimerListener flips on each run.
	 */
	boolean loading = false;
	/**
	 * The local playlist is replaced by both receivers and by PlayerServiceConnection, which can
	 * swap in the service's instance.
	 */
	Playlist playlist;
	CacheController listLoader;
	private Audio58451$AudioServiceReceiver audioServiceReceiver;
	private Audio58451$SetRingtoneReceiver setRingtoneReceiver;
	private Audio58451$PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	private CacheCleanupTask2 loadTask;
	/**
	 * This is decided in onCreate or restored from saved state. It gates the playlist save in
	 * onStop and the tracker call in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * This is true while the cache service is connected.
	 */
	boolean active;

	/**
	 * The checks run in this order: external storage mounted, playlist present, valid index, no
	 * live stream, and telephony present for the ringtone type. Each failure shows its own toast.
	 * Otherwise the item, the playlist folder and the type go to SetRingtoneService, whose result
	 * comes back to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		// Check if external storage is mounted
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(playlist != null)
			{
				// Get the selected audio item
				AudioItem item = null;
				if(playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if(item != null)
				{
					if(item.getTrackType().isLiveStream())
					{
						// getRingtoneTypeName throws on an unknown type; the callers in this class
						// pass only the three RingtoneManager types.
						String rtNameStr = getRingtoneTypeName(ringtoneType);

						// Alert the user that a live stream can't be set as a ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, rtNameStr), Toast.LENGTH_LONG).show();
					}
					else if(!isCellularDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// Alert the user that ringtones can't be set on devices
						// without telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Send a request to the SetRingtone service
						// to get the ringtone and set it
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					// Inform the user that the ringtone wasn't
					// set because there was an error retrieving
					// the selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Alert the user that ringtone can't
			// be set because there is no external
			// storage to save it to
			String rtNameStr = getRingtoneTypeName(ringtoneType);

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, rtNameStr), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the now-playing text: the title, then any of album, artist and year that are
	 * non-empty in brackets, joined by ", ". Links then get a space and their location. For
	 * example, title Song, no album, artist Band and year 1999 give Song (Band, 1999). A track
	 * without a title uses its location alone, and a null item formats an empty string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlayingStr = "";

		if(item != null)
		{
			nowPlayingStr = item.getTitle();

			if((nowPlayingStr != null) && (nowPlayingStr.length() > 0))
			{
				String album = item.getAlbum();
				boolean albumAvailable = ((album != null) && (album.length() > 0));

				String artist = item.getArtist();
				boolean artistAvailable = ((artist != null) && (artist.length() > 0));

				String year = item.getYear();
				boolean yearAvailable = ((year != null) && (year.length() > 0));

				// With no album, artist or year, no bracket is added, so the title stands alone.
				if(albumAvailable || artistAvailable || yearAvailable)
				{
					nowPlayingStr += " (";

					if(albumAvailable)
					{
						nowPlayingStr += album;

						if(artistAvailable)
						{
							nowPlayingStr += ", " + artist;
						}

						if(yearAvailable)
						{
							nowPlayingStr += ", " + year;
						}
					}
					else
					{
						if(artistAvailable)
						{
							nowPlayingStr += artist;

							if(yearAvailable)
							{
								nowPlayingStr += ", " + year;
							}
						}
						else
						{
							if(yearAvailable)
							{
								nowPlayingStr += year;
							}
						}
					}

					nowPlayingStr += ")";
				}

				if(item.isLink())
				{
					// Add the location, if it should be shown
					if(nowPlayingStr.length() > 0)
					{
						nowPlayingStr += " ";
					}

					nowPlayingStr += item.getUri();
				}
			}
			else
			{
				// The item has no title. Use the location, if available.
				nowPlayingStr = item.getUri();

				// A null or empty location becomes an empty string.
				if((nowPlayingStr == null) || (nowPlayingStr.length() <= 0))
				{
					nowPlayingStr = "";
				}
				else
				{
					nowPlayingStr = item.getUri();
				}
			}
		}

		// Every path, the empty one included, is formatted into the listening_to string.
		return getString(R.string.listening_to, nowPlayingStr);
	}

	/**
	 * The first call creates the adapter; later calls point the existing one at the current
	 * playlist. The scroll position saved by saveListPosition is then restored. A null list does
	 * nothing.
	 */
	void updateList(ListView list)
	{
		if(list != null)
		{
			if(getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio58451));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Get saved position if it is available
			SharedPreferences shp = getPreferences(MODE_PRIVATE);
			if(shp != null)
			{
				int index = shp.getInt("listIndex", 0);
				int top = shp.getInt("listTop", 0);
				// Without saved keys both values are 0, which scrolls to the top.
				getListView().setSelectionFromTop(index, top);
			}

			// firstLoad is true only for a fresh creation and is cleared here.
			// PlayerServiceConnection runs the same check, and whichever sees both the playlist
			// and the service first does the auto-start, so it happens at most once.
			if(firstLoad && (playlist != null) && (audioService != null))
			{
				// On the first load, start the first track
				// if the service is set to autoplay
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				// Example: a service paused on another playlist starts track 0 here, while a
				// service paused on this playlist stays paused.
				if(audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
				{
					int startingTrack = 0;
					playTrack(startingTrack);
				}

				firstLoad = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off image. The lookup returns null until the
	 * music controls are inflated, and then nothing changes.
	 */
	private void updateShuffleIndicator(PlayOrder mode)
	{
		// Update the playlist shuffle mode indicator
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			// Set the indicator image drawable
			switch(mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * The local list gets the order first and is shuffled for SHUFFLE; then the service's own
	 * playlist object gets the same order. Afterwards the indicator, the PLAYLIST_MODE preference
	 * and an optional toast are updated. The mode is saved even when neither playlist exists.
	 */
	private void setShuffleMode(PlayOrder shuffleMode, String infoText)
	{
		if(playlist != null)
		{
			// Update the local copy of the playlist
			playlist.setPlayOrder(shuffleMode);

			if(shuffleMode == PlayOrder.SHUFFLE)
			{
				// Shuffle the playlist if the mode is SHUFFLE
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if(audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}

		if(audioPlaylist != null)
		{
			// Set the playlist mode and shuffle the playlist if needed
			audioPlaylist.setPlayOrder(shuffleMode);
			if(shuffleMode == PlayOrder.SHUFFLE)
			{
				boolean samePlaylist = false;

				if(playlist != null)
				{
					samePlaylist = audioPlaylist.hasSameOrder(playlist);
				}

				// The service's list is reshuffled only when hasSameOrder reports that its order
				// differs from the just-shuffled local list.
				if(!samePlaylist)
				{
					audioPlaylist.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode
		SharedPreferences shp = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if(shp != null)
		{
			SharedPreferences.Editor editor = shp.edit();
			if(editor != null)
			{
				// Stored by name; getShuffleMode reads it back with PlayOrder.valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show a message indicating the shuffle mode
		if((infoText != null) && (infoText.length() > 0))
		{
			showMessage(infoText);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		// Update the repeat mode indicator
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			// Set the repeat mode picture indicator
			switch(mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Unlike shuffle, the repeat mode is given to the service itself rather than to its playlist
	 * object. The local list, the indicator, the REPEAT_MODE preference and an optional toast
	 * follow; a null or empty infoText, as from the options menu, shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String infoText)
	{
		// Set the playlist repeat mode
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}

		// Update the repeat indicator
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode
		SharedPreferences shp = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if(shp != null)
		{
			SharedPreferences.Editor editor = shp.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show a message indicating the repeat mode
		if((infoText != null) && (infoText.length() > 0))
		{
			showMessage(infoText);
		}
	}

	/**
	 * The toast is created once with empty text, then only its text is replaced before each show.
	 * Null or empty messages are ignored.
	 */
	private void showMessage(String message)
	{
		// Show a toast message
		if((message != null) && (message.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				// Reset the toast message and show it
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible when both exist. Pause shows only when the flag is
	 * true and the service plays this playlist; a service playing another list with the flag true
	 * still shows play. The buttons are looked up lazily.
	 */
	void updatePlayPauseButtons(boolean serviceIsPlaying)
	{
		// Show the "pause" button instead of the "play" button only
		// while the service is playing this playlist
		boolean showPause = serviceIsPlaying && isPlaylistPlaying();

		// Update the "play" button
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(showPause)
			{
				// Hide the "play" button
				playButton.setVisibility(View.GONE);
			}
			else
			{
				// Show the "play" button
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update the "pause" button
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(showPause)
			{
				// Show the "pause" button
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				// Hide the "pause" button
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the local current index first, then hands the whole local playlist to the service and
	 * sends its play action with TRACK_INDEX. When the item is null or the service is not bound
	 * yet, nothing is sent and only the local index changes. After a send, an unbound screen binds
	 * with the same intent and a bound one refreshes the seek bar.
	 */
	void playTrack(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		boolean valid = false;
		Intent intent = null;

		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				// An explicit start by the user turns auto-resume off in the service.
				audioService.setAutoResume(false);

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", position);

				// Play the track
				startService(intent);
				valid = true;
			}
		}

		if(valid)
		{
			// Update the track title and the
			// time fields
			trackTitleView = null;
			if(!serviceBound)
			{
				// bindRequested is set before bindService, so onStart skips its own bind and
				// onStop unbinds even if the connection never completes.
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands the given playlist to the service while keeping the track the service is on. If the
	 * service holds another instance of a different playlist, the method returns without touching
	 * it. For another instance of the same playlist, the track index is carried over and the
	 * player state is copied. A service without a playlist simply receives the new one.
	 */
	void updatePlaylist(Playlist playlist)
	{
		if((audioService != null) && (playlist != null))
		{
			// Get the audio service's playlist
			Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{
				Playlist.prepare();

				// Compare the playlist that the audio service is using
				// with the current (local) playlist
				boolean samePlaylist = servicePlaylist.isSameInstance(this.playlist);

				if(!samePlaylist)
				{
					// Leave the service alone if it plays another playlist
					if(!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}

					// Find the track that the service is playing
					int newTitleIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when its item there matches the item
					// it is playing. Otherwise the new list is searched by item and then by
					// location; an index that is not valid leaves the current index unchanged.
					if((newTitleIndex == -1) || !AudioItem.isSame(servicePlaylist.getItem(newTitleIndex), audioService.getCurrentItem()))
					{
						// Try to get the index of the track using the audio item
						// of the current track playing in the audio service player
						AudioItem selectedItem = audioService.getCurrentItem();
						if(selectedItem != null)
						{
							newTitleIndex = playlist.indexOf(selectedItem);

							if(newTitleIndex == -1)
							{
								// Try using the location instead
								newTitleIndex = playlist.indexOfUri(selectedItem.getUri());
							}
						}
						else
						{
							newTitleIndex = -1;
						}
					}

					if(playlist.isValidIndex(newTitleIndex))
					{
						// Set the new track index
						playlist.setCurrentIndex(newTitleIndex);
					}
				}

				// Carry the player state over to the new playlist
				playlist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(playlist);
			audioService.refresh();
		}
	}

	/**
	 * startBlinking and stopBlinking drive this timer, and its listener toggles the elapsed-time
	 * view.
	 */
	ProgressTimer progressUpdater = new ProgressTimer(new ProgressTimerListener(this));

	/**
	 * Reposts itself every 1000 ms while the service is playing.
	 */
	Runnable seekUpdater = new SeekBarUpdater(this);

	/**
	 * The view fields are found lazily by their setters; trackTitleView and seekBar are cleared in
	 * onStop and found again on next use.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;

	private void setTotalTime(String totalTime)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;

		// Check which type of ringtone to set
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	void setCurrentTime(String currentTime)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * The last title passed to setTrackTitle. It is saved in instance state and compared against
	 * no_track by the service receiver.
	 */
	String statusText;

	/**
	 * The text is stored even when the view cannot be found, so it still survives a configuration
	 * change.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The tracker is told before super finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		// Tell the activity tracker that the user is going back
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Play always goes through the service: the local playlist is loaded and its current index is
	 * played, or 0 without a playlist. Pause and stop only send the service action. Previous and
	 * next go through the service when it plays this list; otherwise they move the local current
	 * index and redraw. The shuffle box toggles the play order, and the repeat box cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();

			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Load the current playlist into the service
					audioService.setPlaylist(playlist);
					audioService.refresh();

					// Start playing the current track in the service
					Class svc = audioService.getClass();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, svc);
					int selectedTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", selectedTrack);
					// Player type 0 matches the bind intent that onStart sends.
					intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio58451");
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					// Pause the Audio Service
					Class svc = audioService.getClass();
					Intent intent = new Intent(audioService.getPauseAction(), null, this, svc);
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					// Stop the Audio Service
					Class svc = audioService.getClass();
					Intent intent = new Intent(audioService.getStopAction(), null, this, svc);
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// Go to previous track
				if(isPlaylistPlaying())
				{
					// Go to previous track through service
					Class svc = audioService.getClass();
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, svc);
					startService(intent);
				}
				else
				{
					// Go to the previous track locally
					if(playlist != null)
					{
						playlist.previous();

						// Update the UI
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				// Go to next track
				if(isPlaylistPlaying())
				{
					// Go to the next track through service
					Class svc = audioService.getClass();
					Intent intent = new Intent(audioService.getNextAction(), null, this, svc);
					startService(intent);
				}
				else
				{
					// Go to the next track locally
					if(playlist != null)
					{
						// Manually advance to the next track
						playlist.next(AdvanceMode.MANUAL);

						// Update the UI
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle_box)
			{
				// Update the shuffle indicator and update the service if
				// necessary
				if(getShuffleMode() == PlayOrder.SEQUENTIAL)
				{
					// Turn shuffle on
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Turn shuffle off
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat_box)
			{
				// Update the repeat mode
				RepeatMode newMode = RepeatMode.OFF;
				// The current mode comes from preferences, so the cycle continues across restarts.
				RepeatMode oldMode = getRepeatMode();

				switch(oldMode)
				{
					case OFF:
						// Turn repeat for one track on
						newMode = RepeatMode.ONE_TRACK;
						setRepeatMode(newMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(newMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Turn repeat off
						newMode = RepeatMode.OFF;
						setRepeatMode(newMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The menu item's id is the list position set in onCreateContextMenu, and its group id picks
	 * the action. Adding listOffset turns the position into a playlist index. Any group handled
	 * here returns true; an unknown group returns super's result directly.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		int position = item.getItemId();

		// An id of -1 skips every action and leaves the decision to super.
		if(position != -1)
		{
			position += listOffset;
			switch(item.getGroupId())
			{
				case 1:
					// Ringtone
					if(ringtoneEnabled)
					{
						int ringtoneType = RingtoneManager.TYPE_RINGTONE;
						setAsRingtone(position, ringtoneType);
					}
					break;
				case 2:
					// Notification Sound
					if(notificationSoundEnabled)
					{
						int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
						setAsRingtone(position, ringtoneType);
					}
					break;
				case 3:
					// Alarm Sound
					if(alarmSoundEnabled)
					{
						int ringtoneType = RingtoneManager.TYPE_ALARM;
						setAsRingtone(position, ringtoneType);
					}
					break;
				// The share text comes from getNowPlayingText for the tapped track; an empty
				// result falls back to the app title.
				case 4:
					// Send share intent
					if(shareEnabled)
					{
						Intent shareIntent = null;
						String shareMessage = "";
						if(playlist != null)
						{
							AudioItem item2 = playlist.getItem(position);

							if(item2 != null)
							{
								shareMessage = getNowPlayingText(item2);
								if(shareMessage.length() == 0)
								{
									// Fall back to the stream name
									shareMessage = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
								}

								// launches the Share UI
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				// Only the item is stored here. Preparing the loading dialog starts the fetch
				// task, using trackInfoItem.
				case 6:
					// Show a dialog while the track info is fetched
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if(item2 != null)
						{
							item2.getTrackType().isLiveStream();

							trackInfoItem = item2;
							showDialog(LOAD_MESSAGE_DIALOG);
						}
					}
					break;
				// The third argument true asks for playback after the download, like the AUTOPLAY
				// extra on the intent path. Only downloadable tracks that are not live streams are
				// sent.
				case 11: // Play
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);

						// Only downloadable tracks that aren't live streams
						if((item2 != null) && item2.isDownloadable() && !item2.getTrackType().isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(item2.getUri(), false, true);
							}
							else
							{
								// Start the service
								Intent intent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								// Pass the track location to the service
								intent.putExtra("com.prilezo.english.extra.FROM_URI", item2.getUri());
								intent.putExtra("com.prilezo.english.extra.AUTOPLAY", true);
								startService(intent);
							}

							// Log an analytics event
							Analytics.trackEvent("Audio", "Play", "Audio58451");
						}
					}
					break;
				// This is the same as group 11 but with autoplay false, so the track is only
				// cached.
				case 12: // Preload
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);

						// Only downloadable tracks that aren't live streams
						if((item2 != null) && item2.isDownloadable() && !item2.getTrackType().isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(item2.getUri(), false, false);
							}
							else
							{
								// Start the service
								Intent intent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								// Pass the track location to the service
								intent.putExtra("com.prilezo.english.extra.FROM_URI", item2.getUri());
								intent.putExtra("com.prilezo.english.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// A download can be cancelled only through a bound cache service; there is no
				// intent fallback.
				case 13: // Cancel
					if(playlist != null)
					{
						if(audioCacheService != null)
						{
							AudioItem item2 = playlist.getItem(position);
							if(item2 != null)
							{
								// Attempt to cancel the download
								audioCacheService.cancelDownload(item2.getUri());
							}
						}
					}
					break;
				case 14: // Play
					playTrack(position);
					Analytics.trackEvent("Audio", "Play", "Audio58451");
					break;
				case 15: // Play
					playTrack(position);
					Analytics.trackEvent("Audio", "Play", "Audio58451");
					break;
				// Pausing needs both the service to play this playlist and the tapped row to be
				// the current track. Otherwise nothing happens, but the item still counts as
				// handled.
				case 16: // Pause
					if(audioService != null)
					{
						if(playlist != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist();

							boolean playlistPlaying = playlist.isSamePlaylist(servicePlaylist);

							if(playlistPlaying)
							{
								boolean isCurrentTrack = playlist.isCurrentIndex(position);
								if(isCurrentTrack)
								{
									// Pause the Audio Service
									audioService.refresh();
									audioService.setAutoResume(false);
									Class svc = audioService.getClass();
									Intent intent = new Intent(audioService.getPauseAction(), null, this, svc);
									startService(intent);
								}
							}
						}
					}
					break;
				case 17: // Stop
					if(audioService != null)
					{
						if(playlist != null)
						{
							// Stop playback if the track is playing
							Playlist servicePlaylist = audioService.getPlaylist();

							boolean playlistPlaying = playlist.isSamePlaylist(servicePlaylist);

							if(playlistPlaying)
							{
								boolean isCurrentTrack = playlist.isCurrentIndex(position);
								if(isCurrentTrack)
								{
									// Stop the Audio Service
									audioService.refresh();
									audioService.setAutoResume(false);
									Class svc = audioService.getClass();
									Intent intent = new Intent(audioService.getStopAction(), null, this, svc);
									startService(intent);
								}
							}
						}
					}
					break;
				// When the tapped row is the service's current track, playback seeks to 0 and its
				// cached progress is zeroed. For other rows only the cached progress is zeroed,
				// and only with a bound cache service. The list redraws only when something
				// changed.
				case 18: // Reset
					if(audioService != null)
					{
						if(playlist != null)
						{
							boolean updateListView = false;
							// If the playlist is playing and this track
							// is the current track, then rewind playback
							Playlist servicePlaylist = audioService.getPlaylist();

							boolean playlistPlaying = playlist.isSamePlaylist(servicePlaylist);

							if(playlistPlaying && playlist.isCurrentIndex(position))
							{
								audioService.refresh();
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if(audioCacheService != null)
								{
									String fromUri = playlist.getUriAt(position);
									audioCacheService.setProgress(fromUri, 0);
								}
								updateListView = true;
							}
							else
							{
								if(audioCacheService != null)
								{
									String fromUri = playlist.getUriAt(position);
									audioCacheService.setProgress(fromUri, 0);
									updateListView = true;
								}
							}

							if(updateListView)
							{
								// Update the list
								BaseAdapter adapter = (BaseAdapter)getListAdapter();
								if(adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the cached file for the track, directly or through a DELETE intent.
				case 19: // Uncache
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if(item2 != null)
						{
							if(audioCacheService != null)
							{
								// Remove the selected track from the cache
								audioCacheService.deleteCachedFile(item2.getUri());
							}
							else
							{
								// Start the service
								Intent intent = new Intent("com.prilezo.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								// Pass the track location to the service
								intent.putExtra("com.prilezo.english.extra.FROM_URI", item2.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}

		if(!handled)
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates and wires the controls, applies the theme, restores the saved fields and decides
	 * firstLoad. It then gets the playlist: when the manager is idle, an expandable list is
	 * requested with LOAD and any other list is built at once from the resource arrays. When the
	 * manager is busy, its result arrives through the receiver, and the spinner shows if it is
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Setup music controls
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicStub != null)
		{
			// Inflate the music controls layout
			musicStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout root already has.
			musicStub.setInflatedId(View.NO_ID);

			View inflated = musicStub.inflate();
			if(inflated == null)
			{
				musicStub.setVisibility(View.GONE);
			}
			else
			{
				TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
				if(titleView != null)
				{
					try
					{
						titleView.setTextColor(Color.parseColor("#bebebe"));
					}
					catch(IllegalArgumentException e)
					{
						// Ignore an invalid color code
					}
				}
			}
		}

		// Set up the player buttons
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		// Listen for taps on the shuffle and repeat indicators
		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if(shuffleIndicatorBox != null)
		{
			shuffleIndicatorBox.setOnClickListener(this);
		}

		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if(repeatIndicatorBox != null)
		{
			repeatIndicatorBox.setOnClickListener(this);
		}

		Analytics.init(this);

		if(themeId == -1)
		{
			themeId = MenuHelper.getThemeId(this);
		}

		// Set the action bar theme
		ActionBar bar = getSupportActionBar();
		if(bar != null)
		{
			MenuHelper.setupActionBar(bar, false, helper.shouldUseHomeAsUp(this, "list"));

			MenuHelper.applyTheme(this, bar, themeId);
		}

		ListView list = getListView();
		registerForContextMenu(list);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null)
		{
			int resID = R.drawable.audio58451_background_image;
			ImageLoader.loadBackground(backgroundImage, getResources(), resID);
		}

		boolean canStartTask = false;

		// Restore state, if possible
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track-info item from before recreation forces a fresh playlist load,
			// below, and lets the dialog restart its fetch.
			canStartTask = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreated screen such as after rotation does not auto-start a track.
		firstLoad = (savedInstanceState == null);

		if(!Audio58451_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check whether the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio58451_track_types, R.array.Audio58451_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;

				// Try to load the playlist
				long maxAgeMillisecs = 86400000L;

				if(showingTrackInfo || canStartTask)
				{
					// Use a max age of zero while track info
					// is being shown or fetched
					maxAgeMillisecs = 0;
				}

				Intent intent = new Intent("com.prilezo.english.Audio58451.PlaylistManager.action.LOAD", null, this, Audio58451_PlaylistManager.class);
				intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58451_playlist.json");
				intent.putExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
				startService(intent);
			}
			else
			{
				// This uses the same name string as expandPlaylist, with the track arrays attached
				// here.
				playlist = new PlaylistExpander(this).setName("Audio58451/playlist_451449_492409_58451")
						.setTracks(this, R.array.Audio58451_track_files, R.array.Audio58451_track_titles, R.array.Audio58451_track_descriptions, R.array.Audio58451_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();

				updateList(list);
			}
		}
		else
		{
			// With saved state, the restored playlistExpandable and needRefreshAction are kept.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio58451_track_types, R.array.Audio58451_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio58451_PlaylistManager.isExpanding(this))
			{
				// If the menu does not exist yet, showRefreshProgress only sets refreshPending,
				// and onCreateOptionsMenu shows the spinner later.
				showRefreshProgress();
			}
		}

		// Make this activity the volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.init();

		StartupHelper.init(this);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}
	}

	/**
	 * False when either the service or the local playlist is missing; otherwise isSamePlaylist
	 * decides.
	 */
	final boolean isPlaylistPlaying()
	{
		boolean playlistPlaying = false;

		if(audioService != null)
		{
			if(playlist != null)
			{
				playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}

		return playlistPlaying;
	}

	/**
	 * Stops the timer and leaves the elapsed time visible. Both steps are skipped while
	 * currentTimeView has not been looked up yet.
	 */
	void stopBlinking()
	{
		if(progressUpdater != null)
		{
			if(currentTimeView != null)
			{
				progressUpdater.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each connection writes the connected service into this activity's fields.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	private ServiceConnection playlistConnection = new PlaylistServiceConnection(this);

	void resetSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Each item's id is the raw list position; onContextItemSelected adds listOffset later. The
	 * track-info entry needs a non-null item, and the ringtone entry also needs a telephony
	 * device.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		int position = info.position;

		// Add the list index offset
		position += listOffset;

		if(playlist != null)
		{
			if(playlist.isValidIndex(position))
			{
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null)
				{
					menu.setHeaderTitle(audioItem.getTitle());

					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if(ringtoneEnabled)
				{
					// Offer the ringtone option only on devices with telephony
					if(isCellularDevice())
					{
						menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if(notificationSoundEnabled)
				{
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				}

				if(alarmSoundEnabled)
				{
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if(shareEnabled)
				{
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Id 0 comes from DialogHelper. TRACK_INFO_DIALOG is an alert whose OK and cancel both go to
	 * Reset listeners. LOAD_MESSAGE_DIALOG is an indeterminate progress dialog with
	 * CancelInfoLoadListener on cancel.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dialog;
		Dialog result;
		switch(id)
		{
			case 0:
				result = DialogHelper.createDialog(this);
				break;
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				result = new AlertDialog.Builder(Audio58451.this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new ResetBusyOnClickListener(this))
							.setOnCancelListener(new ResetBusyOnCancelListener(this))
							.create();
				break;
			case LOAD_MESSAGE_DIALOG:
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new CancelInfoLoadListener(this));

				result = dialog;
				break;
			default:
				result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * Null until the menu is built, and kept null when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when a spinner was requested before the refresh item existed; it is saved across
	 * recreation.
	 */
	private boolean refreshPending;

	private int rotation = -1;

	/**
	 * The share provider gets an intent built from the state at menu creation. The refresh item is
	 * kept only when needRefreshAction is set, and a pending spinner is shown on it at once.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share option if enabled
		if(shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				ShareActionProvider shareAction = (ShareActionProvider)shareItem.getActionProvider();
				String dataFile = "share_history.xml";
				shareAction.setShareHistoryFileName(dataFile);

				Intent shareIntent = createShareIntent();
				shareAction.setShareIntent(shareIntent);
			}
		}
		else
		{
			// Remove the share option
			menu.removeItem(R.id.share);
		}

		MenuHelper.addCommonItems(inflater, menu);

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The running track-info task. The listener clears it on completion and onDestroy cancels it.
	 */
	TrackInfoTask fetchTask;

	/**
	 * Cancels any track-info fetch, drops the service reference and releases the background
	 * drawables; the unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		AudioService service = audioService;

		if(fetchTask != null)
		{
			fetchTask.cancel(true);
			fetchTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		if(backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * This is added to list positions to get playlist indexes and is 0 unless set.
	 */
	private int listOffset;

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		// Add the list offset to convert the
		// position of the item in the list
		// to the index of the item in the playlist
		int trackIndex = position + listOffset;

		// A negative index starts nothing, but super still receives the click.
		if(trackIndex >= 0)
		{
			playTrack(trackIndex);

			// Log an event for this playback
			Analytics.trackEvent("Audio", "Play", "Audio58451");
		}

		super.onListItemClick(list, view, position, id);
	}

	/**
	 * The shuffle cases leave handled false, so MenuHelper and super also see those items after
	 * the mode changes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.stop:
				// Stop playback
				if(audioService != null)
				{
					Class svc = audioService.getClass();
					Intent intent = new Intent(audioService.getStopAction(), null, this, svc);
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so updateList can restore it after the
				// expanded list arrives.
				saveListPosition();

				// Expand the playlist again
				expandPlaylist();

				// Send analytics for refreshing the Audio list
				Analytics.trackEvent("Audio", "Refresh", "Audio58451");
				Analytics.logEvent("Audio", "Refresh", null);

				handled = true;
				break;
			case R.id.share:
				// launches the Share UI
				startActivity(createShareIntent());

				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if(playlist != null)
				{
					AudioService service = audioService;
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if(!handled)
		{
			handled = MenuHelper.handleOptionsItem(this, item);
		}

		if(!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * The scroll position is saved on every pause, so updateList can restore it.
	 */
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);

		super.onPause();

		// Save the current position in the list
		saveListPosition();

		// Not retaining the config
		retainingConfig = false;
	}

	/**
	 * Saves the first visible row and the pixel offset of its top. For example, row 5 scrolled 20
	 * px above the top gives listIndex 5 and listTop -20, which updateList passes to
	 * setSelectionFromTop. The player state and current track index are saved too when a playlist
	 * exists.
	 */
	private void saveListPosition()
	{
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());

		SharedPreferences shp = getPreferences(MODE_PRIVATE);
		if(shp != null)
		{
			SharedPreferences.Editor editor = shp.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// Save the current track
				if(playlist != null)
				{
					// Save the player state of the playlist
					editor.putString("playerState", playlist.getPlayerState().name());

					// Save the current track index in the playlist
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * For the track-info dialog, each section shows its heading, separator and text when the value
	 * is non-empty and hides all three otherwise; the title falls back to track_has_no_title. For
	 * the loading dialog it starts the fetch that fits the item. The fetch listener closes the
	 * loading dialog and opens the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == TRACK_INFO_DIALOG)
		{
			// The listener sets this flag before showDialog(2), and recreation restores it.
			if(showingTrackInfo)
			{
				if(trackInfoView != null)
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(title != null)
					{
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							title.setText(trackInfoTitle);
						}
						else
						{
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(line != null)
						{
							line.setVisibility(View.GONE);
						}

						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(line != null)
						{
							line.setVisibility(View.GONE);
						}

						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(line != null)
						{
							line.setVisibility(View.GONE);
						}

						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(line != null)
						{
							line.setVisibility(View.GONE);
						}

						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if(text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// See if we can get the ScrollView
							ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scroller != null)
							{
								// Post a scroll task to the ScrollView
								ScrollToPositionTask task = new ScrollToPositionTask(this, scroller);

								scroller.post(task);
							}
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if(line != null)
						{
							line.setVisibility(View.GONE);
						}

						if(text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if(id == LOAD_MESSAGE_DIALOG)
		{
			AudioItem item = trackInfoItem;
			if(item != null)
			{
				// Live streams are queried with DownloadTask, bundled assets are read from an
				// AssetFileDescriptor, and all other tracks go to RemoteTrackInfoTask.
				if(item.getTrackType().isLiveStream())
				{
					trackInfoItem = item;
					TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, item);

					DownloadTask task = new DownloadTask(listener);
					fetchTask = task;
					String filePath = item.getUri();
					task.execute(filePath);
				}
				else
				{
					trackInfoItem = item;
					TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, item);

					if(item.isAsset())
					{
						MetadataTask task = new MetadataTask(listener);
						fetchTask = task;
						try
						{
							String filePath = item.getUri();
							String folder = (playlist != null ? playlist.getFolder() : null);
							// Example: folder a and location b.mp3 open a/b.mp3; a null or empty
							// folder uses the location as it is.
							if((folder != null) && (!"".equals(folder)))
							{
								filePath = folder + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(afd);
						}
						catch(IOException e)
						{
							// A failed open clears the task and the pending item and posts
							// TrackInfoErrorTask, so the loading dialog is not left waiting.
							e.printStackTrace();
							fetchTask = null;
							trackInfoItem = null;
							if(handler != null)
							{
								TrackInfoErrorTask infoTask = new TrackInfoErrorTask(this, item);
								handler.post(infoTask);
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						fetchTask = task;
						String filePath = item.getUri();
						task.execute(filePath);
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch, so an error task is posted and
				// the error is logged.
				if(handler != null)
				{
					handler.post(new UnableToGetInfoTask(this));
				}

				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if(id == 0)
		{
			DialogHelper.prepareDialog(dialog);
		}
	}

	/**
	 * retainingConfig is set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	boolean firstLoad;
	private boolean retainingConfig;
	/**
	 * The track-info fields are filled by the fetch listener, shown by onPrepareDialog and carried
	 * through instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private boolean needRefreshAction;

	/**
	 * Checks the radio item that matches the current modes; any order other than SEQUENTIAL checks
	 * the shuffle-on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if(shuffleMode != null)
		{
			SubMenu options = shuffleMode.getSubMenu();
			if(options != null)
			{
				PlayOrder mode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if(mode == PlayOrder.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}

				MenuItem setOption = options.findItem(id);
				if(setOption != null)
				{
					setOption.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if(repeatMode != null)
		{
			SubMenu options = repeatMode.getSubMenu();
			if(options != null)
			{
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(mode)
				{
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

				MenuItem setOption = options.findItem(id);
				if(setOption != null)
				{
					setOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saved in onSaveInstanceState, read in onRestoreInstanceState, then applied once and cleared
	 * in onResume.
	 */
	private Parcelable listState;

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The tracker is told about a restart only for expandable playlists.
		if(playlistExpandable)
		{
			ActivityTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restore the list state
		if(listState != null)
		{
			ListView view = getListView();
			view.onRestoreInstanceState(listState);
			listState = null;
		}

		// Tell the activity tracker that this
		// activity has been resumed
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys here match the reads in onCreate and onRestoreInstanceState. The scroll offset is
	 * read from the live view only while the info dialog is showing; otherwise the last stored
	 * trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Store the state of the list
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if(trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if(view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Created while the activity is built, so posted error tasks run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * The flags make the player bind only once, and the null fields make each receiver register
	 * only once. updateSeekBar then matches the controls to whatever the service is doing.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityTracker.onStart(this);

		MenuHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		// Check what player type to use
		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound)
		{
			if(!bindRequested)
			{
				bindRequested = true;

				Intent intent = new Intent("com.prilezo.english.audio.action.START", null, this, AudioService.class);
				// Player type 0 matches the intents sent by the play button.
				intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.prilezo.english.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio58451$AudioServiceReceiver(this);
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.prilezo.english.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.prilezo.english.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio58451$SetRingtoneReceiver(this);
			if(setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.prilezo.english.Audio58451.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.prilezo.english.Audio58451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			// The saved broadcast is in the filter, but no branch of the receiver acts on it.
			intentFilter.addAction("com.prilezo.english.Audio58451.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.prilezo.english.Audio58451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.prilezo.english.Audio58451.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio58451$PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update the play/pause button state and scrubber
		updateSeekBar();

		Analytics.startSession(this, "Audio");
	}

	/**
	 * The playlist save is skipped while the manager is saving or expanding. The player is unbound
	 * and the receivers are unregistered, so no broadcast reaches the screen while it is stopped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it
		if(playlistExpandable)
		{
			if(!Audio58451_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		if(serviceBound || bindRequested)
		{
			// This runs even if only a bind was requested; both flags are reset so the next
			// onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// The paused time stops blinking here; the connection starts it again.
		stopBlinking();

		if(audioServiceReceiver != null)
		{
			// Stop receiving broadcasts from the AudioService
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped here and found again lazily after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityTracker.onStop(this);

		Analytics.endSession(this);
	}

	SeekBar seekBar;

	/**
	 * The seek bar is looked up on every call. While the service plays this list and is prepared,
	 * this sets the maximum, the title when trackTitleView is null, the position and the total
	 * time; a value of -1 shows as 0:00. While the service plays, it schedules seekUpdater after
	 * one second. When the list is not playing, the bar is only disabled.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			// Make sure music is playing from this playlist
			boolean playlistPlaying = isPlaylistPlaying();

			if((audioService != null) && playlistPlaying)
			{
				seekBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if(trackTitleView == null)
					{
						String trackName = audioService.getNowPlayingText();
						setTrackTitle(trackName);
					}

					int currentPosition = audioService.getPosition();
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener and the play and pause buttons are refreshed even when the service
				// is not prepared yet.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}

	/**
	 * The playlist is built from name, modes and owner; the track arrays go to the manager as
	 * resource ids. It is published as the manager's current playlist before the EXPAND intent
	 * starts, and the spinner shows. If the build returns null, a toast shows and the list redraws
	 * with the existing playlist.
	 */
	void expandPlaylist()
	{
		Intent intent = new Intent("com.prilezo.english.Audio58451.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio58451_PlaylistManager.class);

		// Build the playlist to expand
		Playlist expandedPlaylist = new PlaylistExpander(this).setName("Audio58451/playlist_451449_492409_58451")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();

		if(expandedPlaylist != null)
		{
			Audio58451_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58451_track_files);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58451_track_titles);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58451_track_descriptions);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58451_track_types);
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58451_playlist.json");
			intent.putExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			updateList(getListView());
		}
	}

	/**
	 * The saved preference wins, and a missing key yields OFF. valueOf throws for a stored name
	 * that is not a RepeatMode constant. The playlist and service fallbacks apply only when mode
	 * is still null.
	 */
	RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;

		// Read the saved repeat mode
		SharedPreferences shp = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if(shp != null)
		{
			String modeStr = shp.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeStr);
		}

		// If the repeat mode wasn't in the preferences, then use the playlist's,
		// the service's repeat mode or the default
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * This works like getRepeatMode, but with the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	PlayOrder getShuffleMode()
	{
		PlayOrder mode = null;

		// Read the saved play order
		SharedPreferences shp = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if(shp != null)
		{
			String modeStr = shp.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			mode = PlayOrder.valueOf(modeStr);
		}

		// If the shuffle mode wasn't in the preferences, then use the playlist's,
		// the service's shuffle mode or the default
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.getPlayOrder();
			}
			else if(audioService != null)
			{
				mode = audioService.getPlayOrder();
			}
			else
			{
				mode = PlayOrder.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * If the menu item exists, the spinner shows now; otherwise the request is remembered for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	final void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		refreshPending = false;
	}

	/**
	 * The intent carries only the file name, so the playlist itself travels through the static
	 * setCurrentPlaylist, which must be set before the service starts.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.prilezo.english.Audio58451.PlaylistManager.action.SAVE", null, this, Audio58451_PlaylistManager.class);

		intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58451_playlist.json");

		Audio58451_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startBlinking()
	{
		if(progressUpdater != null)
		{
			progressUpdater.start();
		}
	}

	private boolean isCellularDevice()
	{
		TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// Return true if the TelephonyManager could not be obtained
		// and false if the TelephonyManager was obtained and the device has no cellular telephony capabilities
		return ((tmgr == null) || (tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * A prepared service supplies its now-playing text, unless that text is empty or no_track, and
	 * a link adds its location. Otherwise the local current track goes through getNowPlayingText.
	 * An empty result becomes listening_to with the app title.
	 */
	private Intent createShareIntent()
	{
		// Title depends on whether an item is playing or not
		String shareMessage = "";
		if((audioService != null) && (audioService.isPrepared()))
		{
			String nowPlaying = audioService.getNowPlayingText();
			if((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
			{
				shareMessage += getString(R.string.listening_to, nowPlaying);
			}

			AudioItem item = audioService.getCurrentItem();
			if(item != null)
			{
				if(item.isLink())
				{
					// Add the location to the share string, if it should be shown
					if(shareMessage.length() > 0)
					{
						shareMessage += " ";
					}

					shareMessage += item.getUri();
				}
			}
		}
		else if((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			AudioItem item = playlist.getCurrentItem();
			shareMessage = getNowPlayingText(item);
		}

		// If we have an empty string, set the share string to indicate that
		// the user is listening to (stream name)
		if(shareMessage.length() == 0)
		{
			shareMessage = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
		}

		// launches the Share UI
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		return shareIntent;
	}

	void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * False without a bound cache service or with a null or empty location; otherwise the cache
	 * file at the service's path must exist.
	 */
	boolean isTrackCached(String uri)
	{
		// A track is cached when its cache file exists
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * On connect, the order matters: store the service, mark it bound, refresh the seek bar, blink
	 * when paused, reconcile the playlists, run the first-load auto-start, then update the
	 * indicators. A disconnect only clears serviceBound.
	 */
	static final class PlayerServiceConnection implements ServiceConnection
	{
		final Audio58451 audio;

		PlayerServiceConnection(final Audio58451 pAudio)
		{
			this.audio = pAudio;
		}

		@Override
		public final void onServiceConnected(final ComponentName pClass, final IBinder pService)
		{
			// The binder is expected to be a ServiceBinder; any other binder type throws
			// ClassCastException here.
			this.audio.audioService = (AudioService)((ServiceBinder)pService).getService();
			this.audio.serviceBound = true;

			this.audio.updateSeekBar();
			final PlayerState state = this.audio.audioService.getState();
			// This restarts the blinking that onStop stopped, for a player that is still paused.
			if(state == PlayerState.Paused)
				this.audio.startBlinking();

			if((this.audio.playlist != null) && (this.audio.audioService != null))
			{
				final Playlist servicePl = this.audio.audioService.getPlaylist();
				// A missing or empty service playlist is replaced by this screen's list and reloaded.
				// When the service holds the same list, this screen takes the service's list instead
				// and points the adapter at it.
				if((servicePl == null) || (servicePl.size() == 0))
				{
					this.audio.audioService.setPlaylist(this.audio.playlist);
					this.audio.audioService.refresh();
					this.audio.audioService.setAutoResume(Audio58451.debugEnabled);
				}
				else if(this.audio.playlist.isSamePlaylist(servicePl))
				{
					this.audio.playlist = servicePl;
					this.audio.audioService.refresh();
					this.audio.audioService.setAutoResume(Audio58451.debugEnabled);
					final PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePl);
				}

				// Track 0 may start only on the first load, after the playlists have been reconciled,
				// under the same stopped or paused check as updateList; the flag is cleared so it runs
				// only once.
				if(this.audio.firstLoad)
				{
					final boolean playlistPlaying = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
					if(this.audio.audioService.isStopped() || (this.audio.audioService.isPaused() && !playlistPlaying))
						this.audio.playTrack(0);
					this.audio.firstLoad = false;
				}
			}

			this.audio.updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName pClass)
		{
			this.audio.serviceBound = false;
		}
	}

	/**
	 * Stores the cache service and marks the screen active on connect; on disconnect it clears
	 * active and listLoader.
	 */
	static final class PlaylistServiceConnection implements ServiceConnection
	{
		final Audio58451 audio;

		PlaylistServiceConnection(final Audio58451 pAudio)
		{
			this.audio = pAudio;
		}

		@Override
		public final void onServiceConnected(final ComponentName pClass, final IBinder pService)
		{
			this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)pService).getService();
			this.audio.active = true;

			// The cache service is given this screen's cache file name.
			this.audio.audioCacheService.requestPlay("Audio58451_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName pClass)
		{
			this.audio.active = false;

			this.audio.listLoader = null;
		}
	}

	/**
	 * Each run sets currentTimeView visible or invisible from the flag, then flips the flag, so
	 * repeated runs alternate. While the view is null nothing happens and the flag stays put.
	 */
	static final class ProgressTimerListener implements Runnable
	{
		final Audio58451 audio;

		ProgressTimerListener(final Audio58451 pAudio)
		{
			this.audio = pAudio;
		}

		@Override
		public final void run()
		{
			if(this.audio.currentTimeView != null)
			{
				if(this.audio.loading)
					this.audio.currentTimeView.setVisibility(View.VISIBLE);
				else
					this.audio.currentTimeView.setVisibility(View.INVISIBLE);
				this.audio.loading = (!this.audio.loading);
			}
		}
	}

	/**
	 * Reads the service position and reposts itself after 1000 ms, but only while the service
	 * plays, so it stops once playback ends. A position of -1 is passed to setProgress and shown
	 * as 0:00.
	 */
	static final class SeekBarUpdater implements Runnable
	{
		final Audio58451 audio;

		SeekBarUpdater(final Audio58451 pAudio)
		{
			this.audio = pAudio;
		}

		@Override
		public final void run()
		{
			if((this.audio.audioService != null) && (this.audio.seekBar != null))
			{
				final int pos = this.audio.audioService.getPosition();
				if(pos != -1)
				{
					this.audio.seekBar.setProgress(pos);
					this.audio.setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					this.audio.seekBar.setProgress(pos);
					this.audio.setCurrentTime("0:00");
				}

				if(this.audio.audioService.isPlaying())
					this.audio.seekBar.postDelayed(this.audio.seekUpdater, 1000L);
			}
		}
	}

	/**
	 * Builds the track info for a stream: the title, optionally followed by the song title, and a
	 * multi-line status block in trackInfoShoutcast.
	 */
	static final class TrackInfoDownloadListener implements StreamInfoListener
	{
		final Audio58451 audio;
		final AudioItem item;

		TrackInfoDownloadListener(final Audio58451 pAudio, final AudioItem pItem)
		{
			this.audio = pAudio;
			this.item = pItem;
		}

		/**
		 * Closes the loading dialog, clears the pending item so recreation does not start the
		 * fetch again, fills the info fields and opens the info dialog.
		 */
		@Override
		public final void onStreamInfo(final StreamInfo pInfo)
		{
			this.audio.removeDialog(3);
			this.audio.trackInfoItem = null;
			// StreamInfo.empty() is compared by identity, so only that shared instance counts as
			// no result.
			if((pInfo != null) && (pInfo != StreamInfo.empty()))
			{
				final String nl = System.getProperty("line.separator");
				// An empty song title keeps the plain title. Otherwise a blank line separates them, e.g.
				// "Title" + nl + nl + "Song".
				if(pInfo.getSongTitle().length() > 0)
				{
					this.audio.trackInfoTitle = this.item.getTitle() + nl + nl
							+ pInfo.getSongTitle();
				}
				else
				{
					this.audio.trackInfoTitle = this.item.getTitle();
				}
				// A non-zero status shows online, and zero shows offline. The status line is
				// followed by current and unique listeners, peak listeners, maximum listeners and
				// bitrate, each on its own line.
				this.audio.trackInfoShoutcast = this.audio
						.getString(
								(pInfo.getStatus() != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
						+ this.audio.getString(R.string.metadata_current_listeners, pInfo.getCurrentListeners(), pInfo.getUniqueListeners()) + nl
						+ this.audio.getString(R.string.metadata_peak_listeners, pInfo.getPeakListeners()) + nl
						+ this.audio.getString(R.string.metadata_max_listeners, pInfo.getMaxListeners()) + nl
						+ this.audio.getString(R.string.metadata_bitrate, pInfo.getBitrate());
			}
			else
			{
				this.audio.trackInfoTitle = this.item.getTitle();
				this.audio.trackInfoShoutcast = "";
			}
			// The artist, album and year fields are emptied so onPrepareDialog hides those
			// sections for streams.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoDescription = this.item.getDescription();
			this.audio.trackInfoScrollY = 0;
			this.audio.showingTrackInfo = true;
			// The finished task is cleared so onDestroy has nothing left to cancel.
			this.audio.fetchTask = null;
			this.audio.showDialog(2);
			Analytics.logEvent("Audio", "Show Track Info", "7.html");
		}
	}
}
