/*
 * A list activity that shows a fixed or expandable playlist, drives a bound audio service and
 * offers per-track context actions: ringtone, share, track info and cache downloads. onCreate
 * builds a fixed playlist or asks Audio58458_PlaylistManager to load one. onStart binds the
 * service and registers three broadcast receivers, and onStop undoes both and saves an expandable
 * playlist. Shuffle and repeat modes are kept in the "com.prilezo.english.AudioActivity"
 * preferences and pushed to both the activity's and the service's playlist. Track info is fetched
 * when the progress dialog is prepared, and a callback fills the trackInfo fields the info dialog
 * displays.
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
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class Audio58458 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Managed dialog ids. Preparing DIALOG_TRACK_INFO_PROGRESS starts a lookup, and
	 * DIALOG_TRACK_INFO displays the fields that lookup filled in.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Context menu groups.
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	/**
	 * onCreateContextMenu adds items only in the ringtone, notification, alarm, share and track
	 * info groups, while onContextItemSelected also handles the download, play, pause, stop,
	 * restart and delete groups.
	 */
	private static final int TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int ADD_TO_DOWNLOADS_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PLAY_TRACK_GROUP = 14;
	private static final int PLAY_SELECTED_GROUP = 15;
	private static final int PAUSE_TRACK_GROUP = 16;
	private static final int STOP_TRACK_GROUP = 17;
	private static final int RESTART_TRACK_GROUP = 18;
	private static final int DELETE_TRACK_GROUP = 19;

	/**
	 * Static, so it is shared by every instance, and read in this file only through isAutoResume.
	 */
	private static boolean firstRun = true;
    /**
     * Stays -1 until onCreate asks MenuHelper for the theme id. It is then used for the action bar
     * theme and the app title in share text.
     */
    int actionBarStyle = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; 
    private static ActionBarHomeUpHelper actionBarHelper = new ActionBarHomeUpHelper();
    /**
     * The activity's own playlist. It may be null until a manager broadcast delivers it, and it is
     * compared with the service's playlist through isSamePlaylist.
     */
    Playlist playlist;
    CacheController pollTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Saved under "TrackInfoShoutcast" and shown in the shoutcast row of the info dialog.
     */
    String trackInfoStream;
    /**
     * Saved under "TrackInfoDescription" and shown in the description row of the info dialog.
     */
    String trackInfoSource;
    /**
     * Updated from the dialog's scroll view only in onSaveInstanceState while the info dialog is
     * showing, and reset to 0 by buildTrackInfo.
     */
    int trackInfoScrollY;
    private CacheStatusTask cacheStatusTask;
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * Gates whether onPrepareDialog fills the info dialog. It is saved across recreation and also
     * shortens the playlist max age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up. It is saved as "GettingTrackInfo", so a recreated
     * activity knows a lookup was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, and
     * compared with the no_track string by the receivers.
     */
    java.lang.String statusText;
    SeekBar seekBar;
    boolean cacheServiceBound;
    private Toast statusToast = null;
    /**
     * Cleared in onStop. It is not set to true anywhere in this file.
     */
    boolean audioServiceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind a second time while a bind is
     * pending. onStop clears it together with audioServiceBound.
     */
    private boolean bindingInProgress = false;
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * The current-time label. Each place that stops progressTicker also forces it back to VISIBLE.
     */
    TextView blinkView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Null until the options menu is built, and also null when the refresh item was removed
     * because needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean autoPlay;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Added to list positions to get playlist indexes. Nothing in this file assigns it, so it
     * keeps its default 0.
     */
    private int listOffset;
    boolean blinkVisible = false;
    private Audio58458$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio58458$AudioServiceReceiver audioServiceReceiver;
	private Audio58458$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * The list's scroll state, captured in onSaveInstanceState, read in onRestoreInstanceState and
	 * applied once in onResume.
	 */
	private Parcelable listState;
	private final Handler handler = new Handler();
    /**
     * The ticker's start() is called on pause and stop() on the other player states; see
     * Audio58458$AudioServiceReceiver.
     */
    ProgressTimer progressTicker = new ProgressTimer(new BlinkRunnable2(this));
    private int rotation = -1;
    /**
     * Used for every bindService and unbindService call in this file, so unbinding in onStop
     * covers binds made by both onStart and playTrack.
     */
    private ServiceConnection audioConnection = new PlaybackServiceConnection(this);
    private ServiceConnection secondaryConnection = new CacheServiceConnection3(this);
    private ImageView backgroundImage;
    /**
     * Posted on the seek bar one second later by onConnected while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);
    TrackInfoTask trackInfoTask;

    /**
     * Builds the "listening to" text for an item. When the title is empty, only the uri is used,
     * and with both empty the text is just the bare format. Otherwise the non-empty artist, album
     * and genre follow in brackets, joined by commas: title "T", artist "A", empty album and genre
     * "G" give "T (A, G)". For a link item the uri is appended after a space. A null item yields
     * the format with an empty argument.
     */
    private String describeItem(AudioItem audioItem)
    {
    	String itemText = "";
    	if (audioItem != null)
    	{
    		itemText = audioItem.getTitle();
    		if (itemText == null || itemText.length() <= 0)
    		{
    			itemText = audioItem.getUri();
    			if (itemText != null && itemText.length() > 0)
    			{
    				itemText = audioItem.getUri();
    			}
    			else
    			{
    				itemText = "";
    			}
    		} else {
    		    String artist = audioItem.getArtist();
    		    String album = audioItem.getAlbum();
    		    // The year stands in as the third bracketed part after artist and album.
    		    String genre = audioItem.getYear();
    		    boolean artistValid = artist != null && artist.length() > 0;
    		    boolean albumValid = album != null && album.length() > 0;
    		    boolean genreValid = genre != null && genre.length() > 0;
    		    if (artistValid || albumValid || genreValid)
    		    {
    		        itemText += " (";
    		        if (artistValid)
    		        {
    		            itemText += artist;
    		            if (albumValid)
    		            {
    		                itemText += ", " + album;
    		            }
    		            if (genreValid)
    		            {
    		                itemText += ", " + genre;
    		            }
    		        } else if (albumValid) {
    		            itemText += album;
    		            if (genreValid)
    		            {
    		                itemText += ", " + genre;
    		            }
    		        } else if (genreValid) {
                        itemText += genre;
    		        }
    		        itemText += ")";
    		    }
    		    if (audioItem.isLink())
    		    {
    		        if (itemText.length() > 0)
    		        {
    		            itemText += " ";
    		        }
    		        itemText += audioItem.getUri();
    		    }
    		}
    	}
		String description = getString(R.string.listening_to, itemText);
		return description;
    }
    
    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, alarm and notification types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String type = "";
        switch(ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            type = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_ALARM:
            type = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            type = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, item found, item not
     * a live stream, and telephony present for TYPE_RINGTONE. The first failed check shows a
     * long toast and nothing is started. The work runs in SetRingtoneService, which answers
     * through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int itemIndex, int ringtoneType)
    {
		// Start the service that sets the ringtone.
		String stage = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(stage))
	    {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    }
	    else
	    {
	        if (playlist == null)
	        {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	        else
	        {
        		AudioItem audioItem = null;
        		boolean haveItem = false;
        		// An out-of-range index leaves haveItem false and ends in the could-not-get-item
        		// toast, like a null item does.
        		if (playlist.isValidIndex(itemIndex))
        		{
        			audioItem = playlist.getItem(itemIndex);
        			haveItem = audioItem != null;
        		}
        		if (haveItem)
        		{
        			if (audioItem.getTrackType().isLiveStream())
        			{
        				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        			}
        			else
        			{
        			    // The ringtone type alone needs telephony. Notification and alarm sounds
        			    // pass this check on any device.
        			    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        			    {
        			        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        			    }
        			    else
        			    {
            		        Intent intent = new Intent(this, SetRingtoneService.class);
            		        // The item, the playlist folder and the type are all the service
            		        // receives. The answer comes back through the ringtone receiver
            		        // registered in onStart.
            		        intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", audioItem);
            		        intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            		        intent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            		        startService(intent);
        			    }
        			}
        		}
        		else
        		{
    		        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
	        }
	    }
    }
    
	/**
	 * Creates the PlaylistAdapter on the first call and only swaps its playlist afterwards. It
	 * then restores the scroll that savePlaybackState stored under listIndex and listTop. The
	 * listView argument only guards the call: the selection is applied to getListView().
	 */
	void refreshList(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio58458);
				setListAdapter(playlistAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				ListView view = getListView();
				view.setSelectionFromTop(listIndex, listTop);
			}
			// autoPlay is set only on a fresh create. It is cleared only once both the
			// playlist and the service exist, so an earlier call leaves it pending for the next
			// one.
			if (autoPlay)
			{
				if (playlist != null && audioService != null)
				{
					boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// A stopped service starts track 0. A service paused on another playlist is
					// also taken over, but one paused on this playlist is left paused.
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
					{
						playTrack(0);
					}
					autoPlay = false;
				}
			}
		}
	}
	
	/**
	 * Any mode other than SHUFFLE, including new enum values, shows the off icon.
	 */
	void updateShuffleIndicator(PlayOrder newMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			switch(newMode)
			{
			case SEQUENTIAL:
		        Drawable offDrawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
		   	    view.setImageDrawable(offDrawable);
				break;
			case SHUFFLE:
		        Drawable onDrawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
		   	    view.setImageDrawable(onDrawable);
				break;
			default:
                Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
                view.setImageDrawable(defaultDrawable);
			}
		}
	}
	
	/**
	 * Applies the order to the activity's playlist and to the service's playlist, reshuffling
	 * where needed. It then redraws the indicator and stores the name under PLAYLIST_MODE, which
	 * getPlaylistMode reads back. The menu passes a null message, so only the indicator box shows
	 * a toast.
	 */
	private void setShuffleMode(PlayOrder newMode, java.lang.String message)
	{
		if (playlist != null)
		{
			playlist.setPlayOrder(newMode);
			if (newMode == PlayOrder.SHUFFLE)
			{
				// The shuffle follows setPlayOrder, so the playlist already carries SHUFFLE when
				// it reorders.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlayOrder(newMode);
			if (newMode == PlayOrder.SHUFFLE)
			{
				// When servicePlaylist.hasSameOrder(playlist) holds, shuffle() is not run a second
				// time after the call above. With no activity playlist it always runs.
				boolean serviceIsSame = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!serviceIsSame)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch(repeatMode)
			{
			case OFF:
		        Drawable offDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
		   	    view.setImageDrawable(offDrawable);
				break;
			case ONE_TRACK:
		        Drawable onDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
		   	    view.setImageDrawable(onDrawable);
				break;
			case ALL_TRACKS:
		        Drawable allDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
		   	    view.setImageDrawable(allDrawable);
				break;
			default:
                Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
                view.setImageDrawable(defaultDrawable);
			}
		}
	}

	/**
	 * Unlike shuffle, the repeat mode goes to the service itself rather than to its playlist, and
	 * the activity playlist gets it separately. The mode is stored under REPEAT_MODE for
	 * getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, java.lang.String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
	    SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
	    if (prefs != null)
	    {
	    	Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putString("REPEAT_MODE", repeatMode.name());
	    		editor.commit();
	    	}
	    }
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * A single Toast is reused, so each message replaces the text of the same toast. Empty or null
	 * messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button is shown only when playing is reported and the service holds this
		// playlist; otherwise play is shown. With both buttons found, exactly one is visible.
		boolean isPlayingPlaylist = isPlaying && isPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlayingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlayingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the given track has already been downloaded to the audio cache.
	boolean isCached(String uri)
	{
		// Needs the bound cache service to build the file path, so it is false while that service
		// is null or the uri is empty.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	static boolean isCached(Audio58458 audio, String uri)
	{
		return audio.isCached(uri);
	}

	// The resume flag handed to the service when the connection adopts or sets its playlist.
	static boolean isAutoResume()
	{
		return firstRun;
	}

	// Left by a stripped log call: does nothing.
	static void logMethod()
	{
	}

	/**
	 * Formats a millisecond count the same way as the time labels.
	 */
	static String getDuration(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Does what the Paused branch of the service receiver does with the ticker.
	 */
	void onPlaybackPaused()
	{
		if (progressTicker != null)
		{
			progressTicker.start();
		}
	}

	/**
	 * Plays the first row without checking the autoPlay flag.
	 */
	void startAutoPlay()
	{
		playTrack(0);
	}

	void clearAutoPlay()
	{
		autoPlay = false;
	}

	// Not Activity's setVolumeControlStream(int): updates the shuffle and repeat indicators.
	void setVolumeControlStream()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Clears pollTask and nothing else.
	 */
	void clearCacheService()
	{
		pollTask = null;
	}

	/**
	 * Clears pendingTrackInfoItem and nothing else.
	 */
	void gatherTrackInfo()
	{
		pendingTrackInfoItem = null;
	}

	/**
	 * Clears trackInfoTask and nothing else.
	 */
	void trackListener()
	{
		trackInfoTask = null;
	}

	/**
	 * Resets trackInfoScrollY to 0 and nothing else.
	 */
	void buildTrackInfo()
	{
		trackInfoScrollY = 0;
	}
	
    /**
     * Selects the row in the activity's playlist and hands that playlist to the service with
     * auto-resume off. It then sends the service's play action with TRACK_INDEX set to the
     * position. The position is read through the list adapter, so refreshList must already have
     * set one.
     */
    void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioItem track = (AudioItem)getListAdapter().getItem(position);
        if (track != null)
        {
        	// With no service nothing plays, although the playlist's current index has already
        	// moved.
        	if (audioService != null)
        	{
        		audioService.setPlaylist(playlist);
        		audioService.refresh();
        		audioService.setAutoResume(false);
		        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", position);
		        startService(intent);
		        // Dropping the cached title view makes the next onConnected fetch the title from
		        // the service again.
		        trackTitleView = null;
		        // An unbound activity binds with the same play intent. A bound one refreshes the
		        // seek bar and labels straight away through onConnected.
		        if (!this.audioServiceBound)
		        {
		        	bindingInProgress = true;
		            int bindFlags = Context.BIND_AUTO_CREATE;
			        bindService(intent, audioConnection, bindFlags);
		        } else {
		        	onConnected();
		        }
        	}
        }
    }

	// Hands the playlist to the audio service, keeping the service's current track selected.
	void updateServicePlaylist(Playlist newServicePlaylist)
	{
		if (audioService != null && newServicePlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.prepare() is called before the instance and playlist comparisons.
				Playlist.prepare();
				// The index search below runs only when isSameInstance(playlist) is false. Otherwise
				// the new playlist is handed over without reselecting a track.
				if (!servicePlaylist.isSameInstance((Object)playlist))
				{
					// If the service is playing a different playlist, it keeps it: nothing is
					// handed over and no refresh follows.
					if (!servicePlaylist.isSamePlaylist(newServicePlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// -1 means there is no current index. The service's current item is then
					// searched in the new playlist, first as an item and then by its uri. No
					// item gives -1.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = newServicePlaylist.indexOf(audioItem);
							if (index == -1)
							{
								index = newServicePlaylist.indexOfUri(audioItem.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					// The index is applied only when newServicePlaylist.isValidIndex(index) accepts it, so -1
					// leaves the selection unchanged.
					if (newServicePlaylist.isValidIndex(index))
					{
						newServicePlaylist.setCurrentIndex(index);
					}
				}
				// The service's current player state is copied onto the new playlist before the
				// handover.
				newServicePlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newServicePlaylist);
			audioService.refresh();
		}
	}
    
	/**
	 * The view is looked up lazily and kept. If the layout lacks it, the text is dropped.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * blinkView doubles as the current-time label. The lookup is repeated while it is null.
	 */
	void setCurrentTimeText(String text)
	{
		if (blinkView == null)
		{
			blinkView = (TextView)findViewById(R.id.time_current);
		}
		if (blinkView != null)
		{
			blinkView.setText(text);
		}
	}

	/**
	 * statusText is always updated, so the title survives recreation even when the view is
	 * missing. trackTitleView is reset to null by onStop and playTrack, which forces a fresh
	 * lookup.
	 */
	final void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * The built playlist travels to Audio58458_PlaylistManager through its static setPlaylist(...),
	 * not through the intent; only resource ids and the file name go as extras. The
	 * PLAYLIST_EXPANDED broadcast later hides the refresh spinner shown here.
	 */
	final void expandPlaylist()
	{
	    Intent intent = new Intent("com.prilezo.english.Audio58458.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio58458_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        // Unlike the fixed build in onCreate, no tracks are set on the expander. The track
        // resource arrays go to the manager as extras instead.
        Playlist tempPlaylist = expander
        		.setName("Audio58458/playlist_451449_492409_58458")
        		.setExpandMode(ExpandMode.AUTOMATIC)
        		.setPlayOrder(getPlaylistMode())
        		.setRepeatMode(getRepeatMode())
        		.setOwner(getClass().getName())
        		.build();
        if (tempPlaylist != null)
        {
            Audio58458_PlaylistManager.setPlaylist(tempPlaylist);
        	intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58458_track_files);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58458_track_titles);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58458_track_descriptions);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58458_track_types);
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58458_playlist.json");
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            showRefreshProgress();
        } else {
            // When the build fails, the user gets a toast and the list is redrawn with whatever
            // playlist the activity already had.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            ListView listView = getListView();
            refreshList(listView);
        }
	}
	
	/**
	 * The stored preference wins. A missing key reads as OFF, so the fallback to the playlist or
	 * the service runs only when getSharedPreferences returns null. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
	    SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
	    if (prefs != null)
	    {
	    	repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	    }
    	if (repeatMode == null)
    	{
	    	if (playlist != null)
	    	{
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
	 * Works like getRepeatMode with PLAYLIST_MODE and a SEQUENTIAL default. The playlist and
	 * service fallbacks are reached only with null preferences.
	 */
	final PlayOrder getPlaylistMode()
	{
		PlayOrder playlistMode = null;
	    SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
	    if (prefs != null)
	    {
	    	playlistMode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	    }
    	if (playlistMode == null)
    	{
	    	if (playlist != null)
	    	{
	    		playlistMode = playlist.getPlayOrder();
	    	} else if (audioService != null) {
	    		playlistMode = audioService.getPlayOrder();
	    	} else {
	    		playlistMode = PlayOrder.SEQUENTIAL;
	    	}
    	}
    	return playlistMode;
	}
	
    /**
     * Stores the first visible row and its pixel offset, which refreshList restores with
     * setSelectionFromTop. For example, row 12 scrolled up by 30 pixels stores listIndex 12 and
     * listTop -30. Player state and current track are added only when a playlist exists.
     */
    private void savePlaybackState()
    {
	    int index = getListView().getFirstVisiblePosition();
	    View view = getListView().getChildAt(0);
	    int top = (view == null ? 0 : view.getTop()); 
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null)
	    {
	    	Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
			    editor.putInt("listIndex", index);
			    editor.putInt("listTop", top);
			    if (playlist != null)
			    {
			    	editor.putString("playerState", playlist.getPlayerState().name());
			    	editor.putInt("currentTrack", playlist.getCurrentIndex());
			    }
			    editor.commit();
	    	}
	    }
    }
    
	final boolean isPlaylistPlaying()
	{
	    // The gate used throughout: true only with a service and a playlist that isSamePlaylist
	    // matches.
	    boolean playlistIsPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	    return playlistIsPlaying;
	}
	
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE
        // returns false.
        boolean hasTelephony = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }
    
    /**
     * Share text comes from the first source that gives one. The first is the service's current
     * title (the no_track placeholder is skipped) plus the uri of a link item. Next is the activity's
     * current item. Last is the MenuHelper.getAppTitle text.
     */
    private Intent createShareIntent()
    {
    	String status = "";
    	// The service's text is used only once it reports prepared. Otherwise the activity's
    	// current item is described, unless the current index is -1.
    	if (audioService != null && audioService.isPrepared())
    	{
            String currentTrackTitle = audioService.getNowPlayingText();
	    	if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track)))
	    	{
	    		status = getString(R.string.listening_to, currentTrackTitle);
	    	}
	        AudioItem item = audioService.getCurrentItem();
	        if (item != null && item.isLink())
	        {
	            if (status.length() > 0)
	            {
	                status += " ";
	            }
	            status += item.getUri();
	        }
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    	    String itemDescription = describeItem(playlist.getCurrentItem());
    	    status = itemDescription;
    	}
    	if (status.length() == 0)
    	{
    		status = getString(R.string.listening_to, MenuHelper.getAppTitle(this, actionBarStyle));
    	}
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, status);
		return intent;
    }

    /**
     * Before the options menu exists, the request is only remembered. onCreateOptionsMenu calls
     * this again once refreshMenuItem is found.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }
    }
    
    /**
     * Also drops a remembered request, so a spinner asked for before the menu existed is never
     * shown.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

	/**
	 * Syncs the seek bar, time labels, title and buttons with the service. It is called from
	 * onStart, playTrack and the broadcast receivers. The bar is disabled when there is no service
	 * or the service holds another playlist.
	 */
	final void onConnected()
    {
		// Looked up on every call, because onStop sets seekBar to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null)
	    {
	        if (audioService != null && isPlaylistPlaying())
	        {
	            seekBar.setEnabled(true);
	            if (audioService.isPrepared())
	            {
	                seekBar.setMax(audioService.getDuration());
	                // The title is fetched from the service only when the cached title view is
	                // gone, which happens after onStop or playTrack.
	                if (trackTitleView == null)
	                {
	                    setTrackTitle(audioService.getNowPlayingText());
	                }
	                int position = audioService.getPosition();
	                // A position or duration of -1 shows 0:00 instead of a formatted time.
	                if (position != -1)
	                {
	                    seekBar.setProgress(position);
	                    setCurrentTimeText(TimeFormatter.format(position));
	                } else {
	                    seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
	                }
	                int duration = audioService.getDuration();
	                if (duration != -1)
	                {
	                    setTotalTimeText(TimeFormatter.format(duration));
	                }
	                else
	                {
	                    setTotalTimeText("0:00");
	                }
	                // While audioService.isPlaying() holds, progressUpdater is queued to run again one
	                // second later.
	                if (audioService.isPlaying())
	                {
	                    // progressUpdater is posted on the seek bar, so it runs on the UI thread.
	                    seekBar.postDelayed(progressUpdater, 1000);
	                }
	            }
	            else
	            {
	                seekBar.setProgress(0);
	            }
	            // A new listener is attached on each call, replacing the previous one.
	            seekBar.setOnSeekBarChangeListener(new AudioSeekBarListenerB(this));
	            updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else
	        {
	            seekBar.setEnabled(false);
	        }
	    }
    }
	
	/**
	 * The playlist goes to the manager through its static setPlaylist(...); the intent carries only
	 * the file name.
	 */
	final void savePlaylist()
	{
	    // Save the playlist.
	    Intent saveIntent = new Intent("com.prilezo.english.Audio58458.PlaylistManager.action.SAVE", null, this, Audio58458_PlaylistManager.class);
	    saveIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58458_playlist.json");
	    // The playlist is handed to the manager before its service is started with SAVE.
	    Audio58458_PlaylistManager.setPlaylist(playlist);
	    startService(saveIntent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play hands the playlist to the service and plays its current index. Pause and stop go
	 * straight to the service. Previous and next go to the service only while it plays this
	 * playlist, and otherwise move the local selection. The indicator boxes toggle shuffle and
	 * cycle repeat OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v)
    {
        int id;
        if (v != null)
        {
            id = v.getId();
            if (id == R.id.play)
            {
                // Without a service the button does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, track index 0 is sent.
                    intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
                    startService(intent);
		    		Analytics.trackEvent("Audio", "Play", "Audio58458");
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Only the highlighted row moves. Nothing plays until the play button is
                    // pressed.
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
            	// Any stored mode other than SEQUENTIAL switches back to sequential.
            	if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
            	{
            		setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
            		setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            } else if (id == R.id.indicator_repeat_box) {
            	RepeatMode repeatMode = getRepeatMode();
            	switch(repeatMode)
            	{
            	case OFF:
            		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            		break;
            	case ONE_TRACK:
            		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            		break;
            	case ALL_TRACKS:
            		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            		break;
            	}
            }
        }
    }

	/**
	 * Each menu item's id holds the list row and its group picks the action. An id of -1 and
	 * unknown groups go to super, while every known group returns true even when its action did
	 * nothing.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
	    int position = item.getItemId();
	    if (position != -1)
	    {
	    	// Turns the list row into a playlist index. For example, row 4 with listOffset 0 acts
	    	// on playlist item 4.
	    	position += listOffset;
	        Intent intent = null;
	        switch(item.getGroupId())
	        {
	        case RINGTONE_GROUP:
	            if (ringtoneEnabled)
	            {
	            	setRingtone(position, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        case NOTIFICATION_GROUP:
	            if (notificationEnabled)
	            {
	            	setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        case ALARM_GROUP:
	            if (alarmEnabled)
	            {
	            	setRingtone(position, RingtoneManager.TYPE_ALARM);
	            }
	        	break;
	        case SHARE_GROUP:
	            if (shareEnabled)
	            {
	                if (playlist != null)
	                {
	                    AudioItem audioItem = playlist.getItem(position);
	                    if (audioItem != null)
	                    {
	                        String message = describeItem(audioItem);
	                        // If the description is empty, the share text falls back to the app
	                        // title.
	                        if (message.length() == 0)
	                        {
	                            message = getString(R.string.listening_to, MenuHelper.getAppTitle(this, actionBarStyle));
	                        }
	                        intent = new Intent(Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	                        intent.putExtra(Intent.EXTRA_TEXT, message);
	                    } else {
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                } else {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	            }
	            if (intent != null)
	            {
	                startActivity(intent);
	            }
	            break;
	        case TRACK_INFO_GROUP:
	            if (playlist != null)
	            {
	                AudioItem audioItem = playlist.getItem(position);
	                if (audioItem != null)
	                {
	                	audioItem.getTrackType().isLiveStream();
	                	// Must be set before showDialog, because preparing the progress dialog
	                	// reads this item to start the lookup.
	                	pendingTrackInfoItem = audioItem;
	                	showDialog(DIALOG_TRACK_INFO_PROGRESS);
	                }
	            }
	        	break;
	        case DOWNLOAD_AND_PLAY_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are queued. A bound cache
                    // service is called directly; otherwise a DOWNLOAD intent carries the uri and
                    // AUTOPLAY true.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                    {
                		if (audioCacheService != null)
                        {
                    		audioCacheService.download(audioItem.getUri(), false, true);
                        }
                        else
                        {
                        	Intent downloadIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
                            downloadIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        Analytics.trackEvent("Audio", "Play", "Audio58458");
                    }
                }
                break;
	        case ADD_TO_DOWNLOADS_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same checks as download-and-play, but AUTOPLAY is false and no analytics
                    // event is sent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                    {
                		if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.getUri(), false, false);
                        }
                        else
                        {
                        	Intent downloadIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
                            downloadIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
	        case CANCEL_DOWNLOAD_GROUP:
	            // Cancelling needs the bound cache service. There is no intent fallback here.
	            if (playlist != null && audioCacheService != null)
	            {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                		audioCacheService.cancelDownload(audioItem.getUri());
                    }
	            }
	            break;
	        case PLAY_TRACK_GROUP:
                playTrack(position);
	    		Analytics.trackEvent("Audio", "Play", "Audio58458");
                break;
	        case PLAY_SELECTED_GROUP:
                playTrack(position);
	    		Analytics.trackEvent("Audio", "Play", "Audio58458");
                break;
	        case PAUSE_TRACK_GROUP:
            	// Acts only when the service plays this playlist and isCurrentIndex(position) holds
            	// for the row.
            	if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
            	{
                    audioService.refresh();
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
            	}
                break;
	        case STOP_TRACK_GROUP:
            	if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
            	{
                    audioService.refresh();
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
            	}
	        	break;
	        case RESTART_TRACK_GROUP:
            	if (audioService != null && playlist != null)
            	{
            		boolean restart = false;
            		// For the playing track, the service seeks to 0 and any stored cache progress
            		// is reset too. For another row, only the stored progress is reset, and only
            		// with the cache service bound. The rows are redrawn when either path ran.
            		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                	{
                        audioService.refresh();
                        audioService.setAutoResume(false);
		    			audioService.seekTo(0);
		    			if (audioCacheService != null)
            			{
            				audioCacheService.setProgress(playlist.getUriAt(position), 0);
            			}
                    	restart = true;
                	} else if (audioCacheService != null) {
                		audioCacheService.setProgress(playlist.getUriAt(position), 0);
                		restart = true;
                	}
            		if (restart)
            		{
            			BaseAdapter adapter = (BaseAdapter)getListAdapter();
            	        if (adapter != null)
            	        {
            	            adapter.notifyDataSetChanged();
            	        }
            		}
            	}
	        	break;
	        case DELETE_TRACK_GROUP:
                if (playlist != null)
                {
        			AudioItem audioItem = playlist.getItem(position);
        			if (audioItem != null)
        			{
			            // Deletes the cached copy directly through the bound service, or through a
			            // DELETE intent when the service is not bound.
			            if (audioCacheService != null)
			            {
			            	audioCacheService.deleteCachedFile(audioItem.getUri());
			            }
			            else
			            {
	            			Intent actionIntent = new Intent("com.prilezo.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    					actionIntent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
	    	                startService(actionIntent);
			            }
        			}
                }
	        	break;
	        default:
	            return super.onContextItemSelected(item);
	        }
	        handled = true;
	    }
	    else
	    {
	        handled = super.onContextItemSelected(item);
	    }
		return handled;
	}

    /**
     * Inflates the layout and controls, wires the click listeners and the action bar, and restores
     * the saved track-info state. It then either requests a background load or builds a fixed
     * playlist. Binding and receivers are left to onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.audio_list);

	    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	    if (stub != null)
	    {
	        stub.setLayoutResource(R.layout.music_controls);
	        // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
	        stub.setInflatedId(-1);
	        View inflated = stub.inflate();
	        if (inflated == null)
	        {
	            stub.setVisibility(View.GONE);
	        }
	        else
	        {
	        	TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
            	if (trackTitle != null)
            	{
            		try
            		{
            			int textColor = Color.parseColor("#bebebe");
            			trackTitle.setTextColor(textColor);
            		}
            		catch(IllegalArgumentException e)
            		{
            			// Keep the original color.
            		}
            	}
	        }
	    }
	    if (playButton == null)
	    {
	        playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null)
	    {
	        playButton.setOnClickListener(this);
	    }
	    if (pauseButton == null)
	    {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null)
	    {
	        pauseButton.setOnClickListener(this);
	    }
	    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
	    if (prevButton != null)
	    {
	    	prevButton.setOnClickListener(this);
	    }
	    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
	    if (nextButton != null)
	    {
	    	nextButton.setOnClickListener(this);
	    }
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}
		
		Analytics.init(this);
		
		// The theme id is fetched once and reused by onStart and the share text.
		if (actionBarStyle == -1)
		{
	        actionBarStyle = MenuHelper.getThemeId((Context)this);
		}
        
        // Setup the action bar.
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            boolean shouldUseHomeAsUp = actionBarHelper.shouldUseHomeAsUp(this, "list");
	        MenuHelper.setupActionBar(actionBar, false, shouldUseHomeAsUp);
            MenuHelper.applyTheme(this, actionBar, actionBarStyle);
        }
        ListView listView = getListView();
        this.registerForContextMenu(listView);
        boolean showingTrackInfoPending = false;
        
        backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
        	ImageLoader.loadBackground(backgroundImage, this.getResources(), R.drawable.audio58458_background_image);
        }
        
        if (savedInstanceState != null)
        {
        	// These keys are the ones onSaveInstanceState writes. A pending item marks a
        	// track-info lookup that was in flight.
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrackInfoItem != null)
        	{
        		showingTrackInfoPending = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoStream = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoSource = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		setTrackTitle(statusText);
        	}
            // The refresh state is restored here, so the menu can show the spinner and refresh
            // item again before any broadcast arrives.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh create auto-plays through this flag. A recreated activity starts with it
        // false.
        autoPlay = savedInstanceState == null;

    	// When Audio58458_PlaylistManager.isLoadingOrExpanding(this) is false, an expandable
    	// playlist is loaded in the background and a fixed one is built here. The result of a load
    	// arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    	if (!Audio58458_PlaylistManager.isLoadingOrExpanding(this))
    	{
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio58458_track_types, R.array.Audio58458_track_files);
            if (playlistExpandable)
            {
            	needRefreshAction = true;
            	// The max age sent is 86400000 ms, which is 24 hours. When track info is showing
            	// or pending, 0 is sent instead.
            	long playlistAge = !showingTrackInfo && !showingTrackInfoPending ? 86400000L : 0L;
    	        // Load the playlist in the background.
    	        Intent intent = new Intent("com.prilezo.english.Audio58458.PlaylistManager.action.LOAD", null, this, Audio58458_PlaylistManager.class);
    	        intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58458_playlist.json");
    	        intent.putExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAge);
    	        startService(intent);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                // A fixed playlist is built from the four resource arrays and shown at once, with
                // the stored play order and repeat mode.
                playlist = expander
                		.setName("Audio58458/playlist_451449_492409_58458")
                		.setTracks(this, R.array.Audio58458_track_files, R.array.Audio58458_track_titles, R.array.Audio58458_track_descriptions, R.array.Audio58458_track_types)
                		.setExpandMode(ExpandMode.AUTOMATIC)
                		.setPlayOrder(getPlaylistMode())
                		.setRepeatMode(getRepeatMode())
                		.setOwner(getClass().getName())
                		.build();
                refreshList(listView);
            }
    	}
    	else
    	{
        	// While the manager is busy, a fresh create recomputes expandability. A recreated
        	// activity keeps the flags it restored above.
        	if (savedInstanceState == null)
        	{
            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio58458_track_types, R.array.Audio58458_track_files);
            	needRefreshAction = playlistExpandable;
        	}
        	// Puts the refresh spinner back when Audio58458_PlaylistManager.isExpanding(this) holds.
        	if (Audio58458_PlaylistManager.isExpanding(this))
	        {
		        showRefreshProgress();
	        }
    	}

	    // Set the stream type for the hardware volume controls.
	    // Otherwise they control something else.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    ActivityTracker.init();

	    StartupHelper.init(this);
	    
	    // Remember the current screen rotation.
	    WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if (display != null)
	    {
		    rotation = display.getRotation();
	    }
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The offset is applied only to look up the item. The menu items keep the raw row, and
        // onContextItemSelected adds the offset again.
        int position = info.position + listOffset;
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.getTitle());
                    // Track info is offered only when the row has an item. The ringtone entry also
                    // needs telephony.
                    menu.add(TRACK_INFO_GROUP, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony())
                {
	                menu.add(RINGTONE_GROUP, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                	menu.add(NOTIFICATION_GROUP, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
	                menu.add(ALARM_GROUP, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(SHARE_GROUP, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
	
	/**
	 * Builds each dialog for its id. The track-info dialog's view is kept in trackInfoView, where
	 * onPrepareDialog fills it in each time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
        	LayoutInflater factory = LayoutInflater.from(this);
        	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        	DialogInterface.OnClickListener okClickListener = new AudioOkListener(this);
        	DialogInterface.OnCancelListener cancelListener = new AudioDismissListener(this);
        	dialog = new AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
            	.setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, okClickListener)
            	.setOnCancelListener(cancelListener)
            	.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new AudioTaskCancelListenerB(this));
            dialog = progressDialog;
			break;
		case DIALOG_ERROR:
			dialog = DialogHelper.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (shareMenuEnabled)
	    {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null)
		    {
		        ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
		        // The cast relies on the menu resource declaring a ShareActionProvider for the
		        // share item.
		        shareActionProvider.setShareHistoryFileName("share_history.xml");
	            // The share intent is built when the menu is created, so it reflects the track
	            // playing at that moment.
	            Intent intent = createShareIntent();
	            shareActionProvider.setShareIntent(intent);
		    }
	    }
	    else
	    {
	    	menu.removeItem(R.id.share);
	    }
	    MenuHelper.addCommonItems(inflater, menu);
	    // The refresh item stays only for expandable playlists, and a spinner requested earlier is
	    // applied once the item exists.
	    if (needRefreshAction)
	    {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	  	    if (refreshProgressPending)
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

	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		// A running lookup is cancelled, and the service and background image references are
		// dropped after super.onDestroy.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
		}
	}		

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
	    int itemPosition = position + listOffset;
	    // Negative positions are ignored. Only a negative listOffset could produce one.
	    if (itemPosition >= 0)
	    {
            playTrack(itemPosition);
	    	Analytics.trackEvent("Audio", "Play", "Audio58458");
	    }
	    super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
	    switch (item.getItemId())
	    {
	    case R.id.stop:
	    	if (audioService != null)
	    	{
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
	    	}
	        handled = true;
	        break;
	    case R.id.refresh:
	    	// The scroll is saved before expanding, so refreshList can restore it when
	    	// PLAYLIST_EXPANDED arrives.
	    	savePlaybackState();
	    	expandPlaylist();
	        Analytics.trackEvent("Audio", "Refresh", "Audio58458");
	        Analytics.logEvent("Audio", "Refresh", null);
	        handled = true;
	        break;
	    case R.id.share:
	    	Intent intent = createShareIntent();
	        startActivity(intent);
	        handled = true;
	        break;
	    // The shuffle entries leave handled false, so the item is also passed to
	    // MenuHelper.handleOptionsItem and then super.
	    case R.id.shuffle_mode_on:
	    	setShuffleMode(PlayOrder.SHUFFLE, null);
	        break;
	    case R.id.shuffle_mode_off:
	    	setShuffleMode(PlayOrder.SEQUENTIAL, null);
	        break;
	    case R.id.repeat_mode_off:
	    	// The repeat entries act only when a playlist exists. Otherwise the item falls through
	    	// to MenuHelper.
	    	if (playlist != null)
	    	{
    	    	setRepeatMode(RepeatMode.OFF, null);
    	    	handled = true;
	    	}
		    break;
	    case R.id.repeat_mode_single:
	    	if (playlist != null)
	    	{
	    		setRepeatMode(RepeatMode.ONE_TRACK, null);
	    		handled = true;
	    	}
		    break;
	    case R.id.repeat_mode_all:
	    	if (playlist != null)
	    	{
	    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	    		handled = true;
	    	}
		    break;
	    case R.id.goto_current_track:
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	handled = true;
	        break;
	    }
	    if (!handled)
	    {
	    	handled = MenuHelper.handleOptionsItem(this, item);
	    	if (!handled)
	    	{
	    		handled = super.onOptionsItemSelected(item);
	    	}
	    }
	    return handled;
	}

	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		// Scroll and player state are written on every pause, so refreshList can restore them
		// later.
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Each optional row (artist, album, year, shoutcast, description) is hidden along with
			// its heading and line when its field is null or empty.
			if (showingTrackInfo && trackInfoView != null)
	    	{
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoStream == null || trackInfoStream.length() <= 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoStream);
						tv.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoSource == null || trackInfoSource.length() <= 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoSource);
						tv.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting defers the scroll until after the text is laid out.
							scrollView.post(new ScrollToPositionRunnable(this, scrollView));
						}
					}
				}
	    	}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
		    AudioItem item = pendingTrackInfoItem;
		    if (item != null)
			{
				// There are three lookup paths. A live stream uses DownloadTask. An asset item
				// reads its metadata from the asset file. Any other item uses RemoteTrackInfoTask.
				boolean streamInfoRequired = item.getTrackType().isLiveStream();
				// The item stays pending while the task runs, so a save during the lookup keeps
				// it.
				pendingTrackInfoItem = item;
				if (streamInfoRequired)
				{
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					DownloadTask shoutCastTask = new DownloadTask(callback);
					trackInfoTask = shoutCastTask;
					shoutCastTask.execute(new java.lang.String[] { item.getUri() });
				} else {
					MediaMetadataCallback callback = new MediaMetadataCallback(this, item);
					if (item.isAsset())
					{
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						try
						{
						    String assetFilePath = item.getUri();
	    	        		String audioFolder = playlist != null ? playlist.getFolder() : null;
	    	        		// The asset path is prefixed with the playlist folder when one is set.
	    	        		// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
	    	        		if (audioFolder != null && !"".equals(audioFolder))
	    	        		{
					    	    assetFilePath = audioFolder + "/" + assetFilePath;
	    	        		}
	   	    				AssetFileDescriptor afd = this.getAssets().openFd(assetFilePath);
	   	    				metadataTask.execute(new AssetFileDescriptor[] { afd });
	   	    			}
	   	    			catch(IOException e)
	   	    			{
	   	    				// A missing asset clears the task and the pending item, then posts an
	   	    				// error runnable instead of starting a lookup.
	   	    				e.printStackTrace();
	   	    				trackInfoTask = null;
	   	    				pendingTrackInfoItem = null;
	   	    				if (handler != null)
	   	    				{
	   	    					handler.post(new TrackInfoErrorRunnable(this, item));
	   	    				}
	   	    			}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new java.lang.String[] { item.getUri() });
					}
				}
			}
			else
			{
				// With no pending item, a toast runnable is posted and the error is logged under
				// the analytics "Show Track Info" event.
				if (handler != null)
				{
					handler.post(new TrackInfoToastRunnable(this));
				}
			    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_ERROR)
		{
			DialogHelper.prepareDialog(dialog);
		}
	}
	 
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMainMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMainMenuItem != null)
        {
        	SubMenu shuffleMenu = shuffleMainMenuItem.getSubMenu();
        	if (shuffleMenu != null)
        	{
        		MenuItem selectedMenuItem = shuffleMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (selectedMenuItem != null)
        		{
        			selectedMenuItem.setChecked(true);
        		}
        	}
        }
        MenuItem repeatMainMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMainMenuItem != null)
        {
        	SubMenu repeatMenu = repeatMainMenuItem.getSubMenu();
        	if (repeatMenu != null)
        	{
        		int selectedResId = R.id.repeat_mode_off;
        		RepeatMode repeatMode = getRepeatMode();
        		switch(repeatMode)
        		{
        		case OFF:
        			selectedResId = R.id.repeat_mode_off;
        			break;
        		case ONE_TRACK:
        			selectedResId = R.id.repeat_mode_single;
        			break;
        		case ALL_TRACKS:
        			selectedResId = R.id.repeat_mode_all;
        			break;
        		}
        		MenuItem selectedMenuItem = repeatMenu.findItem(selectedResId);
        		if (selectedMenuItem != null)
        		{
        			selectedMenuItem.setChecked(true);
        		}
        	}
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	protected void onRestart()
	{
		super.onRestart();
		// ActivityTracker is notified of a restart only for expandable playlists.
		if (playlistExpandable)
		{
			ActivityTracker.onRestart();
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        // Held until onResume, so the list adapter is in place before the scroll state is applied.
        listState = state.getParcelable("listState");
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		if (listState != null)
		{
			// Applied once and then cleared, so a later resume does not jump back to it.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	// Cleared again in onPause.
    	retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // The pending item is written only when present. onCreate treats its absence as no lookup
        // in flight.
        if (pendingTrackInfoItem != null)
        {
        	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise the last
        // known trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoStream);
        outState.putString("TrackInfoDescription", trackInfoSource);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already done or pending. It
     * then registers the three receivers that onStop unregisters, and finally syncs the controls
     * through onConnected.
     */
    @Override
	protected void onStart()
	{
		super.onStart();
		ActivityTracker.onStart(this);
		
		ActionBar actionBar = getSupportActionBar();
        MenuHelper.applyActionBarTheme(actionBar, actionBarStyle);
		
		playerType = PodcastPreferences.getPlayerType(this);

	    if (!this.audioServiceBound && !this.bindingInProgress)
        {
	    	this.bindingInProgress = true;
	        Intent intent = new Intent("com.prilezo.english.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
	        int bindFlags = Context.BIND_AUTO_CREATE;
	        bindService(intent, audioConnection, bindFlags);
        }
	    
	    // Each receiver is created only when null. onStop unregisters it and sets it back to null,
	    // so every onStart registers it once.
	    if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");
	    	audioServiceFilter.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	audioServiceFilter.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
	    	audioServiceFilter.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
	    	audioServiceFilter.addAction("com.prilezo.english.broadcast.ERROR");
	    	audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio58458$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
	    
	    if (setRingtoneReceiver == null)
	    {
	    	IntentFilter ringtoneFilter = new IntentFilter("com.prilezo.english.SetRingtoneService.RINGTONE_SET");
	    	ringtoneFilter.addAction("com.prilezo.english.SetRingtoneService.ERROR");
	    	ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	setRingtoneReceiver = new Audio58458$SetRingtoneReceiver(this);
		    if (setRingtoneReceiver != null)
		    {
		        registerReceiver(setRingtoneReceiver, ringtoneFilter);
		    }
	    }

	    if (playlistManagerReceiver == null)
        {
        	IntentFilter playlistFilter = new IntentFilter("com.prilezo.english.Audio58458.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	playlistFilter.addAction("com.prilezo.english.Audio58458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	playlistFilter.addAction("com.prilezo.english.Audio58458.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	playlistFilter.addAction("com.prilezo.english.Audio58458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	playlistFilter.addAction("com.prilezo.english.Audio58458.PlaylistManager.broadcast.ERROR");
        	playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new Audio58458$PlaylistManagerReceiver(this);
        	if (playlistManagerReceiver != null)
	        {
        		registerReceiver(playlistManagerReceiver, playlistFilter);
	        }
        }
		// Runs after the bind request, so the seek bar is synced with whatever service reference
		// already exists.
		onConnected();
		Analytics.startSession(this, "Audio");
	}

	@Override
    protected void onStop()
    {
        super.onStop();
        
        // An expandable playlist is saved when Audio58458_PlaylistManager.isSavingOrExpanding(this)
        // is false.
        if (playlistExpandable && !Audio58458_PlaylistManager.isSavingOrExpanding(this))
        {
        	// The save is skipped while the manager is still saving or expanding.
        	savePlaylist();
        }
        if (cacheStatusTask != null)
        {
        	cacheStatusTask.cancel(true);
        	cacheStatusTask = null;
        }

        // A connected or still pending bind is unbound. Both flags are cleared so the next onStart
        // binds again.
        if (this.audioServiceBound || this.bindingInProgress)
        {
            unbindService(audioConnection);
            this.audioServiceBound = false;
            this.bindingInProgress = false;
        }

        // The paused time stops blinking here; the connection starts it again.
        if (progressTicker != null && blinkView != null)
        {
            progressTicker.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
        
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
		    unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so the next onStart and onConnected look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
        Analytics.endSession(this);
    }
	
	/**
	 * Left empty and does not call super; Activity's own version does nothing either.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
}
