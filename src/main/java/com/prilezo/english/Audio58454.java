/*
 * Drives a playlist screen: it builds or loads the track list, shows it with play, pause, previous
 * and next controls, a seek bar and shuffle and repeat indicators, and sends playback commands to
 * a bound AudioService as start-service intents. Loading and expanding go through
 * Audio58454_PlaylistManager, whose broadcasts reach Audio58454$PlaylistManagerReceiver; player
 * broadcasts reach Audio58454$AudioServiceReceiver. Both write straight into this activity's
 * package-private fields. onStart binds and registers and onStop undoes both, so broadcast updates
 * happen only between them. Track info is fetched behind progress dialog 3, then shown in dialog
 * 2.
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
A playlist of audio tracks. The playlist is loaded, expanded and saved by the 
Audio58454_PlaylistManager service; playback is handled by a bound 
AudioService.
@see Audio58454_PlaylistManager
*/
public class Audio58454 extends SherlockListActivity implements
  View.OnClickListener {

  /**
   * The refresh action of the options menu, or null before the menu is built or when the playlist
   * cannot be expanded; the indeterminate progress view is shown in its place.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when progress was requested before refreshMenuItem existed; onCreateOptionsMenu then shows
   * it, and it is carried across re-creation in the saved state.
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set true whenever
   * the playlist is expandable.
   */
  private boolean needRefreshAction;

  /**
   * Added to a list position to get a track index. It is never written in this class, so it stays
   * 0 and list positions equal track indices.
   */
  private int indexOffset;
  /**
   * True only on a fresh start with no saved state. The first of updateList or onServiceConnected
   * that sees it with a playlist and a service may start track 0, then clears it so this happens
   * once.
   */
  boolean initialSync;
  Playlist playlist; // playlist of tracks for the ListView - used for titles, etc.
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Cleared when the cache service disconnects.
   */
  CacheController playlistLoadTask;
  private LoadingTask loadingTask;

  /**
   * Calls ProgressUpdater repeatedly so the current time blinks while paused; startBlinking and
   * stopBlinking drive it.
   */
  ProgressTimer positionTicker = new ProgressTimer(new ProgressUpdater(this));
  
  /**
   * Looked up lazily and set to null in onStop, so every reader here and in the receivers checks
   * for null first.
   */
  SeekBar seekBar;
  TextView progressText;
  private TextView totalTimeText;

  /**
   * Set to null in playTrack and onStop; updateProgress takes null to mean the title must be set
   * again and setStatusText looks the view up anew.
   */
  private TextView statusText;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private ImageView backgroundImage;

  /**
   * Set by AudioServiceConnection and cleared in onDestroy; it is null until the first bind
   * completes, so every use checks it.
   */
  AudioService audioService;
  AudioCacheService audioCacheService;
  private Toast statusToast = null;

  /**
   * Together with bindRequested this tracks the binding: bindRequested marks a bindService call
   * still in flight, so onStart does not bind twice and onStop unbinds even before the connection
   * arrives.
   */
  boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Feature switches for the context and options menus; they start true and no code in this class
   * changes them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * The blink phase toggled by ProgressUpdater: true means the next tick makes the time visible,
   * false means it hides it.
   */
  boolean pendingStop = false;

  /**
   * Posts the track info error runnables from onPrepareDialog so they run after the dialog
   * preparation returns.
   */
  private final Handler mHandler = new Handler();
  private int lastRotation = -1;

  private ServiceConnection audioConnection = new AudioServiceConnection(this);

  private ServiceConnection cacheConnection = new CacheServiceConnection(this);

  /**
   * Each receiver is registered in onStart and unregistered and set to null in onStop, so null
   * means not registered.
   */
  private Audio58454$AudioServiceReceiver audioServiceReceiver;
  private Audio58454$SetRingtoneReceiver setRingtoneReceiver;
  private Audio58454$PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Inflated once in onCreateDialog for id 2 and filled on every onPrepareDialog for that id.
   */
  private View trackInfoView;
  /**
   * True while dialog 2 shows fetched info. It is cleared by OK or cancel and saved in the
   * instance state; onPrepareDialog fills the fields only when it is true.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the info dialog, saved on rotation and restored by ScrollToBottomRunnable;
   * each fetch callback resets it to 0.
   */
  int trackInfoScrollY;

  /**
   * Item whose info is being fetched. It is non-null only while dialog 3 is up, and a saved
   * non-null value marks an unfinished fetch.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;

  /**
   * Info fields written by the fetch callbacks and read by onPrepareDialog; a null or empty value
   * hides that row of the dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Last text passed to setStatusText, kept even when the view is missing. It is saved with the
   * instance state and compared with the no_track string by the receiver.
   */
  String statusMessage;

  private static ActionBarHomeUpHelper listHelper = new ActionBarHomeUpHelper();

  /**
   * Passed to the service's setAutoResume whenever the connection gives the service this screen's
   * playlist.
   */
  static boolean sFirstRunDone = true;

  /**
   * -1 means the theme has not been resolved yet; onCreate resolves it once.
   */
  int themeId = -1;

  /**
   * True while the cache service is connected.
   */
  boolean active;
  /**
   * Whether the track arrays need expanding through the playlist manager; this also decides
   * whether onStop saves the list and onRestart notifies ActivityTracker.
   */
  private boolean playlistExpandable;
  /**
   * List scroll state taken in onRestoreInstanceState and applied once in onResume, then dropped.
   */
  private Parcelable savedListState;

  /**
   * True between onRetainNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;

  Runnable seekUpdater = new SeekUpdateRunnable(this);

  /**
  Gets informational text about the AudioItem object.
  */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";

    if(audioItem != null) {
      String title = audioItem.getTitle();
      if(title != null && title.length() > 0) {
        String album = audioItem.getAlbum();
        String year = audioItem.getYear();
        String shoutcast = audioItem.getArtist();
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
        // Extras go inside brackets in the order album, year, artist, separated by commas. For
        // example, title Song with album A, no year and artist S gives "Song (A, S)".
        if(hasAlbum || hasYear || hasShoutcast) {
          nowPlayingText += title + " (";
          if(hasAlbum) {
            nowPlayingText += album;
            if(hasYear) {
              nowPlayingText += ", " + year;
            }
            if(hasShoutcast) {
              nowPlayingText += ", " + shoutcast;
            }
          }
          else if(hasYear) {
            nowPlayingText += year;
            if(hasShoutcast) {
              nowPlayingText += ", " + shoutcast;
            }
          }
          else if(hasShoutcast) {
            nowPlayingText += shoutcast;
          }
          nowPlayingText += ")";
        }
        else {
          nowPlayingText = title;
        }
        // A link item also gets its URI appended after a space, so it can be shared.
        if(audioItem.isLink()) {
          if(nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += audioItem.getUri();
        }
      }
      else {
        // Without a title the URI stands alone; with neither a title nor a URI the text stays
        // empty.
        String uri = audioItem.getUri();
        if(uri != null && uri.length() > 0) {
          nowPlayingText = audioItem.getUri();
        }
      }
    }

    // Every path, including a null item, ends in the listening_to format with the built text as
    // its argument.
    return getString(R.string.listening_to, nowPlayingText);
  }

  private void setAsRingtone(int trackIndex, int ringtoneType) {
    // The checks run in this order: storage, playlist, valid index, then not a live stream. Only
    // when all pass does SetRingtoneService receive the item, the playlist folder and the type.
    if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(Audio58454.this, 
        getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
    else if(playlist != null) {
      AudioItem audioItem = null;
      if(playlist.isValidIndex(trackIndex)) {
        audioItem = playlist.getItem(trackIndex);
      }
      
      if(audioItem != null) {
        if(audioItem.getTrackType().isLiveStream()) {
          Toast.makeText(Audio58454.this, 
            getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
            Toast.LENGTH_LONG).show();
        }
        else if(isPhoneDevice() || ringtoneType != 1) {
          Intent intent = new Intent(Audio58454.this, SetRingtoneService.class);
          intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
          intent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else {
          Toast.makeText(Audio58454.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(Audio58454.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(Audio58454.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
  Updates the ListView.
  @see #playlist
  */
  void updateList(ListView list) {
    // A null list does nothing. On the first call an adapter is created; later calls only swap its
    // playlist, so the list keeps its views.
    if(list != null) {
      if(getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(
          this, playlist, R.layout.audio_list_row_audio58454));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if(adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore the scrolling position after loading
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null) {
        int scrollIndex = prefs.getInt("listIndex", 0);
        int scrollTop = prefs.getInt("listTop", 0);

        ListView listView = getListView();
        listView.setSelectionFromTop(scrollIndex, scrollTop);
      }

      // On a fresh start, play the first track if the audio service asks for it
      if(initialSync && playlist != null && audioService != null) {
        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if(audioService.isStopped() || 
          (audioService.isPaused() && !playingThisPlaylist)) {
          playTrack(0);
        }
        initialSync = false;
      }
    }
  }

  private void updateShuffleIndicator(PlayOrder playlistMode) {
    ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if(shuffleImage != null) {
      // Any order other than SHUFFLE, including ones added later, shows the off icon.
      switch(playlistMode) {
        case SEQUENTIAL:
          shuffleImage.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
        case SHUFFLE:
          shuffleImage.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
          break;
        default:
          shuffleImage.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;
      }
    }
  }

  /**
  Also sets the shuffle state of the audio service's current playlist.
  @param toastText If this text is not empty, the text will be displayed in 
      a toast.
  */
  private void setShuffleMode(PlayOrder playlistMode, String toastText) {
    // Choosing SHUFFLE reshuffles the screen's playlist every time, even if it was already
    // shuffled.
    if(playlist != null) {
      playlist.setPlayOrder(playlistMode);
      if(playlistMode == PlayOrder.SHUFFLE) {
        playlist.shuffle();
      }      
    }

    Playlist currentPlaylist = null;
    if(audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }

    if(currentPlaylist != null) {
      currentPlaylist.setPlayOrder(playlistMode);
      if(playlistMode == PlayOrder.SHUFFLE) {
        // Shuffle the service's playlist unless it already has the selected 
        // playlist's order
        if(playlist == null  || !currentPlaylist.hasSameOrder(playlist)) {
          currentPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(playlistMode);

    // Save the updated preferences
    SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }

    if(toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if(repeatImage != null) {
      switch(repeatMode) {
        case OFF:
          repeatImage.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;
        case ONE_TRACK:
          repeatImage.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
          break;
        case ALL_TRACKS:
          repeatImage.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
          break;
        default:
          repeatImage.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;
      }
    }
  }

  /**
  Also sets the repeat state of the audio service.
  @param toastText If this text is not empty, the text will be displayed in 
      a toast.
  */
  private void setRepeatMode(RepeatMode repeatMode, String toastText) {
    // Unlike shuffle, the repeat mode goes to the service itself, then to the screen's playlist;
    // the service's playlist object is not touched.
    if(audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    // Update the playlist
    if(playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }

    updateRepeatIndicator(repeatMode);

    // Save the updated preferences
    SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if(toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      // One toast is created lazily and reused, so quick mode changes replace its text instead of
      // queueing several toasts.
      if(statusToast == null) {
        statusToast = Toast.makeText(Audio58454.this, "", Toast.LENGTH_SHORT);
      }
      if(statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /**
  Shows the play button or the pause button, depending on whether the 
  current playlist is playing.
  */
  void updatePlayPauseButtons(boolean isPlaying) {
    // A playing service shows the pause button here only when it plays this screen's playlist;
    // playback of another list shows the play button.
    isPlaying = isPlaying && isPlayingCurrentPlaylist();
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      if(isPlaying) {
        // Playing, hide play button
        playButton.setVisibility(View.GONE);
      }
      else {
        // Not playing, show play button
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      if(isPlaying) {
        // Playing, show pause button
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        // Not playing, hide pause button
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  void playTrack(int trackIndex) {
    // The current index is set before the play request, so the playlist handed to the service
    // below already points at the chosen track.
    if(playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    // Needs the list adapter set by updateList, since the item is read through the adapter; a null
    // item or service does nothing.
    AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
    if(audioItem != null && audioService != null) {
      // The service gets this playlist and refreshes before the play intent, so TRACK_INDEX refers
      // to this list; auto-resume is switched off first.
      audioService.setPlaylist(playlist);
      audioService.refresh();
      audioService.setAutoResume(false);

      Intent startIntent = 
        new Intent(audioService.getPlayAction(), null, Audio58454.this, audioService.getClass());
      startIntent.putExtra("com.prilezo.english.extra.TRACK_INDEX", trackIndex);

      startService(startIntent);

      // Force a clearing of the title text so updateProgress() will update it
      statusText = null;

      // When the service is not bound yet it is bound with the same intent, and onServiceConnected
      // then calls updateProgress.
      if(!serviceBound) {
        // Bind the service now
        bindRequested = true;
        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        // The service is already bound, update the progress
        updateProgress();
      }
    }
  }

  /**
  Hands the new playlist to the audio service. If the service is playing an 
  equal playlist, the new playlist takes over the service's current track 
  and state; if it is playing another playlist, nothing changes.
  */
  void bindPlaylist(Playlist newPlaylist) {
    if(audioService != null && newPlaylist != null) {
      Playlist serviceCurrentList = audioService.getPlaylist();
      if(serviceCurrentList != null) {
        Playlist.prepare();
        // When the service already holds the screen's current playlist object, the index matching
        // is skipped and only the state and the hand-over remain.
        if(!serviceCurrentList.isSameInstance(playlist)) {
          if(!serviceCurrentList.isSamePlaylist(newPlaylist)) {
            // The service is playing another playlist; leave it alone
            return;
          }

          // Select the service's current item in the new playlist
          int selectedIndex = serviceCurrentList.getCurrentIndex();
          // The service's own index is used only when its item at that index matches the service's
          // current item. Otherwise the current item is looked up in the new list, first with
          // indexOf and then by URI, so an entry rebuilt with the same URI is still found.
          if(selectedIndex == -1 ||
            !AudioItem.isSame(
              serviceCurrentList.getItem(selectedIndex), 
              audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if(audioItem != null) {
              selectedIndex = newPlaylist.indexOf(audioItem);
              if(selectedIndex == -1) {
                selectedIndex = newPlaylist.indexOfUri(audioItem.getUri());
              }
            }
            else {
              selectedIndex = -1;
            }
          }

          // An index of -1 or out of range leaves the new playlist's current index unchanged.
          if(newPlaylist.isValidIndex(selectedIndex)) {
            newPlaylist.setCurrentIndex(selectedIndex);
          }
        }

        // Keep the service's current state
        newPlaylist.setPlayerState(audioService.getState());
      }
      // This is also reached when the service has no playlist yet; the new list is then handed
      // over without index or state changes.
      audioService.setPlaylist(newPlaylist);
      audioService.refresh();
    }
  }

  private void setTotalTime(String timeToDisplay) {
    if(totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if(totalTimeText != null) {
      totalTimeText.setText(timeToDisplay);
    }
  }

  private String getTypeLabel(int ringtoneType) {
    String label;
    // Maps type 1 to the ringtone label, 2 to the notification sound label and 4 to the alarm
    // sound label; any other value throws.
    switch(ringtoneType) {
      case 1:
        label = getString(R.string.ringtone);
        break;
      case 2:
        label = getString(R.string.notification_sound);
        break;
      case 4:
        label = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return label;
  }

  void setCurrentTime(String timeToDisplay) {
    if(progressText == null) {
      progressText = (TextView) findViewById(R.id.time_current);
    }
    if(progressText != null) {
      progressText.setText(timeToDisplay);
    }
  }

  final void setStatusText(String theStatusMessage) {
    // The text is stored before the view lookup, so it survives a missing view and can still be
    // saved or compared later.
    this.statusMessage = theStatusMessage;
    if(statusText == null) {
      statusText = (TextView) findViewById(R.id.track_title);
    }
    if(statusText != null) {
      statusText.setText(statusMessage);
    }
  }

  /**
   * Builds a named playlist without calling setTracks and puts it in the manager's static slot.
   * The manager then fills it from the four resource arrays, saves it as JSON and answers with
   * PLAYLIST_EXPANDED or ERROR.
   */
  final void expandPlaylist() {
    Intent managerIntent = new Intent(
      "com.prilezo.english.Audio58454.PlaylistManager.action.EXPAND", 
      null, 
      getApplicationContext(), 
      Audio58454_PlaylistManager.class);

    PlaylistExpander playlistExpander = new PlaylistExpander(this);
    Playlist newPlaylist = playlistExpander.setName("Audio58454/playlist_451449_492409_58454")
      .setExpandMode(ExpandMode.AUTOMATIC)
      .setPlayOrder(getPlaylistMode())
      .setRepeatMode(getRepeatMode())
      .setOwner(getClass().getName())
      .build();

    // When the build fails, the user is told and the list shows the current playlist as it is.
    if(newPlaylist != null) {
      Audio58454_PlaylistManager.setCurrentPlaylist(newPlaylist);

      managerIntent.putExtra(
        "com.prilezo.english.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio58454_track_files);
      managerIntent.putExtra(
        "com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio58454_track_titles);
      managerIntent.putExtra(
        "com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio58454_track_descriptions);
      managerIntent.putExtra(
        "com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio58454_track_types);
      managerIntent.putExtra(
        "com.prilezo.english.PlaylistManager.extra.FILENAME", 
        "Audio58454_playlist.json");
      managerIntent.putExtra(
        "com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(managerIntent);

      // The spinner stays until the receiver hides it on PLAYLIST_EXPANDED or on an
      // ERROR_EXPANDING status.
      showProgressIndicator();
    }
    else {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateList(getListView());
    }
  }

  /**
   * The stored preference wins whenever preferences are available, with OFF as the default name;
   * the playlist, then the service, then OFF are used only when prefs is null.
   */
  final RepeatMode getRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
    if(prefs != null) {
      // Restore the previous repeat mode
      mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if(mode == null) {
      if(playlist != null) {
        mode = playlist.getRepeatMode();
      }
      else {
        if(audioService != null) {
          mode = audioService.getRepeatMode();
        }
        else {
          mode = RepeatMode.OFF; // set a default value
        }
      }
    }
    return mode;
  }

  /**
   * Works like getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
   */
  final PlayOrder getPlaylistMode() {
    PlayOrder mode = null;
    SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
    if(prefs != null) {
      mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
    }
    if(mode == null) {
      if(playlist != null) {
        mode = playlist.getPlayOrder();
      }
      else {
        if(audioService != null) {
          mode = audioService.getPlayOrder();
        }
        else {
          mode = PlayOrder.SEQUENTIAL; // set a default value
        }
      }
    }
    return mode;
  }

  private void saveListPosition() {
    // Stores the first visible row and its pixel offset for updateList. For example, row 5
    // scrolled 12 px up is stored as listIndex 5 and listTop -12.
    int firstPosition = getListView().getFirstVisiblePosition();
    View firstItem = getListView().getChildAt(0);
    int top = (firstItem == null) ? 0 : firstItem.getTop();

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putInt("listIndex", firstPosition);
        editor.putInt("listTop", top);
        // If there is a playlist, store its state and current track
        if(playlist != null) {
          // The playlist's player state and current track index are stored as well, under the keys
          // playerState and currentTrack.
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  final boolean isPlayingCurrentPlaylist() {
    // Lists are compared with isSamePlaylist rather than by reference; the result is false
    // whenever the service or the playlist is missing.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean isPhoneDevice() {
    // A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
    // is treated as having no phone.
    TelephonyManager telephonyManager = 
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private Intent createShareIntent() {
    String nowPlayingText = "";

    // Prefers the service's now-playing text when it is prepared. It falls back to the selected
    // track of the local playlist, and then to the app title.
    if(audioService != null && audioService.isPrepared()) {
      String nowPlaying = audioService.getNowPlayingText();
      // The no_track placeholder is not shared as if it were a title; only a link item's URI is
      // added in that case.
      if(nowPlaying != null && nowPlaying.length() > 0 && 
        !nowPlaying.equals(getString(R.string.no_track))) {
        nowPlayingText = getString(R.string.listening_to, nowPlaying);
      }

      AudioItem audioItem = audioService.getCurrentItem();
      if(audioItem != null && audioItem.isLink()) {
        if(nowPlayingText.length() > 0) {
          nowPlayingText += " ";
        }
        nowPlayingText += audioItem.getUri();
      }
    }
    else if(playlist != null && playlist.getCurrentIndex() != -1) {
      // The audio service isn't active, but a playlist is
      nowPlayingText = buildNowPlayingText(
        playlist.getCurrentItem());
    }

    String shareText = nowPlayingText.length() == 0
      ? getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId))
      : nowPlayingText;

    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    return sendIntent;
  }

  private void showProgressIndicator() {
    // Without the refresh action there is nowhere to show progress yet, so the request waits in
    // progressPending.
    if(refreshMenuItem != null) {
      // Show the indeterminate progress in place of the refresh action
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else {
      // Start the progress once the refresh action exists
      progressPending = true;
    }
  }

  /**
  Resets the seek bar and the current time.
  */
  void resetProgress() {
    // Looks the seek bar up again if onStop cleared it.
    if(seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if(seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  final void hideProgressIndicator() {
    if(refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }

    // Clearing the flag also drops a request that is still waiting, so a later menu build does not
    // show the spinner.
    progressPending = false;
  }

  final void updateProgress() {
    // The seek bar is always looked up again, since onStop clears the field.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if(seekBar != null) {
      // The controls are enabled only for this screen's playlist; for another list the bar is
      // disabled and left where it was.
      if(audioService != null && isPlayingCurrentPlaylist()) {

        seekBar.setEnabled(true);

        if(audioService.isPrepared()) {
          // The maximum is the duration, so progress, position broadcasts and the seekTo values
          // from the listener all share its units.
          seekBar.setMax(audioService.getDuration());

          // A null statusText means playTrack or onStop asked for a fresh title; setStatusText
          // finds the view again.
          if(this.statusText == null) {
            setStatusText(audioService.getNowPlayingText());
          }

          int position = audioService.getPosition();
          // A position of -1 means unknown and shows 0:00 with the bar at zero.
          if(position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          if(duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          }
          else {
            setTotalTime("0:00");
          }
          // Keep updating the position while playing
          if(audioService.isPlaying()) {
            // Starts the chain of SeekUpdateRunnable calls that runs every 1000 ms while playing.
            seekBar.postDelayed(seekUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // A new listener is attached on each call; it seeks only on user drags.
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(Audio58454.this));
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
  Asks the PlaylistManager to save the playlist.
  */
  final void savePlaylist() {
    // The playlist travels through the manager's static slot, not the intent, so it must be set
    // before startService.
    Intent managerIntent = new Intent(
      "com.prilezo.english.Audio58454.PlaylistManager.action.SAVE", 
      null, 
      Audio58454.this, 
      Audio58454_PlaylistManager.class);
    managerIntent.putExtra(
      "com.prilezo.english.PlaylistManager.extra.FILENAME", 
      "Audio58454_playlist.json");

    Audio58454_PlaylistManager.setCurrentPlaylist(playlist);
    startService(managerIntent);
  }

  /**
  Stops the position ticker's blinking and shows the current time.
  */
  void stopBlinking() {
    // Needs progressText already looked up. Before setCurrentTime or updateProgress has found the
    // view, the blinking does not stop.
    if(positionTicker != null && progressText != null) {
      positionTicker.stop();
      // Leaves the time visible whichever phase the blinking stopped in.
      progressText.setVisibility(View.VISIBLE);
    }
  }

  void startBlinking() {
    // The blinking stops only through stopBlinking, from onStop or a state change.
    if(positionTicker != null) {
      positionTicker.start();
    }
  }

  /**
  Updates the shuffle and repeat indicators from the saved modes.
  */
  void updateModeIndicators() {
    // Both indicators come from the stored preferences, not from the current playlist.
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
  Checks whether the audio cache service holds a file for the URI.
  */
  boolean isCachedFile(String uri) {
    // Returns false for a null or empty URI before asking the cache service for a path, and also
    // when the service is not connected.
    return audioCacheService != null && uri != null && uri.length() > 0
      && new File(audioCacheService.getFilePath(uri)).exists();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    ActivityTracker.onBackPressed(Audio58454.this);
    super.onBackPressed();
  }

  /**
  Handles the music control buttons.
  */
  @Override
  public void onClick(View btnView) {
    if(btnView != null) {
      int id = btnView.getId();
      // Play uses the playlist's current index, or 0 without a playlist, after handing the
      // playlist to the service so the index refers to it.
      if(id == R.id.play) {
        // Start playing
        if(audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.refresh();
          Intent startIntent = 
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          startIntent.putExtra("com.prilezo.english.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          startIntent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
          startService(startIntent);
          Analytics.trackEvent("Audio", "Play", "Audio58454");
        }
      }
      else if(id == R.id.pause) {
        // Pause playback
        if(audioService != null) {
          Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if(id == R.id.stop) {
        // Stop playback
        if(audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if(id == R.id.prev) {
        // When the service plays another list, previous only moves the local selection and redraws
        // the list; nothing plays.
        if(isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        }
        else if(playlist != null) {
          playlist.previous();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged(); // force updating of icons in list
          }
        }
        else {
          // There's no playing playlist and no selected playlist, so we 
          // can't move forward or backward.
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(id == R.id.next) {
        if(isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        }
        else if(playlist != null) {
          // Next works like previous, with MANUAL passed as the advance mode to the playlist.
          playlist.next(AdvanceMode.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged(); // force updating of icons in list
          }
        }
        else {
          // There's no playing playlist and no selected playlist, so we 
          // can't move forward or backward.
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(id == R.id.indicator_shuffle_box) {
        PlayOrder currentMode = getPlaylistMode();
        // Toggles: SEQUENTIAL becomes SHUFFLE and any other order becomes SEQUENTIAL, each with
        // its own toast.
        if(currentMode == PlayOrder.SEQUENTIAL) {
          setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if(id == R.id.indicator_repeat_box) {
        RepeatMode currentMode = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
        switch(currentMode) {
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
  Handles the choices of the list items' context menu.
  */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = false;

    // The item id is the list position given in onCreateContextMenu; the group id selects the
    // action.
    int contextItemId = item.getItemId();
    if(contextItemId != -1) {
      AudioItem audioItem = null;

      // All context menu choices work a specific track in the playlist
      int trackIndex = indexOffset + contextItemId;

      switch(item.getGroupId()) {
        case 1:
          // Group 1 sends type 1, group 2 type 2 and group 3 type 4. A disabled feature still
          // counts as handled.
          if(ringtoneEnabled) {
            setAsRingtone(trackIndex, 1);
          }
          handled = true;
          break;
        case 2:
          if(notificationSoundEnabled) {
            setAsRingtone(trackIndex, 2);
          }
          handled = true;
          break;
        case 3:
          if(alarmSoundEnabled) {
            setAsRingtone(trackIndex, 4);
          }
          handled = true;
          break;
        case 4:
          if(shareEnabled) {
            Intent sendIntent = null;
            if(playlist != null) {
              audioItem = playlist.getItem(trackIndex);
              if(audioItem != null) {
                // The share text is built from the long-pressed track, not from the track that is
                // playing.
                String nowPlayingText = buildNowPlayingText(audioItem);                

                if(nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, 
                    MenuHelper.getAppTitle(Audio58454.this, themeId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              }
              else {
                Toast.makeText(Audio58454.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(Audio58454.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          handled = true;
          break;
        case 6: // Track Info
          if(playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
              audioItem.getTrackType().isLiveStream();
              // Storing the item also marks a fetch in progress, which onSaveInstanceState keeps
              // across rotation.
              trackInfoItem = audioItem;
              // The track info is fetched when the dialog is prepared
              showDialog(3);
            }
          }
          handled = true;
          break;
        // Downloads with autoplay, through the bound cache service when connected or otherwise by
        // a DOWNLOAD intent with the same URI; live streams and items that cannot be downloaded
        // are skipped.
        case 11:
          if(playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if(audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
              if(audioCacheService != null) {
                audioCacheService.download(audioItem.getUri(), false, true);
              }
              else {
                Intent cacheIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
                cacheIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
              Analytics.trackEvent("Audio", "Play", "Audio58454"); // plays file when download is complete
            }
          }
          handled = true;
          break;
        // The same as the previous group, but with autoplay off and no analytics event.
        case 12:
          if(playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if(audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
              if(audioCacheService != null) {
                audioCacheService.download(audioItem.getUri(), false, false);
              }
              else {
                Intent cacheIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
                cacheIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          handled = true;
          break;
        case 13:
          // Cancelling needs the bound cache service; without it nothing happens.
          if(playlist != null && audioCacheService != null) {
            audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
              audioCacheService.cancelDownload(audioItem.getUri());
            }
          }
          handled = true;
          break;
        case 14:
          // Groups 14 and 15 both play the chosen track.
          playTrack(trackIndex);
          Analytics.trackEvent("Audio", "Play", "Audio58454");
          handled = true;
          break;
        case 15:
          playTrack(trackIndex);
          Analytics.trackEvent("Audio", "Play", "Audio58454");
          handled = true;
          break;
        case 16:
          // Pauses only when the chosen track is the current track of the playing list; any other
          // track is ignored.
          if(audioService != null && playlist != null) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
              audioService.refresh();
              audioService.setAutoResume(false);
              Intent startIntent = 
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(startIntent);
            }
          }
          handled = true;
          break;
        case 17:
          // Stops under the same rule as pause: only the current track of the playing list.
          if(audioService != null && playlist != null) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
              audioService.refresh();
              audioService.setAutoResume(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          handled = true;
          break;
        case 18:
          if(audioService != null && playlist != null) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean stoppedCurrentTrack = false;
            // For the current track the service seeks to 0 and the cached progress is reset. For
            // any other track only the cached progress is reset, which needs the cache service.
            if(playingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
              audioService.refresh();
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if(audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
              }
              stoppedCurrentTrack = true;
            }
            else if(audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
              stoppedCurrentTrack = true;
            }
            // Refresh the adapter so the track's progress is shown as reset
            if(stoppedCurrentTrack) {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if(adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;
        case 19:
          if(playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
              // Deletes the cached file through the bound service, or otherwise by a DELETE intent
              // carrying the URI.
              if(audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.getUri());
              }
              else {
                Intent cacheIntent = new Intent("com.prilezo.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.prilezo.english.extra.FROM_URI", audioItem.getUri());
                startService(cacheIntent);
              }
            }
          }
          handled = true;
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
  Sets up the music controls and the action bar, restores the saved state and 
  loads the playlist, either directly or through the 
  Audio58454_PlaylistManager service.
  @param savedInstanceState is a Bundle that contains the data last supplied to 
  onSaveInstanceState(Bundle). Note that it is null if there is no saved state.
  */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set before any findViewById below.
    setContentView(R.layout.audio_list);

    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if(musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // The stub inflates once; -1 is View.NO_ID, so the inflated controls get no id of their own.
      musicControls.setInflatedId(-1);
      View inflatedControls = musicControls.inflate();
      if(inflatedControls == null) {
        musicControls.setVisibility(View.GONE);
      }
      else {
        TextView trackTitleView = (TextView) inflatedControls.findViewById(R.id.track_title);
        if(trackTitleView != null) {
          try {
            trackTitleView.setTextColor(Color.parseColor("#bebebe")); // light grey title text
          }
          catch(IllegalArgumentException xcp) {
            // Keep the default text color
          }
        }
      }
    }
    
    // These lookups fill the same fields that updatePlayPauseButtons reads lazily.
    if(playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    } 
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
    if(shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    View repeatIndicator = findViewById(R.id.indicator_repeat_box);
    if(repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }    

    Analytics.init(this);

    if(themeId == -1) {
      themeId = MenuHelper.getThemeId(Audio58454.this);
    }

    final ActionBar actionBar = getSupportActionBar();
    if(actionBar != null) {
      MenuHelper.setupActionBar(
        actionBar,
        false,
        listHelper.shouldUseHomeAsUp(this, "list"));
      MenuHelper.applyTheme(this, actionBar, themeId);
    }

    ListView listView = getListView();
    registerForContextMenu(listView);

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if(backgroundImage != null) {
      ImageLoader.loadBackground(
        backgroundImage, getResources(), R.drawable.audio58454_background_image);
    }

    // True when a track info fetch or dialog was in progress at save time; it drops the load's age
    // limit to 0 below.
    boolean markProgressReadyForActionBar = false;
    if(savedInstanceState != null) {                          
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      markProgressReadyForActionBar = trackInfoItem != null || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusMessage = savedInstanceState.getString("StatusText");
      if(statusMessage != null) {
        setStatusText(statusMessage);
      }

      // See if the list is being refreshed
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Only a fresh start with no saved state may auto-play track 0.
    initialSync = savedInstanceState == null;
    
    // When the manager is already loading or expanding, its broadcast will deliver the list, so
    // only the expandable flags are set here.
    if(!Audio58454_PlaylistManager.isLoadingOrExpanding(this)) {
      // Check if we need to expand the playlist
      playlistExpandable = Playlist.isExpandable(
        Audio58454.this,
        R.array.Audio58454_track_types,
        R.array.Audio58454_track_files);
      if(playlistExpandable) {
        needRefreshAction = true;

        long ageInMillisecs = 86400000L;  // 24 hours
        if(showingTrackInfo || markProgressReadyForActionBar) {
          ageInMillisecs = 0;
        }
        // The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
        // expandPlaylist.
        Intent managerIntent = new Intent(
          "com.prilezo.english.Audio58454.PlaylistManager.action.LOAD", 
          null, 
          Audio58454.this, 
          Audio58454_PlaylistManager.class);
        managerIntent.putExtra(
          "com.prilezo.english.PlaylistManager.extra.FILENAME", 
          "Audio58454_playlist.json");
        managerIntent.putExtra(
          "com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillisecs);
          startService(managerIntent);
      }
      else {
        // The list isn't expanded by the playlist manager; build it here
        PlaylistExpander playlistResolver = new PlaylistExpander(Audio58454.this);
        // Built directly from the four resource arrays, with the stored shuffle and repeat modes.
        playlist = playlistResolver.setName("Audio58454/playlist_451449_492409_58454")
          .setTracks(this,
            R.array.Audio58454_track_files,
            R.array.Audio58454_track_titles,
            R.array.Audio58454_track_descriptions,
            R.array.Audio58454_track_types)
          .setExpandMode(ExpandMode.AUTOMATIC)
          .setPlayOrder(getPlaylistMode())
          .setRepeatMode(getRepeatMode())
          .setOwner(getClass().getName())
          .build();

        updateList(listView);        
      }
    }
    else {
      // After re-creation the saved state already restored these flags.
      if(savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
          Audio58454.this,
          R.array.Audio58454_track_types,
          R.array.Audio58454_track_files);        
        needRefreshAction = playlistExpandable;
      }
      // The spinner is shown again if an expand is still running.
      if(Audio58454_PlaylistManager.isExpanding(this)) {
        showProgressIndicator();
      }      
    }

    // Volume keys control the music stream
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityTracker.init();

    StartupHelper.init(this);    

    // Remember the display rotation
    Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(disp != null) {
      lastRotation = disp.getRotation();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    // Each item id is the list position; onContextItemSelected adds indexOffset back.
    super.onCreateContextMenu(menu, view, menuInfo);
    
    AdapterView.AdapterContextMenuInfo info =
      (AdapterView.AdapterContextMenuInfo) menuInfo;    
    int trackIndex = info.position + indexOffset;
    if(playlist != null) {
      if(playlist.isValidIndex(trackIndex)) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if(audioItem != null) {
          menu.setHeaderTitle(audioItem.getTitle());
          // The track info item is added only when the item exists.
          menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
 
        // Only allow setting ringtone on phones
        if(ringtoneEnabled && isPhoneDevice()) {
          menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationSoundEnabled) {
          menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmSoundEnabled) {
          menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled) {
          menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialogs are created once per id and refreshed in onPrepareDialog; removeDialog(3) forces a
    // new progress dialog next time.
    Dialog dialog = null;
    switch(id) {
      case 0: // message dialog
        dialog = DialogHelper.createDialog(this);
        break;
      case 2: // track info
        LayoutInflater layoutInflater = LayoutInflater.from(Audio58454.this);
        // The view is kept so that onPrepareDialog can fill its fields each time the dialog is
        // shown.
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(Audio58454.this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogOkListener(Audio58454.this))
          .setOnCancelListener(new InfoDismissListener(Audio58454.this))
          .create();
        break;
      case 3: // getting track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new ProgressDismissListener(Audio58454.this));              
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
  Builds the options menu: the share action, the common items and the 
  refresh action when the playlist can be expanded.
  */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if(shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if(shareItem != null) {
        // The share intent is built when the menu is made, so it names what was playing at that
        // moment.
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        shareActionProvider.setShareHistoryFileName("share_history.xml");
        Intent sendIntent = createShareIntent();
        shareActionProvider.setShareIntent(sendIntent);
      }
    }
    else{
      menu.removeItem(R.id.share);
    }

    MenuHelper.addCommonItems(inflater, menu);

    // The menu item is recorded only here; any progress requested earlier waits in progressPending
    // until now.
    if(needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // If progress should be started when the action is ready, do so now
      if(progressPending) {
        showProgressIndicator();
      }
    }
    else {
      // Setting it to null makes showProgressIndicator and hideProgressIndicator leave the menu
      // alone.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    ActivityTracker.onDestroy(Audio58454.this);
    super.onDestroy();

    AudioService tempService = audioService;
    // A fetch still running is cancelled so that its callback does not reach this activity after
    // it is destroyed.
    if(trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;

    // Only the reference is dropped; unbinding happens in onStop.
    audioService = null;

    // Releasing the background drawables frees the image bitmap along with the activity.
    if(backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView parentListView, View listItem, int position, long id) {
    int trackIndex = indexOffset + position;
    // Negative indices are ignored.
    if(trackIndex >= 0) {
      playTrack(trackIndex);
      Analytics.trackEvent("Audio", "Play", "Audio58454");
    }
    super.onListItemClick(parentListView, listItem, position, id);
  }

  /**
  Returns true if the menu click is handled here, false if the standard menu 
  processing should be performed.
  */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();

    switch(id) {
      case R.id.stop:
        if(audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      // The list position is saved first so that updateList restores it when the expanded list
      // arrives.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        Analytics.trackEvent("Audio", "Refresh", "Audio58454");
        Analytics.logEvent("Audio", "Refresh", null);        
        handled = true;
        break;
      case R.id.share:
        startActivity(createShareIntent());
        handled = true;
        break;
      // The shuffle choices leave handled false, so MenuHelper and the superclass still see the
      // item.
      case R.id.shuffle_mode_on:
        setShuffleMode(PlayOrder.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(PlayOrder.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Each repeat choice needs a playlist; without one the item falls through to the other
        // handlers.
        if(playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if(playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if(playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        if(playlist != null) {
          AudioService currentService = audioService;
        }
        // Every path of this item shows the no_current_track toast.
        Toast.makeText(Audio58454.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        break;
    }

    // MenuHelper and the superclass are asked only when this method has not handled the item.
    return handled || MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    ActivityTracker.onPause(Audio58454.this);
    super.onPause();
    // Saved on every pause so that the list position survives restarts.
    saveListPosition();

    retainingConfig = false;
  }

  /**
  Updates the Dialog object before it is shown.
  @param id is the same parameter of showDialog(int) - identifies the correct
         dialog object
  @param dialog was created earlier by onCreateDialog() method
  */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Each optional row (artist, album, year, stream status, description) shows its heading,
    // divider and text together, or hides all three, depending on whether its string is non-empty.
    if(id == 2) {
      if(showingTrackInfo && trackInfoView != null) {
        // Show the title if it isn't empty; otherwise show a placeholder
        TextView trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if(trackTitleTextView != null) {
          // An empty title shows the track_has_no_title placeholder instead of a blank.
          if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
            trackTitleTextView.setText(trackInfoTitle);
          }
          else {
            trackTitleTextView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView trackArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if(artistHeaderView != null) {
            artistHeaderView.setVisibility(View.VISIBLE);
          }
          if(artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if(trackArtistTextView != null) {
            trackArtistTextView.setText(trackInfoArtist);
            trackArtistTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if(artistHeaderView != null) {
            artistHeaderView.setVisibility(View.GONE);
          }
          if(artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if(trackArtistTextView != null) {
            trackArtistTextView.setVisibility(View.GONE);
          }
        }

        View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView trackAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if(albumHeaderView != null) {
            albumHeaderView.setVisibility(View.VISIBLE);
          }
          if(albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if(trackAlbumTextView != null) {
            trackAlbumTextView.setText(trackInfoAlbum);
            trackAlbumTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if(albumHeaderView != null) {
            albumHeaderView.setVisibility(View.GONE);
          }
          if(albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if(trackAlbumTextView != null) {
            trackAlbumTextView.setVisibility(View.GONE);
          }
        }

        View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView trackYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0) {
          if(yearHeaderView != null) {
            yearHeaderView.setVisibility(View.VISIBLE);
          }
          if(yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if(trackYearTextView != null) {
            trackYearTextView.setText(trackInfoYear);
            trackYearTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if(yearHeaderView != null) {
            yearHeaderView.setVisibility(View.GONE);
          }
          if(yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if(trackYearTextView != null) {
            trackYearTextView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView trackShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if(shoutcastHeaderView != null) {
            shoutcastHeaderView.setVisibility(View.VISIBLE);
          }
          if(shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if(trackShoutcastTextView != null) {
            trackShoutcastTextView.setText(trackInfoShoutcast);
            trackShoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if(shoutcastHeaderView != null) {
            shoutcastHeaderView.setVisibility(View.GONE);
          }
          if(shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if(trackShoutcastTextView != null) {
            trackShoutcastTextView.setVisibility(View.GONE);
          }
        }
        
        View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView trackDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if(descriptionHeaderView != null) {
            descriptionHeaderView.setVisibility(View.VISIBLE);
          }
          if(descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if(trackDescriptionTextView != null) {
            trackDescriptionTextView.setText(trackInfoDescription);
            trackDescriptionTextView.setVisibility(View.VISIBLE);
            // Scrolling is posted because the ScrollView has no laid-out child yet during prepare.
            ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if(trackInfoScrollView != null) {
              // Post so the ScrollView has laid out its child before scrolling
              trackInfoScrollView.post(new ScrollToBottomRunnable(Audio58454.this, trackInfoScrollView));
            }
          }
        }
        else {
          if(descriptionHeaderView != null) {
            descriptionHeaderView.setVisibility(View.GONE);
          }
          if(descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if(trackDescriptionTextView != null) {
            trackDescriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if(id == 3) {
      // Chooses a fetcher: live streams use a DownloadTask with a stream listener, assets a
      // MetadataTask on an asset file descriptor, and other items a RemoteTrackInfoTask. Each is
      // stored in trackInfoTask so that cancelling the progress dialog can stop it.
      AudioItem audioItem = trackInfoItem;
      if(audioItem != null) {
        if(audioItem.getTrackType().isLiveStream()) {
          trackInfoItem = audioItem;
          RemoteAudioStreamListener streamListener = new RemoteAudioStreamListener(Audio58454.this, audioItem);
          DownloadTask downloadTask = new DownloadTask(streamListener);
          trackInfoTask = downloadTask;
          downloadTask.execute(audioItem.getUri());
        }
        else {
          trackInfoItem = audioItem;
          TrackInfoCallback trackInfoCallback = new TrackInfoCallback(Audio58454.this, audioItem);
          if(audioItem.isAsset()) {
            MetadataTask metadataTask = new MetadataTask(trackInfoCallback);
            trackInfoTask = metadataTask;
            try {
              String localAudioUri = audioItem.getUri();
              String localAudioFolder = playlist != null ? playlist.getFolder() : null;
              // The asset path is folder/uri when the playlist has a non-empty folder; for
              // example, folder a and uri b.mp3 give a/b.mp3.
              String assetPath = localAudioFolder != null && !"".equals(localAudioFolder)
                ? localAudioFolder + "/" + localAudioUri
                : localAudioUri;
              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              metadataTask.execute(afd);
            }
            catch(IOException xcp) {
              // On failure the error runnable is posted, so dialog 3 is removed after this prepare
              // returns rather than inside it.
              xcp.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              // Show an error dialog
              if(mHandler != null) {
                mHandler.post(new TrackInfoErrorRunnable(Audio58454.this, audioItem));
              }
            }
          }
          else {
            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoCallback);
            trackInfoTask = remoteTrackInfoTask;
            remoteTrackInfoTask.execute(audioItem.getUri());
          }
        }
      }
      else {
        // Show an error dialog
        if(mHandler != null) {
          // A missing item is reported the same way, through a posted runnable.
          mHandler.post(new TrackInfoMissingRunnable(Audio58454.this));
        }
        Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
    else if(id == 0) {
      DialogHelper.prepareDialog(dialog);
    }
  }

  /**
  Checks the menu items of the current shuffle and repeat modes.
  */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set the checked mode
    MenuItem choicesMenuItem = menu.findItem(R.id.shuffle_mode);
    if(choicesMenuItem != null) {
      SubMenu choicesMenu = choicesMenuItem.getSubMenu();
      if(choicesMenu != null) {
        // Any order other than SEQUENTIAL checks shuffle_mode_on.
        PlayOrder mode = getPlaylistMode();
        int selectedItemResId;
        if(mode == PlayOrder.SEQUENTIAL) {
          selectedItemResId = R.id.shuffle_mode_off;
        }
        else {
          selectedItemResId = R.id.shuffle_mode_on;
        }
        MenuItem selectedItem = choicesMenu.findItem(selectedItemResId);
        if(selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }

    // Set the checked mode
    choicesMenuItem = menu.findItem(R.id.repeat_mode);
    if(choicesMenuItem != null) {
      SubMenu choicesMenu = choicesMenuItem.getSubMenu();
      if(choicesMenu != null) {
        RepeatMode mode = getRepeatMode();
        int selectedItemResId;
        // The repeat mode maps to its menu item, and unknown modes check the off item.
        switch(mode) {
          case OFF:
            selectedItemResId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            selectedItemResId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectedItemResId = R.id.repeat_mode_all;
            break;
          default:
            selectedItemResId = R.id.repeat_mode_off;
            break;
        }
        MenuItem selectedItem = choicesMenu.findItem(selectedItemResId);
        if(selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // ActivityTracker is notified only for expandable playlists.
    if(playlistExpandable) {
      ActivityTracker.onRestart();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
    // The list state is kept and applied in onResume rather than here.
    savedListState  = savedState.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();
    if(savedListState != null) {
      // Applied only once, then cleared so that later resumes keep the current scroll.
      getListView().onRestoreInstanceState(savedListState);
      savedListState = null;
    }
    ActivityTracker.onResume(Audio58454.this);
  }

  /**
  Called during configuration changes to persist an object to be 
  retained across the activity re-creation.
  */
  @Override
  public Object onRetainNonConfigurationInstance() {
    // The flag stays true until the next onPause.
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  /**
  Stores the state of the list and of the track info dialog.
  @param outState is where we store values to be used in the next instance
  */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Stored in the field as well as the bundle.
    savedListState = getListView().onSaveInstanceState();
    savedInstanceState.putParcelable("listState", savedListState);

    // An item here tells onCreate that a fetch was running.
    if(trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the dialog, and only while it shows.
    if(showingTrackInfo && trackInfoView != null) {
      View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
      if(trackInfoScrollView != null) {
        trackInfoScrollY = trackInfoScrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    // The pending-progress and refresh flags let the menu come back in the same state after
    // re-creation.
    savedInstanceState.putBoolean(
      "StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean(
      "NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean(
      "PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusMessage);
  }

  @Override
  protected void onStart() {
    super.onStart();
    ActivityTracker.onStart(this);

    // Apply the theme colors
    MenuHelper.applyActionBarTheme(getSupportActionBar(), themeId);

    // The player type is reread on every start from the preferences.
    playerType = PodcastPreferences.getPlayerType(Audio58454.this);

    // bindRequested blocks a second bind while the first is pending; onStop resets both flags.
    if(!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = 
        new Intent("com.prilezo.english.audio.action.START", null, Audio58454.this, AudioService.class);
      startIntent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if(audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");
      filter.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
      filter.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
      filter.addAction("com.prilezo.english.broadcast.ERROR");
      // Each receiver is created and registered only when its field is null, so repeated starts do
      // not register twice.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Audio58454$AudioServiceReceiver(Audio58454.this);
      if(audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if(setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prilezo.english.SetRingtoneService.RINGTONE_SET"); 
      filter.addAction("com.prilezo.english.SetRingtoneService.ERROR"); 
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Audio58454$SetRingtoneReceiver(Audio58454.this);
      if(setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if(playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.prilezo.english.Audio58454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.prilezo.english.Audio58454.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Audio58454$PlaylistManagerReceiver(Audio58454.this);
      if(playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Show the play / pause button and the progress of the current track
    updateProgress();

    // The analytics session spans onStart to onStop.
    Analytics.startSession(Audio58454.this, "Audio");
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the expandable playlist unless the manager is busy with it
    if(playlistExpandable && !Audio58454_PlaylistManager.isSavingOrExpanding(this)) {
      // Saved here only when the manager is not already saving or expanding.
      savePlaylist();
    }

    // A running loading task is cancelled and dropped.
    if(loadingTask != null) {
      loadingTask.cancel(true);
      loadingTask = null;
    }

    // Unbinding also happens when the bind was only requested, so a pending bind does not outlive
    // the screen.
    if(serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // The paused time stops blinking here; the connection starts it again.
    stopBlinking();

    // The receivers are unregistered, and their fields set to null so that onStart registers them
    // again.
    if(audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if(setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if(playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cleared views are found again by their lazy lookups; a null statusText also makes
    // updateProgress reset the title.
    statusText = null;
    seekBar = null;
    
    // Also drops any waiting progress request.
    hideProgressIndicator();

    ActivityTracker.onStop(Audio58454.this);
    Analytics.endSession(Audio58454.this);
  }

  @Override
  protected void onUserLeaveHint() {
    AudioService currentService = audioService;
  }

  /**
  Binds to AudioService and reconciles the screen's playlist with the one the 
  service holds.
  */
  static final class AudioServiceConnection implements ServiceConnection {
    final Audio58454 activity;

    AudioServiceConnection(Audio58454 activity) {
      this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder hands out the service object itself, and all later calls go through this field.
      activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
      activity.serviceBound = true;

      activity.updateProgress();
      // A paused service starts the blinking time right after binding.
      if(activity.audioService.getState() == PlayerState.Paused) {
        activity.startBlinking();
      }

      if(activity.playlist != null && activity.audioService != null) {
        Playlist servicePlaylist = activity.audioService.getPlaylist();
        // A missing or empty service playlist is replaced by this screen's list. When the service
        // holds the same list, this screen takes the service's list instead and points the
        // adapter at it.
        if(servicePlaylist == null || servicePlaylist.size() == 0) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
          // Auto-resume follows sFirstRunDone whenever the service takes this list.
          activity.audioService.setAutoResume(Audio58454.sFirstRunDone);
        }
        else if(activity.playlist.isSamePlaylist(servicePlaylist)) {
          activity.playlist = servicePlaylist;
          activity.audioService.refresh();
          activity.audioService.setAutoResume(Audio58454.sFirstRunDone);
          PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
          if(adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Playback requested before the bind completed starts now, once.
        if(activity.initialSync) {
          // With a service that is stopped, or paused on another list, track 0 starts on a fresh
          // start, matching updateList.
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
          if(activity.audioService.isStopped() ||
            (activity.audioService.isPaused() && !playingThisPlaylist)) {
            activity.playTrack(0);
          }
          activity.initialSync = false;
        }
      }

      // The indicators are refreshed from the preferences after every connect.
      activity.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      activity.serviceBound = false;
    }
  }

  /**
  Binds to AudioCacheService and restores its saved state from the screen's 
  cache file.
  */
  static final class CacheServiceConnection implements ServiceConnection {
    final Audio58454 activity;

    CacheServiceConnection(Audio58454 activity) {
      this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
      // active mirrors the connection and is cleared on disconnect.
      activity.active = true;
      // Names the screen's own cache file.
      activity.audioCacheService.requestPlay("Audio58454_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      activity.active = false;
      activity.playlistLoadTask = null;
    }
  }

  /**
  Run by the position ticker: each run flips pendingStop, so repeated runs 
  blink the current time on and off.
  */
  static final class ProgressUpdater implements Runnable {
    final Audio58454 activity;

    ProgressUpdater(Audio58454 activity) {
      this.activity = activity;
    }

    @Override
    public final void run() {
      // Without the time view nothing toggles, so the phase stays as it is.
      if(activity.progressText == null) {
        return;
      }
      if(activity.pendingStop) {
        activity.progressText.setVisibility(View.VISIBLE);
      }
      else {
        activity.progressText.setVisibility(View.INVISIBLE);
      }
      // Flipping every tick gives one visible and one hidden phase in turn.
      activity.pendingStop = !activity.pendingStop;
    }
  }

  /**
  Refreshes the seek bar and the current time from the service position; 
  reposted every 1000 ms only while playing.
  */
  static final class SeekUpdateRunnable implements Runnable {
    final Audio58454 activity;

    SeekUpdateRunnable(Audio58454 activity) {
      this.activity = activity;
    }

    @Override
    public final void run() {
      // Stops without reposting once onStop clears seekBar or the service is gone.
      if(activity.audioService != null && activity.seekBar != null) {
        int position = activity.audioService.getPosition();
        // Progress is set even to -1; only the time text falls back to 0:00.
        activity.seekBar.setProgress(position);
        if(position != -1) {
          activity.setCurrentTime(TimeFormatter.format(position));
        }
        else {
          activity.setCurrentTime("0:00");
        }

        if(activity.audioService.isPlaying()) {
          activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
        }
      }
    }
  }

  /**
  Reacts only to user drags; the updater's own setProgress calls arrive with 
  fromUser false and never seek.
  */
  static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio58454 activity;

    SeekBarListener(Audio58454 activity) {
      this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if(fromUser && activity.audioService != null) {
        // The service seeks only while this playlist is playing, but the time follows the thumb
        // either way.
        if(activity.isPlayingCurrentPlaylist()) {
          activity.audioService.seekTo(progress);
        }
        // The time follows the drag position as formatted progress.
        activity.setCurrentTime(TimeFormatter.format(progress));
      }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
  }

  /**
  The OK button of the track info dialog: it no longer counts as shown.
  */
  static final class DialogOkListener implements DialogInterface.OnClickListener {
    final Audio58454 activity;

    DialogOkListener(Audio58454 activity) {
      this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      // Only the flag changes; the dialog closes as part of the button press.
      activity.showingTrackInfo = false;
    }
  }

  /**
  Cancelling the track info dialog: it no longer counts as shown.
  */
  static final class InfoDismissListener implements DialogInterface.OnCancelListener {
    final Audio58454 activity;

    InfoDismissListener(Audio58454 activity) {
      this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
      activity.showingTrackInfo = false;
    }
  }

  /**
  Cancelling the progress dialog stops the running track info task; does 
  nothing when no task is running.
  */
  static final class ProgressDismissListener implements DialogInterface.OnCancelListener {
    final Audio58454 activity;

    ProgressDismissListener(Audio58454 activity) {
      this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
      // Removing dialog 3 makes the next showDialog(3) create a new progress dialog.
      if(activity.trackInfoTask != null) {
        activity.trackInfoTask.cancel(true);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.removeDialog(3);
      }
    }
  }

  /**
  Restores the vertical offset saved in trackInfoScrollY.
  */
  static final class ScrollToBottomRunnable implements Runnable {
    final Audio58454 activity;
    final ScrollView scrollView;

    ScrollToBottomRunnable(Audio58454 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
    }

    @Override
    public final void run() {
      // The offset is 0 after a new fetch, because every callback resets it, so only a restored
      // dialog scrolls down.
      scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
  }

  /**
  Fills the track info of a live stream from its server status, then swaps 
  progress dialog 3 for track info dialog 2.
  */
  static final class RemoteAudioStreamListener implements StreamInfoListener {
    final Audio58454 activity;
    final AudioItem item;

    RemoteAudioStreamListener(Audio58454 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
      // Dialog 3 is removed first, so the progress dialog does not stay behind dialog 2.
      activity.removeDialog(3);
      activity.trackInfoItem = null;

      // Null, or the StreamInfo.empty() instance itself, shows the bare item title with no
      // stream lines.
      if(info == null || info == StreamInfo.empty()) {
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoShoutcast = "";
      }
      else {
        String br = System.getProperty("line.separator");

        // A non-empty song title follows a blank line, e.g. "Title", "", "Song".
        if(info.getSongTitle().length() > 0) {
          activity.trackInfoTitle = item.getTitle() + br + br + info.getSongTitle();
        }
        else {
          activity.trackInfoTitle = item.getTitle();
        }

        // The status text shows online for a non-zero status, offline otherwise, then the listener
        // counts, peak, maximum and bitrate, each on its own line.
        activity.trackInfoShoutcast =
          (info.getStatus() != 0
            ? activity.getString(R.string.metadata_status_online)
            : activity.getString(R.string.metadata_status_offline)) + br
          + activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + br
          + activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + br
          + activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + br
          + activity.getString(R.string.metadata_bitrate, info.getBitrate());
      }

      // Fields a stream does not have are set to empty strings, so their rows are hidden.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoDescription = item.getDescription();

      activity.trackInfoScrollY = 0;

      activity.showingTrackInfo = true;
      activity.trackInfoTask = null;
      // showingTrackInfo must be true before showDialog, or onPrepareDialog leaves the fields
      // unfilled.
      activity.showDialog(2);

      Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
  }

  /**
  Fills the track info of an asset or remote track from its media metadata, 
  then swaps progress dialog 3 for track info dialog 2.
  */
  static final class TrackInfoCallback implements MetadataCallback {
    final Audio58454 activity;
    final AudioItem item;

    TrackInfoCallback(Audio58454 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
      // Dialog 3 is removed first and the fetch marker is cleared.
      activity.removeDialog(3);
      activity.trackInfoItem = null;

      activity.trackInfoTitle = item.getTitle();
      // Null metadata leaves artist, album and year as empty strings, not null.
      if(metadata != null) {
        activity.trackInfoArtist = metadata.getArtist();
        activity.trackInfoAlbum = metadata.getAlbum();
        activity.trackInfoYear = metadata.getYear();
      }
      else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      // The description comes from the item, not from the metadata.
      activity.trackInfoDescription = item.getDescription();

      activity.trackInfoScrollY = 0;

      activity.showingTrackInfo = true;
      activity.trackInfoTask = null;
      // The same ordering as the stream listener: flag first, then the dialog.
      activity.showDialog(2);

      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
  }

  /**
  Fallback when the asset could not be opened: dialog 2 still opens, showing 
  only the item's title and description.
  */
  static final class TrackInfoErrorRunnable implements Runnable {
    final Audio58454 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio58454 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      // Clears all fetch state, just as the callbacks do.
      activity.removeDialog(3);
      activity.trackInfoItem = null;
      activity.trackInfoTask = null;

      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.getDescription();

      activity.trackInfoScrollY = 0;

      activity.showingTrackInfo = true;
      // Dialog 2 still shows the title and description without metadata rows.
      activity.showDialog(2);

      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
  }

  /**
  Removes progress dialog 3 and tells the user the track info could not be 
  read.
  */
  static final class TrackInfoMissingRunnable implements Runnable {
    final Audio58454 activity;

    TrackInfoMissingRunnable(Audio58454 activity) {
      this.activity = activity;
    }

    @Override
    public final void run() {
      // Unlike the other cases, no info dialog follows; only a toast is shown.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }

  /**
  The task slot onStop cancels; nothing starts it.
  */
  static final class LoadingTask extends AsyncTask<Object, Object, Object> {
    @Override
    protected Object doInBackground(Object... params) {
      return null;
    }
  }
}
