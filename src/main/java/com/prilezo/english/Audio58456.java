/*
 * Shows one playlist of audio tracks in a list and controls an AudioService and an
 * AudioCacheService from it, keeping the play and pause buttons, seek bar, time labels and title
 * in step with the player. onCreate either asks Audio58456_PlaylistManager to load a saved copy of
 * an expandable track list, or builds the playlist straight from resource arrays. The loaded or
 * expanded playlist, player state changes and ringtone results come back through the three
 * receivers that onStart registers and onStop unregisters. onStart also binds the audio service
 * and onStop unbinds it. Shuffle and repeat choices live in the com.prilezo.english.AudioActivity
 * preferences and are copied to both the activity's playlist and the service's, while the list
 * scroll position goes to the activity's own preferences on every pause.
 */
package com.prilezo.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio58456 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Static, so there is one value for every instance of the activity. This class never reassigns
	 * it, and only isAutoResume reads it.
	 */
	private static boolean autoResume = true;
	/**
	 * Shared by every instance. onCreate passes its shouldUseHomeAsUp result for the key "list" to
	 * MenuHelper.setupActionBar.
	 */
	private static ActionBarHomeUpHelper actionBarHelper = new ActionBarHomeUpHelper();

	private Audio58456$PlaylistManagerReceiver mPlaylistManagerReceiver;
	/**
	 * When set, onStop calls cancel(true) on it and clears the field.
	 */
	private PendingTask pendingTask;
	/**
	 * Inflated by onCreateDialog(2) for the track-info dialog. onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll offset, so both depend on that dialog having been
	 * created first.
	 */
	private View currentPlaylistView;
	/**
	 * Vertical scroll of the track-info text. It is written to the bundle only while that dialog
	 * is showing, and onCreate reads it back with 0 as the default.
	 */
	int trackInfoScrollY;
	/**
	 * The six TrackInfo strings round-trip through the bundle. onPrepareDialog hides the row of
	 * every one except the title when its string is null or empty, and shows a no-title text in
	 * place of an empty title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set before showDialog(3) and saved as
	 * GettingTrackInfo so the fetch state survives recreation. It is cleared when opening an asset
	 * fails and in onDestroy.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * True when the resource track arrays need expanding. It picks the load path in onCreate,
	 * makes onStop save the playlist, and gates ActivityTracker.onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only for a creation without saved state. refreshList consumes it once a playlist and
	 * the service are both available, and clearAutoPlay also clears it.
	 */
	boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * List view state from the bundle, held until onResume applies it and then clears it so it is
	 * applied only once.
	 */
	private Parcelable parcelable;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item. While it is null, showRefreshProgress
	 * only sets startProgressWhenActionReady, and onCreateOptionsMenu replays that request when it
	 * keeps the refresh item.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the bundle and
	 * set in onCreate from whether the playlist is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to get playlist indices. No code here assigns it, so it stays 0 and
	 * a row position equals its playlist index.
	 */
	private int positionOffset;
	Playlist playlist;
	CacheController listLoader;
	/**
	 * The view fields are looked up lazily by id. onStop nulls seekBar and trackTitleView so that
	 * the next lookup finds the current views.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImageView;
	private ImageButton playButtonView;
	private ImageButton pauseButtonView;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * as StatusText, and the service receiver compares it with the no_track text.
	 */
	String statusText;
	/**
	 * Every dereference in this class is guarded either by a null check or by
	 * isPlayingCurrentPlaylist, which returns false while the field is null. onDestroy clears it.
	 */
	AudioService audioService;
	private Audio58456$AudioServiceReceiver trackReceiver;
	boolean cacheServiceBound;
	AudioCacheService audioCacheService;
	private Audio58456$SetRingtoneReceiver setRingtoneReceiver;
	int themeIndex;
	private PlayerType playerType;
	private Toast statusToast;
	/**
	 * serviceBound and bindRequested together stop onStart from binding twice while a bind is
	 * pending. onStop unbinds if either one is set and then clears both.
	 */
	boolean serviceBound;
	private boolean bindRequested;
	/**
	 * All four allow flags start true. They gate which context-menu entries are added and which of
	 * groups 1 to 4 onContextItemSelected acts on.
	 */
	private boolean allowRingtone;
	private boolean allowNotificationSound;
	private boolean allowAlarmSound;
	private boolean allowShare;
	private boolean showShareAction;
	boolean updateFlag;
	/**
	 * Created without a Looper argument, so it posts to the thread that constructs the activity.
	 * onPrepareDialog posts the track-info error tasks through it.
	 */
	private final Handler handler;
	/**
	 * Holds -1 until onCreate stores the default display's rotation.
	 */
	private int displayRotation;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * startBlinking starts it (the receivers do this for a paused service) and stopBlinking stops
	 * it. Its task is bound to this activity.
	 */
	ProgressTimer progressTimer;
	/**
	 * updateSeekBar posts this on the seek bar to run one second later while the service is
	 * playing.
	 */
	Runnable seekUpdate;

	/**
	 * Field defaults are set here instead of inline. The two service connections, the blink task
	 * and the progress task each receive this instance.
	 */
	public Audio58456()
	{
		this.themeIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.statusToast = null;
		this.serviceBound = false;
		this.bindRequested = false;
		this.allowRingtone = true;
		this.allowNotificationSound = true;
		this.allowAlarmSound = true;
		this.allowShare = true;
		this.showShareAction = true;
		this.updateFlag = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.audioServiceConnection = new Audio58456ServiceConnection(this);
		this.cacheServiceConnection = new Audio58456CacheConnection(this);
		this.progressTimer = new ProgressTimer(new Audio58456BlinkTask(this));
		this.seekUpdate = new Audio58456ProgressTask(this);
	}

	/**
	 * Uses the same formatter as updateSeekBar, so times from POSITION_CHANGED broadcasts and
	 * times read from the service look alike.
	 */
	static String formatTime(int paramInt)
	{
		return TimeFormatter.format(paramInt);
	}

	/**
	 * Builds the share text for one item: the title, then the non-empty artist, album and year in
	 * brackets joined by commas, then the URI for link items. Example: title Song, empty artist,
	 * album Live and year 1999 give Song (Live, 1999). With no title only the URI is used, with no
	 * link suffix, and a null item gives an empty string. The result always goes through the
	 * listening_to format.
	 */
	private String buildListeningToText(AudioItem paramAudioItem)
	{
		String localText;
		if (paramAudioItem != null)
		{
			localText = paramAudioItem.getTitle();
			if ((localText != null) && (localText.length() > 0))
			{
				String localArtist = paramAudioItem.getArtist();
				String localAlbum = paramAudioItem.getAlbum();
				String localYear = paramAudioItem.getYear();
				boolean hasArtist = (localArtist != null) && (localArtist.length() > 0);
				boolean hasAlbum = (localAlbum != null) && (localAlbum.length() > 0);
				boolean hasYear = (localYear != null) && (localYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					String localDetails = localText + " (";
					if (hasArtist)
					{
						localDetails = localDetails + localArtist;
						if (hasAlbum) {
							localDetails = localDetails + ", " + localAlbum;
						}
						if (hasYear) {
							localDetails = localDetails + ", " + localYear;
						}
					}
					else if (hasAlbum)
					{
						localDetails = localDetails + localAlbum;
						if (hasYear) {
							localDetails = localDetails + ", " + localYear;
						}
					}
					else if (hasYear)
					{
						localDetails = localDetails + localYear;
					}
					localText = localDetails + ")";
				}
				if (paramAudioItem.isLink())
				{
					if (localText.length() > 0) {
						localText = localText + " ";
					}
					localText = localText + paramAudioItem.getUri();
				}
			}
			else
			{
				String localUri = paramAudioItem.getUri();
				if ((localUri != null) && (localUri.length() > 0)) {
					localText = paramAudioItem.getUri();
				} else {
					localText = "";
				}
			}
		}
		else
		{
			localText = "";
		}
		return getString(R.string.listening_to, localText);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for TYPE_RINGTONE that the device has a phone; each failure
	 * shows a long toast and stops. On success SetRingtoneService gets the item, the playlist
	 * folder and the type, and it answers with broadcasts that the SetRingtoneReceiver registered
	 * in onStart listens for.
	 */
	private void setRingtone(int paramIndex, int paramType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem localAudioItem;
				if (this.playlist.isValidIndex(paramIndex)) {
					localAudioItem = this.playlist.getItem(paramIndex);
				} else {
					localAudioItem = null;
				}
				if (localAudioItem != null)
				{
					if (localAudioItem.getTrackType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(paramType)), Toast.LENGTH_LONG).show();
					}
					else if ((!hasTelephony()) && (paramType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent localIntent = new Intent(this, SetRingtoneService.class);
						localIntent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", localAudioItem);
						localIntent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
						localIntent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", paramType);
						startService(localIntent);
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(paramType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
	 * position that saveListPosition stored in the activity's preferences. A null list view
	 * returns before any of this, which leaves a pending autoplay still pending.
	 */
	private void refreshList(ListView paramListView)
	{
		if (paramListView == null) {
			return;
		}
		if (getListAdapter() == null)
		{
			setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio58456));
		}
		else
		{
			PlaylistAdapter localAdapter = (PlaylistAdapter)getListAdapter();
			if (localAdapter != null) {
				localAdapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
		if (localSharedPreferences != null)
		{
			int localIndex = localSharedPreferences.getInt("listIndex", 0);
			int localTop = localSharedPreferences.getInt("listTop", 0);
			getListView().setSelectionFromTop(localIndex, localTop);
		}
		// On a fresh start, begin playback unless the service is busy with this playlist
		if ((this.autoPlayPending) && (this.playlist != null) && (this.audioService != null))
		{
			boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
			// Example: if the service is stopped, track 0 plays; if it is paused on another
			// playlist, track 0 plays; if it is paused on this playlist or playing, nothing
			// changes. The flag is cleared in every case, but only once both a playlist and the
			// service exist, so a call made before the service binds keeps it pending.
			if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrent))) {
				playTrack(0);
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Static bridge that lets the receiver classes call the private method.
	 */
	static void refreshList(Audio58456 paramAudio, ListView paramListView)
	{
		paramAudio.refreshList(paramListView);
	}

	/**
	 * Any order other than SHUFFLE, including an unexpected one, shows the off icon. A missing
	 * indicator view is skipped.
	 */
	private void updateShuffleIndicator(PlayOrder paramPlayOrder)
	{
		ImageView localImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (localImageView != null)
		{
			switch (paramPlayOrder)
			{
			case SEQUENTIAL:
				localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist and then to the service's, persists it under
	 * PLAYLIST_MODE, and shows a toast when a message is given. Menu callers pass null to stay
	 * silent.
	 */
	private void setShuffleMode(PlayOrder paramPlayOrder, String paramString)
	{
		if (this.playlist != null)
		{
			this.playlist.setPlayOrder(paramPlayOrder);
			if (paramPlayOrder == PlayOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist localPlaylist;
		if (this.audioService != null) {
			localPlaylist = this.audioService.getPlaylist();
		} else {
			localPlaylist = null;
		}
		if (localPlaylist != null)
		{
			localPlaylist.setPlayOrder(paramPlayOrder);
			// The service's list is reshuffled only if it does not already share the activity
			// list's order, so a service list that already matches the freshly shuffled activity
			// list keeps that order. With no activity playlist it is always shuffled.
			if ((paramPlayOrder == PlayOrder.SHUFFLE) && ((this.playlist == null) || (!localPlaylist.hasSameOrder(this.playlist)))) {
				localPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(paramPlayOrder);
		SharedPreferences localSharedPreferences = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString("PLAYLIST_MODE", paramPlayOrder.name());
				localEditor.commit();
			}
		}
		if ((paramString != null) && (paramString.length() > 0)) {
			showToast(paramString);
		}
	}

	private void updateRepeatIndicator(RepeatMode paramRepeatMode)
	{
		ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (localImageView != null)
		{
			switch (paramRepeatMode)
			{
			case OFF:
				localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Works like setShuffleMode but for repeat. The service gets the mode before the activity's
	 * playlist, and then the indicator, the REPEAT_MODE preference and the optional toast follow.
	 */
	private void setSpecificRepeatMode(RepeatMode paramRepeatMode, String paramString)
	{
		if (this.audioService != null) {
			this.audioService.setRepeatMode(paramRepeatMode);
		}
		if (this.playlist != null) {
			this.playlist.setRepeatMode(paramRepeatMode);
		}
		updateRepeatIndicator(paramRepeatMode);
		SharedPreferences localSharedPreferences = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
				localEditor.commit();
			}
		}
		if ((paramString != null) && (paramString.length() > 0)) {
			showToast(paramString);
		}
	}

	/**
	 * One Toast is created lazily and reused, with its text replaced on every call. Null or empty
	 * messages show nothing.
	 */
	private void showToast(String paramString)
	{
		if ((paramString != null) && (paramString.length() > 0))
		{
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", 0);
			}
			if (this.statusToast != null)
			{
				this.statusToast.setText(paramString);
				this.statusToast.show();
			}
		}
	}

	/**
	 * When both buttons are found, exactly one is visible. Pause shows only when the argument is
	 * true and the service is playing this playlist; play shows otherwise. Example: true while the
	 * service plays another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean paramBoolean)
	{
		boolean isPlaying = (paramBoolean) && (isPlayingCurrentPlaylist());
		if (this.playButtonView == null) {
			this.playButtonView = ((ImageButton)findViewById(R.id.play));
		}
		if (this.playButtonView != null)
		{
			if (isPlaying) {
				this.playButtonView.setVisibility(View.GONE);
			} else {
				this.playButtonView.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButtonView == null) {
			this.pauseButtonView = ((ImageButton)findViewById(R.id.pause));
		}
		if (this.pauseButtonView != null)
		{
			if (isPlaying) {
				this.pauseButtonView.setVisibility(View.VISIBLE);
			} else {
				this.pauseButtonView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is available, the URI is non-empty, and a file exists at
	 * the path the cache service derives from that URI.
	 */
	static boolean isCached(Audio58456 paramAudio, String paramString)
	{
		return (paramAudio.audioCacheService != null) && (paramString != null) && (paramString.length() > 0)
			&& (new File(paramAudio.audioCacheService.getFilePath(paramString)).exists());
	}

	/**
	 * The index is set even when nothing is played. Playback needs an adapter item at that index
	 * and the service: the playlist is handed over, auto-resume is turned off, and a play intent
	 * with TRACK_INDEX is sent. If the service is not bound yet, the same intent is also used to
	 * bind.
	 */
	private void playTrack(int paramInt)
	{
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(paramInt);
		}
		if (((AudioItem)getListAdapter().getItem(paramInt) != null) && (this.audioService != null))
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.refresh();
			this.audioService.setAutoResume(false);
			Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			localIntent.putExtra("com.prilezo.english.extra.TRACK_INDEX", paramInt);
			startService(localIntent);
			// Dropping the cached view makes updateSeekBar, which sets the title only when this
			// field is null, refresh the title from the service's now-playing text.
			this.trackTitleView = null;
			if (!this.serviceBound)
			{
				this.bindRequested = true;
				bindService(localIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track and state
	static void syncServicePlaylist(Audio58456 paramAudio, Playlist paramPlaylist)
	{
		// If the service has no playlist, the given one is simply handed over. If the service
		// holds a different instance that is not the same playlist, nothing is handed over.
		if ((paramAudio.audioService != null) && (paramPlaylist != null))
		{
			Playlist localServicePlaylist = paramAudio.audioService.getPlaylist();
			if (localServicePlaylist != null)
			{
				Playlist.prepare();
				// Both callers in the playlist receiver first assign paramAudio.playlist to the
				// new playlist, so this asks whether the service already holds that instance. If
				// it does, no index needs carrying over.
				if (!localServicePlaylist.isSameInstance((Object)paramAudio.playlist))
				{
					if (!localServicePlaylist.isSamePlaylist(paramPlaylist)) {
						return;
					}
					int localIndex = localServicePlaylist.getCurrentIndex();
					// The service's current index is kept if it still points at the item being
					// played. Otherwise the played item is looked up in the new playlist, first as
					// an item and then by URI. Example: the current index is 4 but the playing
					// item sits at 6 in the new playlist, so 6 becomes current.
					if ((localIndex == -1) || (!AudioItem.isSame(localServicePlaylist.getItem(localIndex), paramAudio.audioService.getCurrentItem())))
					{
						AudioItem localAudioItem = paramAudio.audioService.getCurrentItem();
						if (localAudioItem != null)
						{
							localIndex = paramPlaylist.indexOf(localAudioItem);
							if (localIndex == -1) {
								localIndex = paramPlaylist.indexOfUri(localAudioItem.getUri());
							}
						}
						else
						{
							localIndex = -1;
						}
					}
					if (paramPlaylist.isValidIndex(localIndex)) {
						paramPlaylist.setCurrentIndex(localIndex);
					}
				}
				// The player state is copied whenever the service had a playlist, including when
				// it held the same instance.
				paramPlaylist.setPlayerState(paramAudio.audioService.getState());
			}
			paramAudio.audioService.setPlaylist(paramPlaylist);
			paramAudio.audioService.refresh();
		}
	}

	static void updatePlayPauseButtons(Audio58456 paramAudio, boolean paramBoolean)
	{
		paramAudio.updatePlayPauseButtons(paramBoolean);
	}

	/**
	 * As in setCurrentTime and setTrackTitle, the view is found once by id and cached. In a layout
	 * without it, the call does nothing.
	 */
	private void setTotalTime(String paramString)
	{
		if (this.totalTimeView == null) {
			this.totalTimeView = ((TextView)findViewById(R.id.time_total));
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(paramString);
		}
	}

	/**
	 * Any type but RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM throws.
	 */
	private String getRingtoneTypeName(int paramInt)
	{
		String str;
		switch (paramInt)
		{
		case RingtoneManager.TYPE_RINGTONE:
			str = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			str = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			str = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + paramInt);
		}
		return str;
	}

	/**
	 * Filling currentTimeView here is also what lets stopBlinking act, because that method does
	 * nothing while the field is null.
	 */
	private void setCurrentTime(String paramString)
	{
		if (this.currentTimeView == null) {
			this.currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(paramString);
		}
	}

	/**
	 * This and the other static clear and reset helpers set one field of the given activity and
	 * return the value written: null, 0 or false.
	 */
	static AudioItem clearTrackInfoItem(Audio58456 paramAudio)
	{
		paramAudio.trackInfoItem = null;
		return null;
	}

	/**
	 * statusText is updated before the view lookup, so the text is kept for the bundle and for the
	 * receiver's checks even when no title view exists.
	 */
	final void setTrackTitle(String paramString)
	{
		this.statusText = paramString;
		if (this.trackTitleView == null) {
			this.trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(paramString);
		}
	}

	static boolean isAutoResume()
	{
		return autoResume;
	}

	static int resetTrackInfoScroll(Audio58456 paramAudio)
	{
		paramAudio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Publishes a named playlist, built without tracks and carrying the current modes, as the
	 * manager's current playlist. It then asks the manager service to fill it from the four track
	 * resource arrays and save it as Audio58456_playlist.json, and shows the refresh spinner. The
	 * activity's own playlist is not replaced here; the PLAYLIST_EXPANDED broadcast does that. If
	 * building fails, the existing playlist is shown again.
	 */
	final void expandPlaylist()
	{
		Intent localIntent = new Intent("com.prilezo.english.Audio58456.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio58456_PlaylistManager.class);
		Playlist localPlaylist = new PlaylistExpander(this).setName("Audio58456/playlist_451449_492409_58456")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		if (localPlaylist != null)
		{
			Audio58456_PlaylistManager.setCurrentPlaylist(localPlaylist);
			localIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58456_track_files);
			localIntent.putExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58456_track_titles);
			localIntent.putExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58456_track_descriptions);
			localIntent.putExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58456_track_types);
			localIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58456_playlist.json");
			localIntent.putExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(localIntent);
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	static TrackInfoTask clearTrackInfoTask(Audio58456 paramAudio)
	{
		paramAudio.trackInfoTask = null;
		return null;
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default, so a missing key yields OFF, and valueOf throws
	 * if the stored name is not a constant. The playlist, service and OFF fallbacks apply only
	 * when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode localRepeatMode = null;
		SharedPreferences localSharedPreferences = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if (localSharedPreferences != null) {
			localRepeatMode = RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (localRepeatMode == null) {
			if (this.playlist != null) {
				localRepeatMode = this.playlist.getRepeatMode();
			} else if (this.audioService != null) {
				localRepeatMode = this.audioService.getRepeatMode();
			} else {
				localRepeatMode = RepeatMode.OFF;
			}
		}
		return localRepeatMode;
	}

	/**
	 * Follows the same pattern as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlaylistMode()
	{
		PlayOrder localPlayOrder = null;
		SharedPreferences localSharedPreferences = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
		if (localSharedPreferences != null) {
			localPlayOrder = PlayOrder.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (localPlayOrder == null) {
			if (this.playlist != null) {
				localPlayOrder = this.playlist.getPlayOrder();
			} else if (this.audioService != null) {
				localPlayOrder = this.audioService.getPlayOrder();
			} else {
				localPlayOrder = PlayOrder.SEQUENTIAL;
			}
		}
		return localPlayOrder;
	}

	/**
	 * Stores the first visible row and its top offset in pixels. For example, row 12 scrolled 30
	 * px past the top saves listIndex 12 and listTop -30, which refreshList passes to
	 * setSelectionFromTop. playerState and currentTrack are written only when a playlist exists.
	 */
	private void saveListPosition()
	{
		int localFirstVisible = getListView().getFirstVisiblePosition();
		View localView = getListView().getChildAt(0);
		int localTop = localView == null ? 0 : localView.getTop();
		SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
		if (localSharedPreferences != null)
		{
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null)
			{
				localEditor.putInt("listIndex", localFirstVisible);
				localEditor.putInt("listTop", localTop);
				if (this.playlist != null)
				{
					localEditor.putString("playerState", this.playlist.getPlayerState().name());
					localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				localEditor.commit();
			}
		}
	}

	static void setCurrentTime(Audio58456 paramAudio, String paramString)
	{
		paramAudio.setCurrentTime(paramString);
	}

	/**
	 * False whenever the service or the playlist is null. Otherwise Playlist.isSamePlaylist
	 * decides whether they match.
	 */
	final boolean isPlayingCurrentPlaylist()
	{
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Does nothing while currentTimeView has not been looked up, which leaves the timer running in
	 * that case.
	 */
	static void stopBlinking(Audio58456 paramAudio)
	{
		if ((paramAudio.progressTimer != null) && (paramAudio.currentTimeView != null))
		{
			paramAudio.progressTimer.stop();
			paramAudio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts as
	 * none. No telephony hides the ringtone entry and blocks TYPE_RINGTONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The text comes first from the prepared service's now-playing text, skipping the no_track
	 * placeholder, plus a link's URI. Failing that it comes from the playlist's current item
	 * through buildListeningToText, and if it is still empty, from the app title. Example: a
	 * service that is not prepared and a playlist index of -1 give the listening_to text with the
	 * app title.
	 */
	private Intent getShareIntent()
	{
		String str1 = "";
		if ((this.audioService != null) && (this.audioService.isPrepared()))
		{
			String str2 = this.audioService.getNowPlayingText();
			if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track)))) {
				str1 = getString(R.string.listening_to, str2);
			}
			AudioItem localAudioItem = this.audioService.getCurrentItem();
			if ((localAudioItem != null) && (localAudioItem.isLink()))
			{
				if (str1.length() > 0) {
					str1 = str1 + " ";
				}
				str1 = str1 + localAudioItem.getUri();
			}
		}
		else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
		{
			str1 = buildListeningToText(this.playlist.getCurrentItem());
		}
		String localText = str1.length() == 0 ? getString(R.string.listening_to, MenuHelper.getAppTitle(this, this.themeIndex)) : str1;
		Intent localIntent = new Intent("android.intent.action.SEND");
		localIntent.setType("text/plain");
		localIntent.putExtra("android.intent.extra.TEXT", localText);
		return localIntent;
	}

	/**
	 * Before the options menu exists, the request is remembered in startProgressWhenActionReady.
	 * That flag is saved in the bundle and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (this.refreshMenuItem != null)
		{
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenActionReady = false;
		}
		else
		{
			this.startProgressWhenActionReady = true;
		}
	}

	/**
	 * Unlike updateSeekBar, this keeps an existing seekBar reference and looks one up only when
	 * the field is null.
	 */
	static void resetSeekBar(Audio58456 paramAudio)
	{
		if (paramAudio.seekBar == null) {
			paramAudio.seekBar = ((SeekBar)paramAudio.findViewById(R.id.seekbar));
		}
		if (paramAudio.seekBar != null) {
			paramAudio.seekBar.setProgress(0);
		}
		paramAudio.setCurrentTime("0:00");
	}

	/**
	 * Clearing the flag as well stops a later onCreateOptionsMenu from turning the spinner back
	 * on.
	 */
	final void hideRefreshProgress()
	{
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.startProgressWhenActionReady = false;
	}

	/**
	 * Finds the seek bar again on each call and enables it only while the service plays this
	 * playlist. When the service is prepared, the maximum becomes the duration, the progress and
	 * time come from the position, and the total comes from the duration; a -1 position or
	 * duration shows 0:00. Example: position -1 and duration 90000 give progress 0 and maximum
	 * 90000. While playing, seekUpdate is posted to run one second later.
	 */
	final void updateSeekBar()
	{
		this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if (this.seekBar != null)
		{
			if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared())
				{
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int localPosition = this.audioService.getPosition();
					if (localPosition != -1)
					{
						this.seekBar.setProgress(localPosition);
						setCurrentTime(TimeFormatter.format(localPosition));
					}
					else
					{
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int localDuration = this.audioService.getDuration();
					if (localDuration != -1) {
						setTotalTime(TimeFormatter.format(localDuration));
					} else {
						setTotalTime("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.seekUpdate, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new Audio58456SeekListener(this));
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The intent carries only the filename. The playlist reaches the manager through
	 * setCurrentPlaylist, which is called before the service is started.
	 */
	final void savePlaylist()
	{
		Intent localIntent = new Intent("com.prilezo.english.Audio58456.PlaylistManager.action.SAVE", null, this,
				Audio58456_PlaylistManager.class);
		localIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58456_playlist.json");
		Audio58456_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(localIntent);
	}

	/**
	 * Does nothing without a timer. Unlike stopBlinking, it does not need the time view.
	 */
	static void startBlinking(Audio58456 paramAudio)
	{
		if (paramAudio.progressTimer != null) {
			paramAudio.progressTimer.start();
		}
	}

	/**
	 * Both indicators follow the stored preferences, not the playlist's own modes.
	 */
	static void updateIndicators(Audio58456 paramAudio)
	{
		paramAudio.updateShuffleIndicator(paramAudio.getPlaylistMode());
		paramAudio.updateRepeatIndicator(paramAudio.getRepeatMode());
	}

	static void playFirstTrack(Audio58456 paramAudio)
	{
		paramAudio.playTrack(0);
	}

	static boolean clearAutoPlay(Audio58456 paramAudio)
	{
		paramAudio.autoPlayPending = false;
		return false;
	}

	static CacheController clearListLoader(Audio58456 paramAudio)
	{
		paramAudio.listLoader = null;
		return null;
	}

	@Override
	protected void onActivityResult(int paramRequestCode, int paramResultCode, Intent paramIntent)
	{
		super.onActivityResult(paramRequestCode, paramResultCode, paramIntent);
	}

	/**
	 * The tracker is told of the back press before super.onBackPressed, which by default finishes
	 * the activity.
	 */
	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id, and ignores a null view. Play hands the playlist to the
	 * service, sends the playlist's current index as TRACK_INDEX (or 0 without a playlist) with
	 * PLAYER_TYPE 0, and records an analytics play.
	 */
	@Override
	public void onClick(View paramView)
	{
		if (paramView == null) {
			return;
		}
		int i1 = paramView.getId();
		if (i1 == R.id.play)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.refresh();
				Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				localIntent.putExtra("com.prilezo.english.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				localIntent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
				startService(localIntent);
				Analytics.trackEvent("Audio", "Play", "Audio58456");
			}
		}
		else if (i1 == R.id.pause)
		{
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (i1 == R.id.stop)
		{
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (i1 == R.id.prev)
		{
			// Prev and next go to the service only while it plays this playlist. Otherwise they
			// just move the playlist's current index and redraw the list, without playing
			// anything.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				BaseAdapter localBaseAdapter = (BaseAdapter)getListAdapter();
				if (localBaseAdapter != null) {
					localBaseAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (i1 == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				this.playlist.next(AdvanceMode.MANUAL);
				BaseAdapter localBaseAdapter = (BaseAdapter)getListAdapter();
				if (localBaseAdapter != null) {
					localBaseAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (i1 == R.id.indicator_shuffle_box)
		{
			// Shuffle toggles from the stored order: SEQUENTIAL turns it on, and any other order
			// turns it off.
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
				setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (i1 == R.id.indicator_repeat_box)
		{
			RepeatMode localRepeatMode = getRepeatMode();
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
			// for each new mode.
			switch (localRepeatMode)
			{
			case OFF:
				setSpecificRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setSpecificRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setSpecificRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The menu item id is the row position set in onCreateContextMenu, and the group id names the
	 * action. Items with id -1 and unknown groups go to the superclass. Every handled group
	 * returns true, even when its guard blocks the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem paramMenuItem)
	{
		int i2 = paramMenuItem.getItemId();
		boolean handled;
		if (i2 != -1)
		{
			// Example: positionOffset 0 and row 3 give playlist index 3.
			int i3 = this.positionOffset + i2;
			switch (paramMenuItem.getGroupId())
			{
			case 1:
				if (this.allowRingtone) {
					setRingtone(i3, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (this.allowNotificationSound) {
					setRingtone(i3, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (this.allowAlarmSound) {
					setRingtone(i3, RingtoneManager.TYPE_ALARM);
				}
				break;
			// When allowShare is set, shares the long-pressed item's text, falling back to the app
			// title when that text is empty. A missing playlist or item shows a toast instead.
			case 4:
				if (this.allowShare)
				{
					Intent localIntent;
					if (this.playlist != null)
					{
						AudioItem localAudioItem = this.playlist.getItem(i3);
						if (localAudioItem != null)
						{
							String str2 = buildListeningToText(localAudioItem);
							String str3 = str2.length() == 0
									? getString(R.string.listening_to, MenuHelper.getAppTitle(this, this.themeIndex))
									: str2;
							localIntent = new Intent("android.intent.action.SEND");
							localIntent.setType("text/plain");
							localIntent.putExtra("android.intent.extra.TEXT", str3);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							localIntent = null;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						localIntent = null;
					}
					if (localIntent != null) {
						startActivity(localIntent);
					}
				}
				break;
			case 6:
				if (this.playlist != null)
				{
					AudioItem localAudioItem = this.playlist.getItem(i3);
					if (localAudioItem != null)
					{
						localAudioItem.getTrackType().isLiveStream();
						this.trackInfoItem = localAudioItem;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download only items that are downloadable and not live streams.
			// They go directly through a bound cache service, or else start it with a DOWNLOAD
			// intent. 11 asks for autoplay and is counted as a play; 12 does neither.
			case 11:
				if (this.playlist != null)
				{
					AudioItem localAudioItem = this.playlist.getItem(i3);
					if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.getTrackType().isLiveStream()))
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(localAudioItem.getUri(), false, true);
						}
						else
						{
							Intent localIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							localIntent.putExtra("com.prilezo.english.extra.FROM_URI", localAudioItem.getUri());
							localIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", true);
							startService(localIntent);
						}
						Analytics.trackEvent("Audio", "Play", "Audio58456");
					}
				}
				break;
			case 12:
				if (this.playlist != null)
				{
					AudioItem localAudioItem = this.playlist.getItem(i3);
					if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.getTrackType().isLiveStream()))
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.download(localAudioItem.getUri(), false, false);
						}
						else
						{
							Intent localIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							localIntent.putExtra("com.prilezo.english.extra.FROM_URI", localAudioItem.getUri());
							localIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", false);
							startService(localIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if ((this.playlist != null) && (this.audioCacheService != null))
				{
					AudioItem localAudioItem = this.playlist.getItem(i3);
					if (localAudioItem != null) {
						this.audioCacheService.cancelDownload(localAudioItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(i3);
				Analytics.trackEvent("Audio", "Play", "Audio58456");
				break;
			case 15:
				playTrack(i3);
				Analytics.trackEvent("Audio", "Play", "Audio58456");
				break;
			// Pause and stop (groups 16 and 17) act only when the item is the current one of the
			// playlist the service is playing, and they turn auto-resume off first.
			case 16:
				if ((this.audioService != null) && (this.playlist != null)
						&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i3)))
				{
					this.audioService.refresh();
					this.audioService.setAutoResume(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if ((this.audioService != null) && (this.playlist != null)
						&& (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i3)))
				{
					this.audioService.refresh();
					this.audioService.setAutoResume(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// Resets the playback position to 0 and needs both the service and a playlist. The
			// current track of the service's playlist is also seeked to 0, while any other track
			// only has its stored cache progress reset, which needs the cache service. The list is
			// redrawn only when something was reset.
			case 18:
				if ((this.audioService != null) && (this.playlist != null))
				{
					boolean positionReset;
					if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i3)))
					{
						this.audioService.refresh();
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUriAt(i3), 0);
						}
						positionReset = true;
					}
					else if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress(this.playlist.getUriAt(i3), 0);
						positionReset = true;
					}
					else
					{
						positionReset = false;
					}
					if (positionReset)
					{
						BaseAdapter localBaseAdapter = (BaseAdapter)getListAdapter();
						if (localBaseAdapter != null) {
							localBaseAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly through a bound cache service, or by starting that
			// service with a DELETE intent.
			case 19:
				if (this.playlist != null)
				{
					AudioItem localAudioItem = this.playlist.getItem(i3);
					if (localAudioItem != null)
					{
						if (this.audioCacheService != null)
						{
							this.audioCacheService.deleteCachedFile(localAudioItem.getUri());
						}
						else
						{
							Intent localIntent = new Intent("com.prilezo.english.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							localIntent.putExtra("com.prilezo.english.extra.FROM_URI", localAudioItem.getUri());
							startService(localIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(paramMenuItem);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(paramMenuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		setContentView(R.layout.audio_list);
		// The controls stub is inflated once, and its title gets a fixed grey. A failed inflate
		// hides the stub.
		ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (localViewStub != null)
		{
			localViewStub.setLayoutResource(R.layout.music_controls);
			localViewStub.setInflatedId(-1);
			View localControls = localViewStub.inflate();
			if (localControls == null)
			{
				localViewStub.setVisibility(View.GONE);
			}
			else
			{
				TextView localTitleView = (TextView)localControls.findViewById(R.id.track_title);
				if (localTitleView != null)
				{
					try
					{
						localTitleView.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException localIllegalArgumentException)
					{
						// keep the default text colour
					}
				}
			}
		}
		if (this.playButtonView == null) {
			this.playButtonView = ((ImageButton)findViewById(R.id.play));
		}
		if (this.playButtonView != null) {
			this.playButtonView.setOnClickListener(this);
		}
		if (this.pauseButtonView == null) {
			this.pauseButtonView = ((ImageButton)findViewById(R.id.pause));
		}
		if (this.pauseButtonView != null) {
			this.pauseButtonView.setOnClickListener(this);
		}
		ImageButton prevBtnView = (ImageButton)findViewById(R.id.prev);
		if (prevBtnView != null) {
			prevBtnView.setOnClickListener(this);
		}
		ImageButton nextBtnView = (ImageButton)findViewById(R.id.next);
		if (nextBtnView != null) {
			nextBtnView.setOnClickListener(this);
		}
		View shuffleModeView = findViewById(R.id.indicator_shuffle_box);
		if (shuffleModeView != null) {
			shuffleModeView.setOnClickListener(this);
		}
		View repeatModeView = findViewById(R.id.indicator_repeat_box);
		if (repeatModeView != null) {
			repeatModeView.setOnClickListener(this);
		}
		Analytics.init(this);
		// -1 means the theme has not been resolved yet.
		if (this.themeIndex == -1) {
			this.themeIndex = MenuHelper.getThemeId(this);
		}
		ActionBar localActionBar = getSupportActionBar();
		if (localActionBar != null)
		{
			MenuHelper.setupActionBar(localActionBar, false, actionBarHelper.shouldUseHomeAsUp(this, "list"));
			MenuHelper.applyTheme(this, localActionBar, this.themeIndex);
		}
		ListView localListView = getListView();
		registerForContextMenu(localListView);
		this.backgroundImageView = ((ImageView)findViewById(R.id.background_image));
		if (this.backgroundImageView != null) {
			ImageLoader.loadBackground(this.backgroundImageView, getResources(), R.drawable.audio58456_background_image);
		}
		boolean trackInfoActive;
		// Restores track-info, title and menu flags from the bundle. trackInfoActive is true while
		// an item was being fetched or its info was showing.
		if (paramBundle != null)
		{
			this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
			this.trackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
			trackInfoActive = (this.trackInfoItem != null) || (this.showingTrackInfo);
			this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
			this.trackInfoYear = paramBundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
			this.statusText = paramBundle.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenActionReady = paramBundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}
		// Autoplay is armed only on a fresh start, so recreating the activity with saved state
		// does not start playback.
		this.autoPlayPending = (paramBundle == null);
		// When the manager is idle, an expandable track list starts a LOAD of the saved JSON file
		// and waits for its broadcast, while a plain list is built here from the resource arrays
		// and shown at once. When the manager is busy, the playlist arrives later through its
		// broadcasts, and only the menu flags and spinner are set here.
		if (!Audio58456_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio58456_track_types, R.array.Audio58456_track_files);
			if (this.playlistIsExpandable)
			{
				this.needRefreshAction = true;
				// a saved playlist older than a day is reloaded, unless track info is on screen
				long localMaxAge = (!this.showingTrackInfo) && (!trackInfoActive) ? 86400000L : 0L;
				Intent localIntent = new Intent("com.prilezo.english.Audio58456.PlaylistManager.action.LOAD", null,
						this, Audio58456_PlaylistManager.class);
				localIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58456_playlist.json");
				localIntent.putExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", localMaxAge);
				startService(localIntent);
			}
			else
			{
				this.playlist = new PlaylistExpander(this).setName("Audio58456/playlist_451449_492409_58456")
						.setTracks(this, R.array.Audio58456_track_files, R.array.Audio58456_track_titles,
								R.array.Audio58456_track_descriptions, R.array.Audio58456_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				refreshList(localListView);
			}
		}
		else
		{
			if (paramBundle == null)
			{
				// With saved state these flags were already restored from the bundle, so they are
				// recomputed only on a fresh start.
				this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio58456_track_types, R.array.Audio58456_track_files);
				this.needRefreshAction = this.playlistIsExpandable;
			}
			if (Audio58456_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.init();
		StartupHelper.init(this);
		Display localDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (localDisplay != null) {
			this.displayRotation = localDisplay.getRotation();
		}
	}

	/**
	 * Item ids are the raw row position, not the playlist index, and onContextItemSelected adds
	 * positionOffset back. Track info is offered only when the item exists and the ringtone entry
	 * only on a device with telephony. Nothing is added for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo)
	{
		super.onCreateContextMenu(paramContextMenu, paramView, paramContextMenuInfo);
		AdapterView.AdapterContextMenuInfo localAdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)paramContextMenuInfo;
		int i1 = localAdapterContextMenuInfo.position + this.positionOffset;
		if ((this.playlist != null) && (this.playlist.isValidIndex(i1)))
		{
			AudioItem localAudioItem = this.playlist.getItem(i1);
			if (localAudioItem != null)
			{
				paramContextMenu.setHeaderTitle(localAudioItem.getTitle());
				paramContextMenu.add(6, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((this.allowRingtone) && (hasTelephony())) {
				paramContextMenu.add(1, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.allowNotificationSound) {
				paramContextMenu.add(2, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.allowAlarmSound) {
				paramContextMenu.add(3, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.allowShare) {
				paramContextMenu.add(4, localAdapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 2 inflates the track-info view and keeps it in currentPlaylistView. Dialog 3 is an
	 * indeterminate progress dialog whose fetch starts in onPrepareDialog, so a new fetch starts
	 * each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int paramInt)
	{
		Dialog localDialog;
		switch (paramInt)
		{
		case 0:
			localDialog = DialogHelper.createDialog(this);
			break;
		case 2:
			this.currentPlaylistView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			localDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.currentPlaylistView)
					.setPositiveButton(android.R.string.ok, new Audio58456DismissClickListener(this))
					.setOnCancelListener(new Audio58456DismissCancelListener(this)).create();
			break;
		case 3:
		{
			ProgressDialog localProgressDialog = new ProgressDialog(this);
			localDialog = localProgressDialog;
			localProgressDialog.setMessage(getString(R.string.getting_track_info));
			localProgressDialog.setIndeterminate(true);
			localProgressDialog.setOnCancelListener(new Audio58456MetadataCancelListener(this));
			break;
		}
		default:
			localDialog = super.onCreateDialog(paramInt);
			break;
		}
		return localDialog;
	}

	/**
	 * The share provider receives the intent built now, when the menu is created. The refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested earlier is applied once
	 * that item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu)
	{
		MenuInflater localMenuInflater = getSupportMenuInflater();
		localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
		if (this.showShareAction)
		{
			MenuItem localMenuItem = paramMenu.findItem(R.id.share);
			if (localMenuItem != null)
			{
				ShareActionProvider localShareActionProvider = (ShareActionProvider)localMenuItem.getActionProvider();
				localShareActionProvider.setShareHistoryFileName("share_history.xml");
				localShareActionProvider.setShareIntent(getShareIntent());
			}
		}
		else
		{
			paramMenu.removeItem(R.id.share);
		}
		MenuHelper.addCommonItems(localMenuInflater, paramMenu);
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
			if (this.startProgressWhenActionReady) {
				showRefreshProgress();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			paramMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(paramMenu);
	}

	/**
	 * Calls cancel(true) on any track-info task, then drops the references to the service, the
	 * item and the background image drawables.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService localAudioService = this.audioService;
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		if (this.backgroundImageView != null)
		{
			this.backgroundImageView.setImageDrawable(null);
			this.backgroundImageView.setBackgroundDrawable(null);
			this.backgroundImageView = null;
		}
	}

	/**
	 * Taps map to playlist indices through positionOffset. A negative index is skipped, but the
	 * superclass is always called.
	 */
	@Override
	protected void onListItemClick(ListView paramListView, View paramView, int paramInt, long paramLong)
	{
		int i2 = this.positionOffset + paramInt;
		if (i2 >= 0)
		{
			playTrack(i2);
			Analytics.trackEvent("Audio", "Play", "Audio58456");
		}
		super.onListItemClick(paramListView, paramView, paramInt, paramLong);
	}

	/**
	 * Shuffle items return false after applying the order, so the item is also offered to
	 * MenuHelper and the superclass. Repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem)
	{
		boolean handled;
		switch (paramMenuItem.getItemId())
		{
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio58456");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			startActivity(getShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null)
			{
				setSpecificRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null)
			{
				setSpecificRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null)
			{
				setSpecificRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.goto_current_track:
			if (this.playlist != null) {
				AudioService localAudioService = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// Unhandled items go to MenuHelper first and reach the superclass only if MenuHelper also
		// returns false.
		return handled || MenuHelper.handleOptionsItem(this, paramMenuItem) || super.onOptionsItemSelected(paramMenuItem);
	}

	/**
	 * The list position is saved on every pause, so refreshList can restore it in a later
	 * creation.
	 */
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Dialog 2 fills its rows from the TrackInfo strings. Dialog 3 starts a fetch for
	 * trackInfoItem chosen by its type: a DownloadTask on the URI for live streams, a MetadataTask
	 * on an asset file descriptor for assets, and a RemoteTrackInfoTask on the URI otherwise.
	 */
	@Override
	protected void onPrepareDialog(int paramInt, Dialog paramDialog)
	{
		super.onPrepareDialog(paramInt, paramDialog);
		if (paramInt == 2)
		{
			if ((this.showingTrackInfo) && (this.currentPlaylistView != null))
			{
				TextView localTitleText = (TextView)this.currentPlaylistView.findViewById(R.id.title_text);
				if (localTitleText != null)
				{
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
						localTitleText.setText(this.trackInfoTitle);
					} else {
						localTitleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View localArtistHeading = this.currentPlaylistView.findViewById(R.id.artist_heading);
				View localArtistLine = this.currentPlaylistView.findViewById(R.id.artist_line);
				TextView localArtistText = (TextView)this.currentPlaylistView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
				{
					if (localArtistHeading != null) {
						localArtistHeading.setVisibility(View.VISIBLE);
					}
					if (localArtistLine != null) {
						localArtistLine.setVisibility(View.VISIBLE);
					}
					if (localArtistText != null)
					{
						localArtistText.setText(this.trackInfoArtist);
						localArtistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (localArtistHeading != null) {
						localArtistHeading.setVisibility(View.GONE);
					}
					if (localArtistLine != null) {
						localArtistLine.setVisibility(View.GONE);
					}
					if (localArtistText != null) {
						localArtistText.setVisibility(View.GONE);
					}
				}
				View localAlbumHeading = this.currentPlaylistView.findViewById(R.id.album_heading);
				View localAlbumLine = this.currentPlaylistView.findViewById(R.id.album_line);
				TextView localAlbumText = (TextView)this.currentPlaylistView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
				{
					if (localAlbumHeading != null) {
						localAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (localAlbumLine != null) {
						localAlbumLine.setVisibility(View.VISIBLE);
					}
					if (localAlbumText != null)
					{
						localAlbumText.setText(this.trackInfoAlbum);
						localAlbumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (localAlbumHeading != null) {
						localAlbumHeading.setVisibility(View.GONE);
					}
					if (localAlbumLine != null) {
						localAlbumLine.setVisibility(View.GONE);
					}
					if (localAlbumText != null) {
						localAlbumText.setVisibility(View.GONE);
					}
				}
				View localYearHeading = this.currentPlaylistView.findViewById(R.id.year_heading);
				View localYearLine = this.currentPlaylistView.findViewById(R.id.year_line);
				TextView localYearText = (TextView)this.currentPlaylistView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
				{
					if (localYearHeading != null) {
						localYearHeading.setVisibility(View.VISIBLE);
					}
					if (localYearLine != null) {
						localYearLine.setVisibility(View.VISIBLE);
					}
					if (localYearText != null)
					{
						localYearText.setText(this.trackInfoYear);
						localYearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (localYearHeading != null) {
						localYearHeading.setVisibility(View.GONE);
					}
					if (localYearLine != null) {
						localYearLine.setVisibility(View.GONE);
					}
					if (localYearText != null) {
						localYearText.setVisibility(View.GONE);
					}
				}
				View localShoutcastHeading = this.currentPlaylistView.findViewById(R.id.shoutcast_heading);
				View localShoutcastLine = this.currentPlaylistView.findViewById(R.id.shoutcast_line);
				TextView localShoutcastText = (TextView)this.currentPlaylistView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
				{
					if (localShoutcastHeading != null) {
						localShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (localShoutcastLine != null) {
						localShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (localShoutcastText != null)
					{
						localShoutcastText.setText(this.trackInfoShoutcast);
						localShoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (localShoutcastHeading != null) {
						localShoutcastHeading.setVisibility(View.GONE);
					}
					if (localShoutcastLine != null) {
						localShoutcastLine.setVisibility(View.GONE);
					}
					if (localShoutcastText != null) {
						localShoutcastText.setVisibility(View.GONE);
					}
				}
				View localDescriptionHeading = this.currentPlaylistView.findViewById(R.id.description_heading);
				View localDescriptionLine = this.currentPlaylistView.findViewById(R.id.description_line);
				TextView localDescriptionText = (TextView)this.currentPlaylistView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
				{
					if (localDescriptionHeading != null) {
						localDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (localDescriptionLine != null) {
						localDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (localDescriptionText != null)
					{
						localDescriptionText.setText(this.trackInfoDescription);
						localDescriptionText.setVisibility(View.VISIBLE);
						ScrollView localScrollView = (ScrollView)this.currentPlaylistView.findViewById(R.id.scrollview);
						if (localScrollView != null) {
							localScrollView.post(new Audio58456ScrollTask(this, localScrollView));
						}
					}
				}
				else
				{
					if (localDescriptionHeading != null) {
						localDescriptionHeading.setVisibility(View.GONE);
					}
					if (localDescriptionLine != null) {
						localDescriptionLine.setVisibility(View.GONE);
					}
					if (localDescriptionText != null) {
						localDescriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (paramInt == 3)
		{
			AudioItem localAudioItem = this.trackInfoItem;
			if (localAudioItem != null)
			{
				if (localAudioItem.getTrackType().isLiveStream())
				{
					this.trackInfoItem = localAudioItem;
					Audio58456StreamInfoCallback localStreamCallback = new Audio58456StreamInfoCallback(this, localAudioItem);
					DownloadTask localStreamTask = new DownloadTask(localStreamCallback);
					this.trackInfoTask = localStreamTask;
					localStreamTask.execute(new String[] { localAudioItem.getUri() });
				}
				else
				{
					this.trackInfoItem = localAudioItem;
					Audio58456TrackInfoCallback localCallback = new Audio58456TrackInfoCallback(this, localAudioItem);
					if (localAudioItem.isAsset())
					{
						MetadataTask localAssetTask = new MetadataTask(localCallback);
						this.trackInfoTask = localAssetTask;
						try
						{
							String localFile = localAudioItem.getUri();
							String localFolder = this.playlist != null ? this.playlist.getFolder() : null;
							// Example: folder audio and file a.mp3 open audio/a.mp3, while a null
							// or empty folder opens a.mp3 as given.
							String localPath = (localFolder != null) && (!"".equals(localFolder)) ? localFolder + "/" + localFile : localFile;
							localAssetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(localPath) });
						}
						catch (IOException localIOException)
						{
							// A failed open clears the task and the item, then posts the error
							// task to the handler rather than running it here.
							localIOException.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio58456TrackInfoErrorTask(this, localAudioItem));
							}
						}
					}
					else
					{
						RemoteTrackInfoTask localRemoteTask = new RemoteTrackInfoTask(localCallback);
						this.trackInfoTask = localRemoteTask;
						localRemoteTask.execute(new String[] { localAudioItem.getUri() });
					}
				}
			}
			else
			{
				// A null item posts the missing-item task and logs an analytics event instead of
				// fetching.
				if (this.handler != null) {
					this.handler.post(new Audio58456MissingItemTask(this));
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (paramInt == 0)
		{
			DialogHelper.prepareDialog(paramDialog);
		}
	}

	/**
	 * Checks the submenu entries that match the stored order and repeat mode, using repeat off for
	 * any unexpected value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu paramMenu)
	{
		MenuItem localShuffleItem = paramMenu.findItem(R.id.shuffle_mode);
		if (localShuffleItem != null)
		{
			SubMenu localShuffleMenu = localShuffleItem.getSubMenu();
			if (localShuffleMenu != null)
			{
				MenuItem localCheckedItem = localShuffleMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (localCheckedItem != null) {
					localCheckedItem.setChecked(true);
				}
			}
		}
		MenuItem localRepeatItem = paramMenu.findItem(R.id.repeat_mode);
		if (localRepeatItem != null)
		{
			SubMenu localRepeatMenu = localRepeatItem.getSubMenu();
			if (localRepeatMenu != null)
			{
				RepeatMode localRepeatMode = getRepeatMode();
				int i2;
				switch (localRepeatMode)
				{
				case OFF:
					i2 = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					i2 = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					i2 = R.id.repeat_mode_all;
					break;
				default:
					i2 = R.id.repeat_mode_off;
					break;
				}
				MenuItem localCheckedItem = localRepeatMenu.findItem(i2);
				if (localCheckedItem != null) {
					localCheckedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(paramMenu);
	}

	/**
	 * The tracker is told of a restart only for expandable playlists.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistIsExpandable) {
			ActivityTracker.onRestart();
		}
	}

	/**
	 * The list state is only held here, and onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle paramBundle)
	{
		super.onRestoreInstanceState(paramBundle);
		this.parcelable = paramBundle.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (this.parcelable != null)
		{
			getListView().onRestoreInstanceState(this.parcelable);
			this.parcelable = null;
		}
		ActivityTracker.onResume(this);
	}

	/**
	 * Marks a configuration-change recreation, and onPause clears the mark.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The list state and every TrackInfo string are always written. The scroll offset is written
	 * only while the dialog shows and its view exists, so otherwise onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle paramBundle)
	{
		super.onSaveInstanceState(paramBundle);
		this.parcelable = getListView().onSaveInstanceState();
		paramBundle.putParcelable("listState", this.parcelable);
		if (this.trackInfoItem != null) {
			paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ((this.showingTrackInfo) && (this.currentPlaylistView != null))
		{
			View localScrollView = this.currentPlaylistView.findViewById(R.id.scrollview);
			if (localScrollView != null)
			{
				this.trackInfoScrollY = localScrollView.getScrollY();
				paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
		paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
		paramBundle.putString("TrackInfoYear", this.trackInfoYear);
		paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
		paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
		paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		paramBundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		paramBundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds once while the service is neither bound nor pending, and registers each receiver only
	 * if it is not already registered. It then syncs the seek bar, which is disabled unless the
	 * service is playing this playlist.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityTracker.onStart(this);
		MenuHelper.applyActionBarTheme(getSupportActionBar(), this.themeIndex);
		this.playerType = PodcastPreferences.getPlayerType(this);
		if ((!this.serviceBound) && (!this.bindRequested))
		{
			this.bindRequested = true;
			Intent localIntent = new Intent("com.prilezo.english.audio.action.START", null, this, AudioService.class);
			localIntent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
			bindService(localIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (this.trackReceiver == null)
		{
			IntentFilter localIntentFilter2 = new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");
			localIntentFilter2.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter2.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
			localIntentFilter2.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
			localIntentFilter2.addAction("com.prilezo.english.broadcast.ERROR");
			localIntentFilter2.addCategory("android.intent.category.DEFAULT");
			this.trackReceiver = new Audio58456$AudioServiceReceiver(this);
			if (this.trackReceiver != null) {
				registerReceiver(this.trackReceiver, localIntentFilter2);
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter localIntentFilter1 = new IntentFilter("com.prilezo.english.SetRingtoneService.RINGTONE_SET");
			localIntentFilter1.addAction("com.prilezo.english.SetRingtoneService.ERROR");
			localIntentFilter1.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new Audio58456$SetRingtoneReceiver(this);
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, localIntentFilter1);
			}
		}
		if (this.mPlaylistManagerReceiver == null)
		{
			IntentFilter localIntentFilter = new IntentFilter("com.prilezo.english.Audio58456.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localIntentFilter.addAction("com.prilezo.english.Audio58456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localIntentFilter.addAction("com.prilezo.english.Audio58456.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntentFilter.addAction("com.prilezo.english.Audio58456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntentFilter.addAction("com.prilezo.english.Audio58456.PlaylistManager.broadcast.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			this.mPlaylistManagerReceiver = new Audio58456$PlaylistManagerReceiver(this);
			if (this.mPlaylistManagerReceiver != null) {
				registerReceiver(this.mPlaylistManagerReceiver, localIntentFilter);
			}
		}
		updateSeekBar();
		Analytics.startSession(this, "Audio");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if ((this.playlistIsExpandable) && (!Audio58456_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		// Unbinding also covers a bind that is still pending, and both flags are cleared so
		// onStart binds again.
		if ((this.serviceBound) || (this.bindRequested))
		{
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		// The paused time stops blinking here; the connection starts it again.
		Audio58456.stopBlinking(this);
		if (this.trackReceiver != null)
		{
			unregisterReceiver(this.trackReceiver);
			this.trackReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.mPlaylistManagerReceiver != null)
		{
			unregisterReceiver(this.mPlaylistManagerReceiver);
			this.mPlaylistManagerReceiver = null;
		}
		// Cached views are dropped so the next lookup finds views from the current layout.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService localAudioService = this.audioService;
	}
}
