/*
 * Shows one audio playlist as a list with playback controls and drives playback by sending intents
 * to AudioService. The playlist is either built directly from resource arrays or, when expandable,
 * loaded or expanded by the playlist manager service, whose answers arrive through
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers that
 * onStop tears down again; the receivers and helper classes reach back into the package-private
 * fields and the static helpers at the end of the class. Shuffle and repeat choices live in shared
 * preferences and are copied into both the local playlist and the service's playlist.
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

public class Audio58462
	extends 
		SherlockListActivity 
	implements 
		View.OnClickListener
{
	static boolean						loggingEnabled				= true;
	/**
	 * Asked in onCreate whether the action bar should show home as up for the list style.
	 */
	private static ActionBarHomeUpHelper		listStyler					= new ActionBarHomeUpHelper();
	
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it in from MenuHelper.
	 */
	int									themeId						= -1;

    /**
     * Read again from the podcast preferences on every onStart.
     */
    private	PlayerType   playerType   		= PlayerType.STREAM;

	/**
	 * Kept so showToast can reuse one toast and replace its text instead of stacking new toasts.
	 */
	private Toast						toast		                = null;

	/**
	 * serviceBinding marks a bindService call in flight and serviceBound a live connection;
	 * together they keep onStart from binding twice and tell onStop when to unbind.
	 */
	boolean								serviceBound				= false;
	private boolean						serviceBinding				= false;
	
	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected.
	 */
	private boolean						ringtoneEnabled				= true;
	private boolean						notificationEnabled			= true;
	private boolean						alarmEnabled				= true;
	private boolean						shareEnabled				= true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a share provider.
	 */
	private boolean						shareMenuEnabled			= true;
	
	boolean								playRequested				= false;
	
	/**
	 * Posts the track-info error and failure runnables so they run after onPrepareDialog returns.
	 */
	private final Handler				handler		                = new Handler();
	
	/**
	 * Filled from the default display in onCreate; -1 until then.
	 */
	private int							displayRotation				= -1;
	
    private ServiceConnection 			audioConnection				= new PlaybackServiceConnection(this);
	private	ServiceConnection 			cacheConnection				= new AudioCacheServiceConnection(this);
	
	/**
	 * Started while playback is paused to make the current time blink, and stopped by
	 * stopTimeBlinking.
	 */
	ProgressTimer						progressTimer				= new ProgressTimer(new ToggleVisibilityRunnable(this));
	/**
	 * Posted by updateSeekBar one second ahead while the service is playing.
	 */
	Runnable							progressRunnable			= new ProgressUpdateRunnable(this);

	/**
	 * The activity's own playlist; it is compared with the service's playlist through
	 * isSamePlaylist to decide whether the service is playing this screen's content.
	 */
	Playlist							playlist;
	CacheController						playlistLoader;
	AudioService						audioService;
	AudioCacheService					audioCacheService;
	
	TextView 							timeCurrent;
	private TextView					timeTotal;
	/**
	 * Cleared in onStop and looked up again by updateSeekBar and resetSeekBar.
	 */
	SeekBar								seekBar;
	/**
	 * Only one of the two is visible at a time, as chosen by updatePlayPauseButtons.
	 */
	private ImageButton 				playButton, pauseButton;

	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View						trackInfoView;

	/**
	 * The running info task, kept so onDestroy can cancel it.
	 */
	TrackInfoTask						trackInfoLoader;
	/**
	 * The item whose info was asked for; it is saved in the instance state while the request is
	 * pending.
	 */
	AudioItem							trackInfoItem;
	boolean								showingTrackInfo;
	
	/**
	 * The loaded info strings; they survive recreation through the instance state so the dialog
	 * can be filled again.
	 */
	String								trackInfoTitle;
	String								trackInfoAlbum;
	String								trackInfoArtist;
	String								trackInfoYear;
	String								trackInfoShoutcast;
	String								trackInfoDescription;
	
	int									trackInfoScrollY;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private LazyLoader					expandLoader;
	
	/**
	 * True only after a fresh creation; populateList uses it to start playback once.
	 */
	boolean								initialLoad;
	
	private Audio58462$PlaylistManagerReceiver		playlistManagerReceiver;
	private Audio58462$AudioServiceReceiver		audioServiceReceiver;
	private Audio58462$SetRingtoneReceiver			setRingtoneReceiver;

	boolean								restoring;
	
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean						retainingConfig;
	
	/**
	 * Whether the track resources describe a playlist that the manager can load and expand; it
	 * also decides whether onStop saves the playlist.
	 */
	private boolean						playlistExpandable;
	
	/**
	 * refreshInProgress remembers a spinner request made before the options menu existed;
	 * needRefreshAction decides whether the refresh item is kept at all.
	 */
	private boolean						refreshInProgress;
	private boolean						needRefreshAction;
	private MenuItem					refreshItem;
	
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume.
	 */
	private Parcelable					listState;
	
	/**
	 * Added to list row positions to turn them into playlist indices.
	 */
	private int							listOffset;
	
	/**
	 * The last title passed to setTrackTitle; it is saved and restored with the instance state.
	 */
	String								statusText;
	private TextView					trackTitle;
	private ImageView					backgroundImage;
	
	/**
	 * Builds the share text for one item: the title followed by the non-empty album, artist and
	 * year in parentheses, in that order and separated by commas; title T with album A and artist
	 * R gives T (A, R). Without a title the URI alone is used, or an empty label if the URI is
	 * missing too. The label is then passed through the listening_to format string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String		prepend = "";
		String		label	= "";
		
		if (item != null) {
			label	= item.getTitle();
			
			if (label != null  &&  label.length() > 0) {
				String		album	= item.getAlbum();
				String		composer= item.getArtist();
				String		year	= item.getYear();
				boolean		hasAlbum	= false;
				boolean		hasComposer	= false;
				boolean		hasYear		= false;
				
				hasAlbum	= (album != null  &&  album.length() > 0);
				hasComposer	= (composer != null  &&  composer.length() > 0);
				hasYear		= (year != null  &&  year.length() > 0);
				 
				if (hasAlbum  ||  hasComposer  ||  hasYear) {
					label	+= " (";
					
					if (hasAlbum) {
						label	+= album;
						if (hasComposer) {
							label	+= ", " + composer;
						}
						if (hasYear) {
							label	+= ", " + year;
						}
					} else if (hasComposer) {
						label	+= composer;
						if (hasYear) {
							label	+= ", " + year;
						}
					} else if (hasYear) {
						label	+= year;
					}
					label	+= ")";
				}
				// A link item also gets its URI appended after a space.
				if (item.isLink()) {
					if (label.length() > 0) {
						prepend	= " ";
					}
					label	+= prepend + item.getUri();
				}
			} else {
				label	= item.getUri();
				if (label == null  ||  label.length() <= 0) {
					label	= "";
				} else {
					label	= item.getUri();
				}
			}
		} else {
			label	= "";
		}
		
		return getString(R.string.listening_to, label);
	}
	
	/**
	 * The share text prefers what the bound, prepared service reports as playing, then the
	 * playlist's current item, and finally the app title.
	 */
	private Intent createShareIntent()
	{
		Intent		intent	= null;
		AudioItem		item	= null;
		String				shareString	= "";
		String		trackLabel	= "";
		
		if (audioService != null  &&  audioService.isPrepared()) {
			String		nowPlaying	= audioService.getNowPlayingText();
			
			// The no-track placeholder is treated like empty text and is not shared.
			if (nowPlaying != null  &&  nowPlaying.length() > 0  &&  !nowPlaying.equals(getString(R.string.no_track))) {
				trackLabel	= getString(R.string.listening_to, nowPlaying);
			}
			item	= audioService.getCurrentItem();
			if (item != null  &&  item.isLink()) {
				if (trackLabel.length() > 0) {
					trackLabel	+= " ";
				}
				trackLabel	+= item.getUri();
			}
		} 
		else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
			trackLabel	= buildTrackLabel(playlist.getCurrentItem());
		}
		
		if (trackLabel.length() == 0) {
			trackLabel	= getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
		}
		shareString	= trackLabel;

		intent	= new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareString);

		return intent;
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays. The new
	 * playlist is registered through setCurrentPlaylist before the service starts, and the EXPAND
	 * intent carries only resource ids, the file name and the save flag. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides the spinner shown here.
	 */
	final void expandPlaylist()
	{
		Intent				serviceIntent	= new Intent("com.prilezo.english.Audio58462.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio58462_PlaylistManager.class);
		Playlist			playlist		= new PlaylistExpander(this).setName("Audio58462/" + "playlist_451449_492409_58462")
													.setExpandMode(ExpandMode.AUTOMATIC)
													.setPlayOrder(getPlaylistMode())
													.setRepeatMode(getRepeatMode())
													.setOwner(getClass().getName())
													.build();

		if (playlist != null) {
			Audio58462_PlaylistManager.setCurrentPlaylist(playlist);

			serviceIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58462_track_files);
			serviceIntent.putExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58462_track_titles);
			serviceIntent.putExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58462_track_descriptions);
			serviceIntent.putExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58462_track_types);
			serviceIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58462" + "_playlist.json");
			serviceIntent.putExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(serviceIntent);
			showRefreshProgress();
		} else {
			Toast	toast	= Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
			
			if (toast != null) {
				toast.show();
			}
			populateList(getListView());
		}
	}
	
	/**
	 * Reads the stored repeat mode, which defaults to OFF when nothing is stored. valueOf either
	 * returns a constant or throws IllegalArgumentException, so the fallbacks below run only when
	 * getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode		repeatMode	= null;
		
		SharedPreferences	prefs		= getSharedPreferences("com.prilezo.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode	= RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode	= playlist.getRepeatMode(); 
			} else if (audioService != null) {
				repeatMode	= audioService.getRepeatMode();
			} else {
				repeatMode	= RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same scheme as getRepeatMode for the play order, stored under PLAYLIST_MODE and defaulting
	 * to SEQUENTIAL.
	 */
	final PlayOrder getPlaylistMode()
	{
		PlayOrder	order	= null;
		
		SharedPreferences	prefs		= getSharedPreferences("com.prilezo.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			order		= PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		if (order == null) {
			if (playlist != null) {
				order	= playlist.getPlayOrder(); 
			} else if (audioService != null) {
				order	= audioService.getPlayOrder();
			} else {
				order	= PlayOrder.SEQUENTIAL;
			}
		}
		
		return order;
	}
	
	/**
	 * Removes the action-bar spinner and drops any pending request that onCreateOptionsMenu would
	 * otherwise replay.
	 */
	final void hideRefreshProgress()
	{
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		
		refreshInProgress	= false;
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service; only a device that reports
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager	m	= (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		return (m == null  ||  m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * The receivers and the controls use this to decide whether the bound service is playing this
	 * screen's playlist.
	 */
	final boolean isPlayingPlaylist()
	{
		return (audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Attaches the playlist to the list, restores the scroll position saved by saveListPosition
	 * and, on a fresh start, decides whether to begin playback.
	 */
	private void populateList(ListView listView)
	{
		if (listView != null) {
			SharedPreferences		prefs;
		
			// The first call creates the adapter; later calls keep that adapter and only swap its
			// playlist.
			if (getListAdapter() == null) { 
				setListAdapter(new PlaylistAdapter(Audio58462.this, playlist, R.layout.audio_list_row_audio58462));
			} else {
				PlaylistAdapter		listAdapter	= (PlaylistAdapter)getListAdapter();
			
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
		
			prefs	= getPreferences(MODE_PRIVATE);
	
			if (prefs != null) {
				int		listIndex	= prefs.getInt("listIndex", 0);
				int		listTop		= prefs.getInt("listTop", 0);
	
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// On first load, a stopped service starts track 0, and so does a service paused on
			// another playlist; a service that is playing, or paused on this playlist, is left
			// alone. initialLoad is cleared only once both the playlist and the service exist, so
			// a call made before the service connects tries again later.
			if (initialLoad) {
				if (playlist != null  &&  audioService != null) {
					boolean			samePlaylist	= playlist.isSamePlaylist(audioService.getPlaylist());
					
					if (audioService.isStopped()) {
						playTrack(0);
					} 
					else if (audioService.isPaused()) {
						if (!samePlaylist) {
							playTrack(0);
						}
					}
					initialLoad		= false;
				}
			}
		}
	}
	
	/**
	 * The intent carries only the file name; the playlist itself is handed over through
	 * setCurrentPlaylist just before the service is started.
	 */
	final void savePlaylist()
	{
		Intent				serviceIntent	= new Intent("com.prilezo.english.Audio58462.PlaylistManager.action.SAVE", null, this, Audio58462_PlaylistManager.class);
		
		serviceIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58462" + "_playlist.json");
		Audio58462_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Stores the first visible row and the pixel offset of its top edge, so that
	 * setSelectionFromTop in populateList puts the list back in place; row 12 scrolled 30 px past
	 * the top is saved as 12 and -30. The playlist's player state and current track are saved
	 * alongside.
	 */
	private void saveListPosition()
	{
		int					top;
		int					listIndex		= getListView().getFirstVisiblePosition();
		View				firstChild	= getListView().getChildAt(0);
		
		// An empty list has no first child, so the offset falls back to 0.
		if (firstChild == null) {
			top			= 0;
		} else {
			top			= firstChild.getTop();
		}

		SharedPreferences			prefs	= getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor	editor	= prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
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
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * is valid, that the track is not a live stream and, for the phone ringtone only, that the
	 * device has phone service; each failed check shows its own toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type, and its result
	 * broadcasts go to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		String		storageState	= Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem		item	= null;
			
				if (playlist.isValidIndex(position)) {
					item		= playlist.getItem(position);
				}
				
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast		toast	= Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
						
						if (toast != null) {
							toast.show();
						}
					} else if (!hasPhoneService()  &&  (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast		toast	= Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						
						if (toast != null) {
							toast.show();
						}
					} else {
						Intent	intent		= new Intent(this, SetRingtoneService.class);
						
						intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						
						startService(intent);
					}
				} else {
					Toast		toast	= Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					
					if (toast != null) {
						toast.show();
					}
				}
			} else {
				Toast		toast	= Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				
				if (toast != null) {
					toast.show();
				}
			}
		} else {
			Toast		toast	= Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			
			if (toast != null) {
				toast.show();
			}
		}
	}
	
	/**
	 * The view is looked up once and cached; if the layout lacks it, the call does nothing.
	 */
	private void setCurrentTime(String timeString)
	{
		if (timeCurrent == null) {
			timeCurrent	= (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeString);
		}
	}
	
	/**
	 * Only the alarm, notification and ringtone types are accepted; any other value throws,
	 * including while setAsRingtone builds its failure toasts.
	 */
	private String getRingtoneTypeName(int type)
	{
		String		typeName	= "";
		
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				typeName		= getString(R.string.alarm_sound);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName		= getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				typeName		= getString(R.string.ringtone);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	private void setTotalTime(String timeString)
	{
		if (timeTotal == null) {
			timeTotal	= (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeString);
		}
	}
	
	/**
	 * Selects the track in the local playlist and asks the service to play it by index. Before the
	 * play intent, the service receives this playlist and has auto-resume turned off. Nothing is
	 * sent while audioService is null, that is before the connection is up.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The adapter must already be attached, as populateList does.
		AudioItem		item		= (AudioItem)getListAdapter().getItem(position);
		if (item != null	) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				Intent		intent		= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes updateSeekBar fetch the new title from the
				// service.
				trackTitle	= null;
				
				// Without a live connection the service is bound here; otherwise the seek bar is
				// updated at once.
				if (!serviceBound) {
					serviceBinding	= true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int	    id	        = view.getId();
			
			
			// Play sends the current index, or 0 without a playlist, together with player type 0;
			// play, pause and stop all do nothing while the service is unbound.
			if (id == R.id.play) {
		        if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent		intent		= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio58462");
		        } 
			}
			else if (id == R.id.pause) {
		        if (audioService != null) {
					Intent		intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
			    }
			}
			else if (id == R.id.stop) {
		        if (audioService != null) {
					Intent		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
		        }
			}
			else if (id == R.id.prev) {
				// Prev and next go through the service only when it plays this playlist; otherwise
				// only the local playlist's current index moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingPlaylist()) {
					Intent		intent	= new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter			listAdapter			= (BaseAdapter)getListAdapter();
			
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast		toast	= Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						
						if (toast != null) {
							toast.show();
						}
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent		intent	= new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceMode.MANUAL);
						BaseAdapter			listAdapter			= (BaseAdapter)getListAdapter();
			
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast		toast	= Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						
						if (toast != null) {
							toast.show();
						}
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Toggles between sequential and shuffle order, with a toast for the new state.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				RepeatMode		repeat	= getRepeatMode();
				
				switch (repeat)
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
						
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * The item id is the list row the menu was opened on, and listOffset turns it into a playlist
	 * index. The group id picks the action: 1 to 3 set the ringtone, notification or alarm sound,
	 * 4 shares, 6 shows track info, and 11 to 19 download, cancel, play, pause, stop, restart or
	 * delete cached audio. Handled groups return true and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean		handled		= false;
		int			position;
		
		// Items without an id are not playlist rows and are passed to super.
		if (item.getItemId() != -1) {
			position	= item.getItemId() + listOffset;
			
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
					
				case 2:
					if (notificationEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
						
				case 3:
					if (alarmEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
					
				case 4:
					if (shareEnabled) {
						Intent		intent	= null;
						
						if (playlist != null) {
							AudioItem	audioItem	= playlist.getItem(position);
							
							if (audioItem != null) {
								String		trackLabel	= buildTrackLabel(audioItem);
								String		shareString;
								
								if (trackLabel.length() == 0) {
									trackLabel	= getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
								}
								shareString	= trackLabel;
								
								intent	= new Intent(Intent.ACTION_SEND);

								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareString);
							} else {
								Toast		toast	= Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								
								if (toast != null) {
									toast.show();
								}
							}
						} else {
							Toast		toast	= Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							
							if (toast != null) {
								toast.show();
							}
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
					
				case 6:
					if (playlist != null) {
						AudioItem		audioItem	= playlist.getItem(position);
						
						if (audioItem != null) {
							audioItem.getTrackType().isLiveStream();
							// The item is stored before dialog 3 is shown, because onPrepareDialog
							// starts the info loader from trackInfoItem.
							trackInfoItem	= audioItem;
							showDialog(3);
						}
					}
					break;
					
				case 11:
					if (playlist != null) {
						AudioItem		audioItem	= playlist.getItem(position);
						
						// Downloads with autoplay, for downloadable tracks that are not streams
						// only; it goes through the bound cache service, or else through a
						// DOWNLOAD intent that starts the cache service.
						if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								Intent	intent;
								
								intent	= new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.prilezo.english.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.trackEvent("Audio", "Play", "Audio58462");
						}
					}
					break;
					
				case 12:
					if (playlist != null) {
						AudioItem		audioItem	= playlist.getItem(position);
						
						// Same as group 11, but without autoplay.
						if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							} else {
								Intent	intent;
								
								intent	= new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.prilezo.english.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
					
				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null  &&  audioCacheService != null) {
						AudioItem		audioItem	= playlist.getItem(position);
						
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
					
				case 14:
					playTrack(position);
					Analytics.trackEvent("Audio", "Play", "Audio58462");
					break;
					
				case 15:
					playTrack(position);
					Analytics.trackEvent("Audio", "Play", "Audio58462");
					break;
					
				case 16:
					// Pause and stop apply only when the row is the current track of the playlist
					// the service is playing.
					if ((audioService != null  &&  playlist != null)  &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent		intent	= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
					
				case 17:
					if ((audioService != null  &&  playlist != null)  &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent		intent	= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
					
				case 18:
					if (audioService != null  &&  playlist != null) {
						// Restart rewinds the service only for its own current track. While the
						// cache service is bound, the stored progress is reset to 0 for any track,
						// and the rows are redrawn when either step happened.
						boolean		trackRefreshed	= false;

						if ((playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position))) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUriAt(position), 0);
							}
							trackRefreshed	= true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUriAt(position), 0);
							trackRefreshed	= true;
						}
						if (trackRefreshed) {
							BaseAdapter adapter		= (BaseAdapter)getListAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				case 19:
					if (playlist != null) {
						AudioItem		audioItem	= playlist.getItem(position);
						
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Deletes the cached copy, directly or through a DELETE intent
								// when the cache service is not bound.
								audioCacheService.deleteCachedFile(audioItem.getUri());
							} else {
								Intent	intent	= new Intent("com.prilezo.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
					
				default:
					return super.onContextItemSelected(item);
					
			}
			handled	= true;
		} else {
			handled	= super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		View		controls	= null;

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			controls	= stub.inflate();
							
			if (controls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView		title	= (TextView)controls.findViewById(R.id.track_title);
				if (title != null) {
					// parseColor throws IllegalArgumentException on a malformed string; the title
					// then keeps its layout colour.
					try {
						title.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException iae) {						
					}
				}
			}
		}
		
		if (playButton == null) {
			playButton		= (ImageButton)findViewById(R.id.play);
		} 
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton		= (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton			prevButton	= (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton			nextButton	= (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View					shuffleBox		= findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View					repeatBox		= findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

        Analytics.init(this);
		
        if (themeId == -1) {
        	themeId	= MenuHelper.getThemeId(this);
        }
        
        ActionBar actionBar	= getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, false, listStyler.shouldUseHomeAsUp(this, "list"));
            MenuHelper.applyTheme(this, actionBar, themeId);
        }
        
        final ListView		listView	= getListView();
        registerForContextMenu(listView);
		
        this.backgroundImage	= (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio58462_background_image);
        }
		
        boolean		deferLoad	= false;

        // Restores the info dialog data, the title and the refresh flags. A saved trackInfoItem
        // means an info request was still running, which deferLoad records.
        if (savedInstanceState != null) {
			showingTrackInfo		= savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem			= (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			deferLoad				= (trackInfoItem != null);
	        
	        trackInfoTitle			= savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum			= savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist			= savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear			= savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast	    = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription	= savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY		= savedInstanceState.getInt("TrackInfoScrollY", 0);
	        
	        statusText	= savedInstanceState.getString("StatusText");
	        if (statusText != null) {
		        setTrackTitle(statusText);
	        }
	        
 			refreshInProgress	= savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction	= savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable	= savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        
        // Auto-play in populateList is considered only after a fresh start, not after recreation.
        initialLoad	= (savedInstanceState == null);
        
        // While the manager is still loading, its answer will reach the receiver, so no new
        // request is sent. Only a fresh start has to compute the expandable flag, because
        // recreation restored it.
        if (Audio58462_PlaylistManager.isLoading(this)) {
	        if (savedInstanceState == null) {
	 			playlistExpandable	= Playlist.isExpandable(this, R.array.Audio58462_track_types, R.array.Audio58462_track_files);
				needRefreshAction	= playlistExpandable;
	        }
        	if (Audio58462_PlaylistManager.isExpanding(this)) {
	 			showRefreshProgress();
	 		}
        } else {
        	// One day in milliseconds: 86400 × 1000 = 86,400,000.
        	long		maxAge		= 86400 * 1000;

        	// A track info dialog is pending, so load the saved playlist regardless of its age.
        	if (showingTrackInfo  ||  deferLoad) {
        		maxAge	= 0;
        	}
        	playlistExpandable	= Playlist.isExpandable(this, R.array.Audio58462_track_types, R.array.Audio58462_track_files);
			// An expandable playlist is loaded from the saved JSON file by the manager, which
			// answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise the playlist is built from
			// the resources right here and shown at once.
			if (playlistExpandable) {
			    Intent	serviceIntent;
			
				needRefreshAction	= playlistExpandable;
				
				serviceIntent		= new Intent("com.prilezo.english.Audio58462.PlaylistManager.action.LOAD", null, this, Audio58462_PlaylistManager.class);
				serviceIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58462" + "_playlist.json");
				serviceIntent.putExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(serviceIntent);
			} 
			else {	
				playlist	= new PlaylistExpander(this).setName("Audio58462/" + "playlist_451449_492409_58462")
								.setTracks(this, R.array.Audio58462_track_files,
										R.array.Audio58462_track_titles,
										R.array.Audio58462_track_descriptions,
										R.array.Audio58462_track_types)
								.setExpandMode(ExpandMode.AUTOMATIC)
								.setPlayOrder(getPlaylistMode())
								.setRepeatMode(getRepeatMode())
								.setOwner(getClass().getName())
								.build();
				populateList(listView);
	        }
        }
        
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.init();
		StartupHelper.init(this);
		
	    WindowManager	windowManager	= (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    Display			display			= windowManager.getDefaultDisplay();
	    
	    if (display != null) {
	    	displayRotation	= display.getRotation();
	    }
	}

	/**
	 * Adds entries only for a valid playlist position. The row position, not the playlist index,
	 * becomes the item id, and onContextItemSelected adds listOffset back. Track info needs a
	 * non-null item, and the ringtone entry also needs phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo	info		= (AdapterView.AdapterContextMenuInfo)menuInfo;
		AudioItem					item		= null;
		int							position	= info.position + listOffset;
		boolean						validPosition	= false;
		
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item	= playlist.getItem(position);
				validPosition	= true;
			}
		}

		if (validPosition) {
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			if (ringtoneEnabled  &&  hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}		
	}
	
	/**
	 * Dialog 0 comes from DialogHelper; 2 shows the loaded track info in a view kept in
	 * trackInfoView for onPrepareDialog; 3 is the indeterminate progress shown while the info
	 * loads. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog				dialog	= null;
		
		switch(id)
		{
			case 0:
				dialog	= DialogHelper.createDialog(this);
				break;

			case 2:
				LayoutInflater	factory		= LayoutInflater.from(this);
				trackInfoView						= factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder		builder		= new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
						.setOnCancelListener(new TrackInfoDialogCancelListener(this));
				
				dialog	= builder.create();
				break;
				
			case 3:
				ProgressDialog		progressDialog;
				
				progressDialog	= new ProgressDialog(this);
				dialog			= progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TrackInfoCancelListener(this));
				
				break;
				
			default:
				dialog	= super.onCreateDialog(id);
				break;
			
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem	shareItem			= menu.findItem(R.id.share);
		
			if (shareItem != null) {
				// The provider gets an intent built now, so its text reflects the track current
				// when the menu is created.
				ShareActionProvider	shareProvider		= (ShareActionProvider)shareItem.getActionProvider();

				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		MenuHelper.addCommonItems(inflater, menu);
		
		// The refresh item is kept only when the playlist can be refreshed; a spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshItem	= menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem	= null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels a running info loader and drops the references to the service, the info item and the
	 * background image along with its drawables.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		AudioService	audioService	= this.audioService;
		
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader	= null;
		}
		trackInfoItem	= null;
		this.audioService	= null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage	= null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int selected, long id)
	{
		// Row positions are shifted by listOffset, and a negative result is ignored.
		int			modifiedSelected	= selected + listOffset;
		
		if (modifiedSelected >= 0) {
			playTrack(modifiedSelected);
			Analytics.trackEvent("Audio", "Play", "Audio58462");
		}
		super.onListItemClick(listView, view, selected, id);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle items leave handled false, so they still reach MenuHelper.handleOptionsItem and
		// then super; repeat items count as handled only when a playlist exists.
		boolean		handled	= false;
		
		switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null) {
                    Intent		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled			= true;
                break;
                
			case R.id.refresh:
				// The list position is saved first so that populateList can restore it when the
				// expanded playlist is shown.
				saveListPosition();
				expandPlaylist();
				Analytics.trackEvent("Audio", "Refresh", "Audio58462");
				Analytics.logEvent("Audio", "Refresh", null);
				handled	= true;
				break;
				
			case R.id.share:
				startActivity(createShareIntent());
				handled		= true;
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
					handled		= true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled		= true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled		= true;
				}
				break;
				
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService	audioService	= this.audioService;
				} 
				Toast		toast	= Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				
				if (toast != null) {
					toast.show();
				}
				handled		= true;
				break;

		}
		if (!handled) {
			if (MenuHelper.handleOptionsItem(this, item)) {
				handled	= true;
			} else {
				handled	= super.onOptionsItemSelected(item);
			}
		}
		
		return handled;
	}
	
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		
		// The list position is saved each time the activity leaves the foreground.
		saveListPosition();
		retainingConfig		= false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 is filled from the trackInfo strings. Each optional field shows its heading,
		// rule line and text only when the field is non-empty, and hides all three otherwise; a
		// missing title shows track_has_no_title instead.
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo  &&  trackInfoView != null) {
		        TextView		titleControl	= (TextView)trackInfoView.findViewById(R.id.title_text);
		        
				if (titleControl != null) {
					if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
						titleControl.setText(trackInfoTitle);
					} else {
						titleControl.setText(getString(R.string.track_has_no_title));
					}
				}
		        
				View			artistHeading	= trackInfoView.findViewById(R.id.artist_heading);
				View			artistLine		= trackInfoView.findViewById(R.id.artist_line);
		        TextView		artistControl		= (TextView)trackInfoView.findViewById(R.id.artist_text);
		        
				if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistControl != null) {
						artistControl.setText(trackInfoArtist);
						artistControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistControl != null) {
						artistControl.setVisibility(View.GONE);
					}
				}
		        
				View			albumHeading	= trackInfoView.findViewById(R.id.album_heading);
				View			albumLine		= trackInfoView.findViewById(R.id.album_line);
		        TextView		albumControl		= (TextView)trackInfoView.findViewById(R.id.album_text);
		        
				if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumControl != null) {
						albumControl.setText(trackInfoAlbum);
						albumControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumControl != null) {
						albumControl.setVisibility(View.GONE);
					}
				}
		        
				View			yearHeading	= trackInfoView.findViewById(R.id.year_heading);
				View			yearLine		= trackInfoView.findViewById(R.id.year_line);
		        TextView		yearControl		= (TextView)trackInfoView.findViewById(R.id.year_text);
		        
				if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearControl != null) {
						yearControl.setText(trackInfoYear);
						yearControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearControl != null) {
						yearControl.setVisibility(View.GONE);
					}
				}
		        
				View			shoutcastHeading	= trackInfoView.findViewById(R.id.shoutcast_heading);
				View			shoutcastLine		= trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView		shoutcastControl		= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        
				if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastControl != null) {
						shoutcastControl.setText(trackInfoShoutcast);
						shoutcastControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastControl != null) {
						shoutcastControl.setVisibility(View.GONE);
					}
				}
		        
				View			descriptionHeading	= trackInfoView.findViewById(R.id.description_heading);
				View			descriptionLine		= trackInfoView.findViewById(R.id.description_line);
		        TextView		descriptionControl	= (TextView)trackInfoView.findViewById(R.id.description_text);

		        if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionControl != null) {
						descriptionControl.setText(trackInfoDescription);
						descriptionControl.setVisibility(View.VISIBLE);
						
						ScrollView	scrollView	= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// Posting the scroll restore lets it run after the new text has been
							// laid out.
							scrollView.post(new ScrollRestoreRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionControl != null) {
						descriptionControl.setVisibility(View.GONE);
					}
				}
			}
		} 
		 else if(id == 3) {
			 AudioItem		item	= trackInfoItem;
			 
			 if (item != null) {
				 if (item.getTrackType().isLiveStream()) {
					trackInfoItem			= item;
					TrackInfoMetadataCallback	callback		= new TrackInfoMetadataCallback(this, item);
					DownloadTask			remoteTrackInfo	= new DownloadTask(callback);
					
					trackInfoLoader	= remoteTrackInfo;
					remoteTrackInfo.execute(item.getUri());
				 } else {
					TrackInfoMediaCallback		callback;
					
					trackInfoItem	= item;
					callback	= new TrackInfoMediaCallback(this, item);
					if (item.isAsset()) {
						MetadataTask	metadataTask	= new MetadataTask(callback);
						
						trackInfoLoader	= metadataTask;
						try {
							String	uriString	= item.getUri();
							String    uriPath	    = playlist != null ? playlist.getFolder() : null;
							// Asset paths are relative to the playlist folder when one is set;
							// folder audio and file a.mp3 open audio/a.mp3.
							if (uriPath != null  &&  !"".equals(uriPath)) {
								uriString	= uriPath + "/" + uriString;
							}
							metadataTask.execute(getAssets().openFd(uriString));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader	= null;
							trackInfoItem			= null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask		remoteMetadataTask	= new RemoteTrackInfoTask(callback);
											
						trackInfoLoader	= remoteMetadataTask;
						remoteMetadataTask.execute(item.getUri());
					}
				 }
			 } else {
				 // Without an item, the failure runnable is posted and the event is logged.
				 if (handler != null) {
					 handler.post(new TrackInfoFailureRunnable(this));
				 }
 				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			 }
		} else if (id == 0) {
	        DialogHelper.prepareDialog(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu items matching the stored shuffle and repeat modes
		// are checked.
		MenuItem		item		= menu.findItem(R.id.shuffle_mode);
		SubMenu			subMenu;
		RepeatMode		repeatMode;
		MenuItem		subItem;
		int				id;
		
		if (item != null) {
			subMenu	= item.getSubMenu();
			if (subMenu != null) {
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					id	= R.id.shuffle_mode_off;
				} else {
					id	= R.id.shuffle_mode_on;
				}
				subItem	= subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		item		= menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu	= item.getSubMenu();
			if (subMenu != null) {
				repeatMode	= getRepeatMode();
				
				switch (repeatMode)
				{
					case OFF:
						id			= R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id			= R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id			= R.id.repeat_mode_all;
						break;
					default:
						// No match. Default to the off menu item.
						id			= R.id.repeat_mode_off;
						break;
				}
	
				subItem	= subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// The activity tracker is told about the restart only for expandable playlists.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Held until onResume, applied there once and then cleared.
        listState	= savedInstanceState.getParcelable("listState");
    }

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState	= null;
		}

		ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig		= true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The list state is kept in listState as well as written to the bundle.
		listState	= getListView().onSaveInstanceState();

		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the info dialog is showing.
		if (showingTrackInfo  &&  trackInfoView != null) {
	        View	scrollView	= trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY	= scrollView.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityTracker.onStart(this);
		
		MenuHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binding is skipped while bound or while a bind is in flight; onStop resets both flags.
		if (!serviceBound  &&  !serviceBinding) {
			serviceBinding	= true;
	        Intent intent = new Intent("com.prilezo.english.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters and clears
		// all three, so each start pairs with one stop.
		if (audioServiceReceiver == null) {
			IntentFilter		filter	= new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");
			
			filter.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.prilezo.english.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
				
			audioServiceReceiver	= new Audio58462$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
				
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter		filter	= new IntentFilter("com.prilezo.english.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.prilezo.english.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver	= new Audio58462$SetRingtoneReceiver(this);
			
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter		playlistFilter	= new IntentFilter("com.prilezo.english.Audio58462.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			playlistFilter.addAction("com.prilezo.english.Audio58462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.prilezo.english.Audio58462.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.prilezo.english.Audio58462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.prilezo.english.Audio58462.PlaylistManager.broadcast.ERROR");
			
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver	= new Audio58462$PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Updates the seek bar if the service is already connected; otherwise the bar stays
		// disabled.
		updateSeekBar();
		
		Analytics.startSession(this, "Audio");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved on every stop unless a save is already running.
		if (playlistExpandable) {
			if (!Audio58462_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (expandLoader != null) {
			expandLoader.cancel(true);
			expandLoader	= null;
		}

		// Either flag counts, so a bind still in flight is undone too.
		if (serviceBound  ||  serviceBinding) {
			unbindService(audioConnection);
			serviceBound	= false;
			serviceBinding	= false;
		}

		// The paused time stops blinking here; the connection starts it again.
		Audio58462.stopTimeBlinking(this);
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver	= null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver	= null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver	= null;
		}
		
		// The cached views are dropped; setTrackTitle and updateSeekBar look them up again.
		trackTitle	= null;
		seekBar		= null;
		hideRefreshProgress();
		
		ActivityTracker.onStop(this);
		Analytics.endSession(this);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		AudioService	audioService	= this.audioService;
	}
	
	
	/**
	 * Reuses one toast, so a new message replaces the previous text instead of queueing another
	 * toast; null or empty text shows nothing.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null  &&  toastText.length() > 0) {
			if (toast == null) {
				toast	= Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the mode to the service and to the local playlist, updates the icon and stores the
	 * mode under REPEAT_MODE, which getRepeatMode reads back. A null or empty message, as from the
	 * options menu, shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences			prefs	= getSharedPreferences("com.prilezo.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor	editor	= prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null  &&  message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Sets the order on the local playlist and shuffles it when switching to SHUFFLE. The
	 * service's playlist gets the same order; it is reshuffled only when hasSameOrder reports a
	 * difference from the local playlist, and always when there is no local one. The mode is
	 * stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(PlayOrder mode, String message)
	{
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist		list	= null;
		
		if (audioService != null) {
			list	= audioService.getPlaylist();
		} 
		if (list != null) {
			list.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				if (playlist != null) {
					if (!list.hasSameOrder(playlist)) {
						list.shuffle();
					}
				} else {
					list.shuffle();
				}
			}
		}
		
    	updateShuffleIcon(mode);
		SharedPreferences			prefs	= getSharedPreferences("com.prilezo.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor	editor	= prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null  &&  message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * If the refresh item does not exist yet, the request is kept in refreshInProgress and
	 * onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress	= false;
		} else {
			refreshInProgress	= true;
		}
	}

	/**
	 * Pause is shown only when the service is playing and is playing this playlist; in every other
	 * case the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean   weArePlaying    = false;
		
		if (isPlaying) {
			if (isPlayingPlaylist()) {
				weArePlaying    = true;
			}
		}

		if (playButton == null) {
			playButton	= (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (weArePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton		= (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (weArePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the icon for the given repeat mode; any other value gets the off icon.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView			image;
		
		image		 = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode)
			{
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
	 * Shows the icon for the given play order; any other value gets the off icon.
	 */
	private void updateShuffleIcon(PlayOrder mode)
	{
		ImageView			image		= (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (image != null) {
			switch (mode)
			{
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
	
	final void setTrackTitle(String title)
	{
		// statusText is updated even when the title view is missing, so onSaveInstanceState still
		// keeps the last title.
		statusText	= title;
		
		if (trackTitle == null) {
			trackTitle	= (TextView)findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}
	
	final void updateSeekBar()
	{
		// The seek bar is looked up on every call, since onStop clears the field. It is enabled
		// only while the service plays this playlist; an unprepared track shows 0, otherwise the
		// max, the position and both labels come from the service, with -1 shown as 0:00.
		seekBar		= (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null  &&  isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (!audioService.isPrepared()) {
					seekBar.setProgress(0);
				} else {
					seekBar.setMax(audioService.getDuration());
					
					// A null title view means the title has not been shown since playTrack or
					// onStop, so it is fetched from the service now.
					if (trackTitle == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int		position	= audioService.getPosition(); 
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int		duration	= audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// While playing, progressRunnable is posted to run one second later.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				// A new listener is attached on each call.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);				
	}

    @Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

	// Helpers used by the receivers, listeners and tasks that work on this activity.

	static String formatTime(int time)
	{
		return TimeFormatter.format(time);
	}

	static void refreshList(Audio58462 activity, ListView listView)
	{
		activity.populateList(listView);
	}

	static boolean isCached(Audio58462 activity, String uri)
	{
		// A track counts as cached when the bound cache service maps its URI to an existing file;
		// without the service or a URI the answer is false.
		return activity.audioCacheService != null  &&  uri != null  &&  uri.length() > 0  &&  new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track selected in it.
	static void syncServicePlaylist(Audio58462 activity, Playlist playlist)
	{
		// Without a service playlist, the new list is handed over as it is. When the service
		// already uses the activity's own instance, only the player state is copied. A different
		// playlist identity returns at once without handing anything over.
		if (activity.audioService != null  &&  playlist != null) {
			Playlist	servicePlaylist	= activity.audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSameInstance(activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item; otherwise the item is searched in the new list, first as an item and
					// then by URI, so a track that moved from index 3 to 5 is found at 5.
					int		index	= servicePlaylist.getCurrentIndex();
					
					if (index == -1  ||  !AudioItem.isSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem	item	= activity.audioService.getCurrentItem();
						
						if (item != null) {
							index	= playlist.indexOf(item);
							if (index == -1) {
								index	= playlist.indexOfUri(item.getUri());
							}
						} else {
							index	= -1;
						}
					}
					// An index that was not found stays -1 and leaves the playlist's current index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.setPlayerState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.refresh();
		}
	}

	static void setPlayingButtons(Audio58462 activity, boolean isPlaying)
	{
		activity.updatePlayPauseButtons(isPlaying);
	}

	static AudioItem clearTrackInfoItem(Audio58462 activity)
	{
		// Each clear helper resets one field and returns the value it set.
		activity.trackInfoItem	= null;
		return null;
	}

	static int clearTrackInfoScrollY(Audio58462 activity)
	{
		activity.trackInfoScrollY	= 0;
		return 0;
	}

	static TrackInfoTask clearTrackInfoLoader(Audio58462 activity)
	{
		activity.trackInfoLoader	= null;
		return null;
	}

	static void showCurrentTime(Audio58462 activity, String timeString)
	{
		activity.setCurrentTime(timeString);
	}

	static void stopTimeBlinking(Audio58462 activity)
	{
		// Does nothing before the time view has been looked up; after the timer stops, the view is
		// forced visible.
		if (activity.progressTimer != null  &&  activity.timeCurrent != null) {
			activity.progressTimer.stop();
			activity.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	static void resetSeekBar(Audio58462 activity)
	{
		// Looks the seek bar up if needed, sets it to zero and shows 0:00.
		if (activity.seekBar == null) {
			activity.seekBar	= (SeekBar)activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	static void startTimeBlinking(Audio58462 activity)
	{
		if (activity.progressTimer != null) {
			activity.progressTimer.start();
		}
	}

	static void updateModeIcons(Audio58462 activity)
	{
		activity.updateShuffleIcon(activity.getPlaylistMode());
		activity.updateRepeatIcon(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio58462 activity)
	{
		activity.playTrack(0);
	}

	static boolean clearInitialLoad(Audio58462 activity)
	{
		activity.initialLoad	= false;
		return false;
	}

	static CacheController clearPlaylistLoader(Audio58462 activity)
	{
		activity.playlistLoader	= null;
		return null;
	}

	// Helpers whose names other screens' classes hold at the top level.

	static final class PlaybackServiceConnection extends PlaybackServiceConnection2 {
		/**
		 * Each nested subclass passes this activity to a shared implementation, so the fields
		 * above can use these nested names.
		 */
		PlaybackServiceConnection(Audio58462 a) { super(a); }
	}

	static final class ProgressUpdateRunnable extends ProgressUpdateRunnable3 {
		ProgressUpdateRunnable(Audio58462 a) { super(a); }
	}

	static final class ProgressSeekListener extends ProgressSeekListener2 {
		ProgressSeekListener(Audio58462 a) { super(a); }
	}

	static final class TrackInfoErrorRunnable extends TrackInfoErrorRunnable3 {
		TrackInfoErrorRunnable(Audio58462 a, AudioItem item) { super(a, item); }
	}

	static final class TrackInfoFailureRunnable extends TrackInfoFailureRunnable2 {
		TrackInfoFailureRunnable(Audio58462 a) { super(a); }
	}
}
