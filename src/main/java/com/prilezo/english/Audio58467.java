/*
 * Runs a list screen for one fixed set of audio tracks: it shows the playlist, drives playback by
 * sending start intents to AudioService, and binds to that service to read its state for the seek
 * bar, buttons and title. Three broadcast receivers feed service, playlist-manager and ringtone
 * events back into its package-private fields, which they share with the nested connection, timer
 * and dialog classes. The playlist is built from resource arrays, or loaded and expanded by
 * Audio58467_PlaylistManager through its static current-playlist slot. onStart binds and registers
 * the receivers and onStop saves, unbinds and unregisters them, so service-dependent code must
 * tolerate a null audioService.
 */
package com.prilezo.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

public class Audio58467 extends SherlockListActivity implements View.OnClickListener
{
   /**
    * -1 means not yet chosen; onCreate replaces it with MenuHelper's theme id, which then styles
    * the action bar and supplies the app title for the share fallback text.
    */
   int themeId = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Audio58467$PlaylistManagerReceiver playlistReceiver;
   /**
    * Whether the track list is expanded by the playlist manager; chosen in onCreate, kept across
    * recreation in saved state, and checked in onStop before saving and in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * True only for a fresh start with no saved state. The first of refreshList or AudioConnection
    * that sees both a playlist and a bound service may start track 0, then clears it so this
    * happens once.
    */
   boolean initialSync;
   private boolean retainingConfig;
   /**
    * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
    * and cleared.
    */
   private Parcelable listState;
   private MenuItem refreshItem;
   /**
    * Set when a refresh spinner was asked for before the menu created refreshItem;
    * onCreateOptionsMenu shows the spinner then, and the flag survives recreation in saved state.
    */
   private boolean refreshPending;
   /**
    * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
    * restored from saved state.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;
   /**
    * Added to a list position to get the playlist index, in list clicks and in both context-menu
    * methods.
    */
   private int listOffset;
   /**
    * The screen's playlist; AudioConnection may swap in the service's own instance and the
    * playlist receiver swaps in the manager's, so code must read the field again rather than keep
    * an old reference.
    */
   Playlist playlist;
   private Audio58467$AudioServiceReceiver audioReceiver;

   boolean serviceReady;
   TextView currentTimeView;
   PlaylistLoadTask itemTask;
   AudioService audioService;
   private ResolveTask resolveTask;
   SeekBar seekBar;
   private TextView totalTimeView;
   private ImageView backgroundView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing; the service
    * receiver compares it with the no-track string, and it is saved across recreation.
    */
   String statusText;
   private Toast toast = null;
   /**
    * The bound AudioCacheService, or null; each cache action checks it and, where there is a
    * fallback, sends an intent to AudioCacheService instead.
    */
   AudioCacheService cacheService;
   private Audio58467$SetRingtoneReceiver ringtoneReceiver;
   /**
    * bound turns true in AudioConnection.onServiceConnected and bindRequested when bindService is
    * called. Together they keep onStart and playTrack from binding twice, and onStop clears both
    * after unbinding.
    */
   boolean bound = false;
   private boolean bindRequested = false;
   /**
    * Flags for the ringtone, notification, alarm and share context entries; each is checked both
    * when the menu is built and when an entry is chosen.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * Controls the share action in the options menu, separately from the context-menu share entry.
    */
   private boolean shareMenuEnabled = true;
   /**
    * Blink phase: TickerCallback shows the time view when true, hides it when false, and flips it
    * on each run.
    */
   boolean forceRefresh = false;
   /**
    * Static, so it outlives any one screen instance; AudioConnection passes it to the service as
    * the auto-resume flag.
    */
   static boolean firstRun = true;
   /**
    * Shared across instances; its shouldUseHomeAsUp answer sets the action bar's home-as-up option
    * in onCreate.
    */
   private static ActionBarHomeUpHelper activityHelper = new ActionBarHomeUpHelper();
   private final Handler handler = new Handler();
   private int rotation = -1;
   private ServiceConnection audioConnection = new AudioConnection(this);
   private ServiceConnection cacheConnection = new CacheConnection(this);
   /**
    * Runs TickerCallback for the paused-state blink; startBlinking and stopBlinking start and stop
    * it.
    */
   ProgressTimer ticker = new ProgressTimer(new TickerCallback(this));
   Runnable progressUpdater = new ProgressUpdater4(this);
   /**
    * Item whose track info is being fetched: set before showDialog(3), read by onPrepareDialog,
    * cleared by every callback and by cancelling, and saved as GettingTrackInfo.
    */
   AudioItem pendingItem;
   /**
    * The running fetch for dialog 3, kept so CancelInfoListener and onDestroy can cancel it.
    */
   TrackInfoTask infoTask;
   /**
    * Track-info dialog content and its scroll offset, filled by the fetch callbacks, shown by
    * onPrepareDialog for dialog 2, and saved across recreation.
    */
   int trackInfoScrollY;
   private View trackInfoView;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Builds the sharing text for one item, wrapped in the listening_to string. A titled item reads
    * "title (artist, album, year)" with empty parts and their commas left out, and a link item
    * gets its URI appended after a space. For example, title "Lesson 1", no artist, album "Book A"
    * and year "2001" give "Lesson 1 (Book A, 2001)". An untitled item uses its URI alone, and a
    * null item or one with neither title nor URI puts an empty string inside the wrapper.
    */
   private String describeItem(AudioItem item) {
      String text;
      if(item != null) {
         text = item.getTitle();
         if(text == null || text.length() <= 0) {
            text = item.getUri();
            if(text != null && text.length() > 0) {
               text = item.getUri();
            } else {
               text = "";
            }
         } else {
            String artist = item.getArtist();
            String album = item.getAlbum();
            String year = item.getYear();
            boolean hasArtist;
            if(artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if(album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if(year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            if(hasArtist || hasAlbum || hasYear) {
               text = text + " (";
               if(hasArtist) {
                  text = text + artist;
                  if(hasAlbum) {
                     text = text + ", " + album;
                  }

                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasAlbum) {
                  text = text + album;
                  if(hasYear) {
                     text = text + ", " + year;
                  }
               } else if(hasYear) {
                  text = text + year;
               }

               text = text + ")";
            }

            if(item.isLink()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.getUri();
            }
         }
      } else {
         text = "";
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
    * the track isn't a live stream, and that a ringtone is set only on a phone-capable device;
    * each failure shows its own toast. Otherwise SetRingtoneService receives the item, the
    * playlist folder and the type, and answers through the ringtone broadcasts.
    */
   private void setAsRingtone(int index, int type) {
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.getTrackType().isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
               } else if(this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                  intent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Creates the adapter on first use and afterwards only points it at the current playlist, then
    * scrolls to the row and pixel offset that saveListPosition stored. A null listView makes the
    * whole call a no-op, including the first-run check.
    */
   void refreshList(ListView listView) {
      if(listView != null) {
         if(this.getListAdapter() == null) {
            this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio58467));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         // Activity-private preferences, separate from the shared AudioActivity file that holds
         // the modes; with no saved position the list goes to row 0 at offset 0.
         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            int listTop = preferences.getInt("listTop", 0);
            this.getListView().setSelectionFromTop(listIndex, listTop);
         }

         // The same first-run check runs in AudioConnection.onServiceConnected; whichever of the
         // two first sees both a playlist and a bound service performs it.
         if(this.initialSync && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // && binds tighter than ||. A stopped service always starts track 0, but a paused one
            // does so only when it holds a different playlist.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }

            this.initialSync = false;
         }
      }

   }

   private void updateShuffleIndicator(PlayOrder mode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(indicator != null) {
         switch(mode) {
         case SEQUENTIAL:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            break;
         case SHUFFLE:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
         }
      }

   }

   /**
    * Applies the order to the screen's playlist and the service's, redraws the indicator, stores
    * the mode under PLAYLIST_MODE in the shared AudioActivity preferences that getPlaylistMode
    * reads, and toasts message when it is non-empty. The menu paths pass null, so they change the
    * mode without a toast.
    */
   private void setPlaylistMode(PlayOrder mode, String message) {
      if(this.playlist != null) {
         this.playlist.setPlayOrder(mode);
         if(mode == PlayOrder.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.setPlayOrder(mode);
         // The service's playlist is shuffled too when the screen has no playlist or hasSameOrder
         // reports a difference from it; otherwise it keeps its current order.
         if(mode == PlayOrder.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   private void updateRepeatIndicator(RepeatMode mode) {
      ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(indicator != null) {
         switch(mode) {
         case OFF:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            break;
         case ONE_TRACK:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
            break;
         case ALL_TRACKS:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
            break;
         default:
            indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
         }
      }

   }

   /**
    * Same flow as setPlaylistMode for the repeat mode, stored under REPEAT_MODE; the service is
    * told directly and nothing is reshuffled.
    */
   private void setRepeatMode(RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.setRepeatMode(mode);
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * One Toast is created lazily and reused, so each call replaces the text of that one instance
    * and shows it again.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", 0);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * The pause button shows only when playing is true and the service holds this playlist;
    * otherwise the play button shows, so exactly one of the two is visible when both exist. Both
    * buttons are looked up lazily and cached.
    */
   void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   // Whether a cached copy of the given track exists on storage.
   boolean isCached(String uri) {
      // False when the cache service isn't bound or the URI is null or empty; otherwise the file
      // path the cache service gives for the URI is checked on disk.
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
   }

   /**
    * Marks index as current, hands the playlist to the service, turns auto-resume off and sends
    * the play action with TRACK_INDEX. The list adapter must already exist, as refreshList sets
    * it, because the item is read through it; a null item or an unbound service sends nothing,
    * though the current index has already moved.
    */
   void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.refresh();
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Clearing titleView makes the next updateSeekBar copy the service's now-playing text
         // into the title, since it sets the title only while the view is unset.
         this.titleView = null;
         // If the service isn't bound yet, the same intent also binds it and AudioConnection then
         // refreshes the seek bar; when already bound, it is refreshed here.
         if(!this.bound) {
            this.bindRequested = true;
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   /**
    * Hands newPlaylist to the service while keeping the service's place in it. If the service
    * holds a different instance of a playlist that isSamePlaylist doesn't match, the method
    * returns and the service keeps its list. If the instance differs but the playlists match, the
    * current index is carried over, and the service's player state is copied onto newPlaylist. The
    * playlist receiver calls this after setting this.playlist to newPlaylist, so the instance
    * check compares the service's list against the new one.
    */
   void attachPlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist current = this.audioService.getPlaylist();
         if(current != null) {
            Playlist.prepare();
            if(!current.isSameInstance(this.playlist)) {
               if(!current.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service list's current index is used only if its item matches the service's
               // current item. Otherwise the current item is looked up in newPlaylist by equality
               // and then by URI; for example, if the item sits at 3 in the service list but at 5
               // in newPlaylist, 5 is used. A miss or no current item gives -1, which isValidIndex
               // below rejects.
               int index = current.getCurrentIndex();
               if(index == -1 || !AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.getUri());
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Runs whenever the service had a playlist, so newPlaylist reports the service's
            // current player state.
            newPlaylist.setPlayerState(this.audioService.getState());
         }

         // Also reached when the service had no playlist; it then simply takes newPlaylist with no
         // index carried over.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.refresh();
      }

   }

   private void setTotalTime(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * Throws IllegalArgumentException for any type but the three RingtoneManager types.
    */
   private String getTypeLabel(int type) {
      String label;
      switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
         label = this.getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         label = this.getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         label = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return label;
   }

   void setCurrentTime(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * statusText is updated before the view lookup, so it holds the latest text even while the
    * title view is missing or has been cleared by onStop.
    */
   final void setTrackTitle(String text) {
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   /**
    * Builds a playlist with name, expand mode, stored order, repeat mode and owner but without
    * setTracks, parks it in the manager's static current-playlist slot, then asks
    * Audio58467_PlaylistManager to fill it from the four resource arrays and save it to the JSON
    * file. The result arrives as PLAYLIST_EXPANDED, whose handler reads the slot. If build returns
    * null, a toast shows and the list is redrawn from the current playlist.
    */
   final void expandPlaylist() {
      Intent intent = new Intent("com.prilezo.english.Audio58467.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio58467_PlaylistManager.class);
      Playlist expanded = (new PlaylistExpander(this)).setName("Audio58467/playlist_451449_492409_58467").setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
      if(expanded != null) {
         Audio58467_PlaylistManager.setCurrentPlaylist(expanded);
         intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58467_track_files);
         intent.putExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58467_track_titles);
         intent.putExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58467_track_descriptions);
         intent.putExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58467_track_types);
         intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58467_playlist.json");
         intent.putExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         this.startService(intent);
         this.showRefreshProgress();
      } else {
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         this.refreshList(this.getListView());
      }

   }

   /**
    * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF; a stored name
    * that isn't a RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks
    * below apply only if getSharedPreferences returns null, since valueOf never returns null.
    */
   final RepeatMode getRepeatMode() {
      RepeatMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.getRepeatMode();
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
    */
   final PlayOrder getPlaylistMode() {
      PlayOrder mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         mode = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.getPlayOrder();
         } else if(this.audioService != null) {
            mode = this.audioService.getPlayOrder();
         } else {
            mode = PlayOrder.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first visible row and its top edge in pixels into this activity's own preferences,
    * which refreshList reads back; child 0 is that first visible row, and an empty list stores top
    * 0. With a playlist it also stores the player state name and the current index, which may be
    * -1.
    */
   private void saveListPosition() {
      int firstVisible = this.getListView().getFirstVisiblePosition();
      View firstChild = this.getListView().getChildAt(0);
      int top;
      if(firstChild == null) {
         top = 0;
      } else {
         top = firstChild.getTop();
      }

      SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putInt("listIndex", firstVisible);
            editor.putInt("listTop", top);
            if(this.playlist != null) {
               editor.putString("playerState", this.playlist.getPlayerState().name());
               editor.putInt("currentTrack", this.playlist.getCurrentIndex());
            }

            editor.commit();
         }
      }

   }

   /**
    * True only when the service is bound and holds a playlist that isSamePlaylist matches; the
    * buttons, seek bar and service receiver all check this before acting.
    */
   final boolean isPlayingPlaylist() {
      boolean playing;
      if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
         playing = true;
      } else {
         playing = false;
      }

      return playing;
   }

   /**
    * Does nothing until currentTimeView has been looked up; otherwise it stops the ticker and
    * forces the time visible, since the ticker may have stopped in its hidden phase.
    */
   void stopBlinking() {
      if(this.ticker != null && this.currentTimeView != null) {
         this.ticker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
    * A missing telephony service counts as true.
    */
   private boolean hasTelephony() {
      boolean defaultResult = true;
      TelephonyManager telephony = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
      boolean result;
      if(telephony == null) {
         result = defaultResult;
      } else if(telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
         result = defaultResult;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * When the service is prepared, the text is listening_to around the now-playing text, skipped
    * if that is the no-track string, with a link item's URI appended. Otherwise it describes the
    * screen playlist's current item, or stays empty when there is no current index. Empty text
    * falls back to listening_to around the app title; for example, an unprepared service with a
    * playlist at index -1 gets that fallback.
    */
   private Intent createShareIntent() {
      String prefix = "";
      String text;
      if(this.audioService != null && this.audioService.isPrepared()) {
         String nowPlaying = this.audioService.getNowPlayingText();
         if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            prefix = this.getString(R.string.listening_to, nowPlaying);
         }

         AudioItem currentItem = this.audioService.getCurrentItem();
         text = prefix;
         if(currentItem != null) {
            text = prefix;
            if(currentItem.isLink()) {
               if(prefix.length() > 0) {
                  text = prefix + " ";
               } else {
                  text = prefix;
               }

               text += currentItem.getUri();
            }
         }
      } else {
         text = prefix;
         if(this.playlist != null) {
            text = prefix;
            if(this.playlist.getCurrentIndex() != -1) {
               text = this.describeItem(this.playlist.getCurrentItem());
            }
         }
      }

      String shareText = text;
      if(text.length() == 0) {
         shareText = this.getString(R.string.listening_to, MenuHelper.getAppTitle(this, this.themeId));
      }

      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      return intent;
   }

   /**
    * With no menu item yet, the request is remembered in refreshPending and replayed by
    * onCreateOptionsMenu.
    */
   private void showRefreshProgress() {
      if(this.refreshItem != null) {
         this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
         this.refreshPending = false;
      } else {
         this.refreshPending = true;
      }

   }

   void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * Clears refreshPending as well, so a request made before the menu existed isn't replayed
    * later.
    */
   final void hideRefreshProgress() {
      if(this.refreshItem != null) {
         this.refreshItem.setActionView((View)null);
      }

      this.refreshPending = false;
   }

   /**
    * Unlike the other views, the seek bar is looked up on every call, because onStop clears the
    * field. The bar is enabled only while the service holds this playlist; once the service is
    * prepared, it takes the duration as max and the position as progress, and -1 for either shows
    * "0:00". While playing, it posts progressUpdater to run after 1000 ms, and on each call it
    * attaches a new seek listener and syncs the buttons.
    */
   final void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is copied from the service only after playTrack or onStop has cleared
               // titleView.
               if(this.titleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               int duration;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekListener2(this));
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * Puts the current playlist into the manager's static slot and asks Audio58467_PlaylistManager
    * to save it to the same JSON file that the load and expand requests name.
    */
   final void savePlaylist() {
      Intent intent = new Intent("com.prilezo.english.Audio58467.PlaylistManager.action.SAVE", null, this, Audio58467_PlaylistManager.class);
      intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58467_playlist.json");
      Audio58467_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * In the paused state the time display blinks until stopBlinking stops it.
    */
   void startBlinking() {
      if(this.ticker != null) {
         this.ticker.start();
      }

   }

   /**
    * Redraws both indicators from the stored preferences rather than from the playlist.
    */
   void refreshIndicators() {
      this.updateShuffleIndicator(this.getPlaylistMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * ActivityTracker is told before super, whose default handling finishes the activity.
    */
   @Override
   public void onBackPressed() {
      ActivityTracker.onBackPressed(this);
      super.onBackPressed();
   }

   /**
    * Play resends the screen's playlist with its current index, or 0 without a playlist; pause and
    * stop only send their action, and all three do nothing while the service is unbound. Previous
    * and next go to the service while it holds this playlist; otherwise they only move the screen
    * playlist's current index and redraw the list. Shuffle toggles from the stored order, and
    * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         Intent intent;
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.refresh();
               intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex;
               if(this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", trackIndex);
               // PLAYER_TYPE 0 matches the value onStart sends when it binds.
               intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               Analytics.trackEvent("Audio", "Play", "Audio58467");
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.prev) {
            if(this.isPlayingPlaylist()) {
               intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingPlaylist()) {
               intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            } else if(this.playlist != null) {
               this.playlist.next(AdvanceMode.MANUAL);
               BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle_box) {
            // The toggle reads the stored order rather than the playlist's, so it agrees with the
            // indicator that refreshIndicators draws.
            if(this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
               this.setPlaylistMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaylistMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat_box) {
            RepeatMode mode = this.getRepeatMode();
            switch(mode) {
            case OFF:
               this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Groups 1 to 4 and 6 come from onCreateContextMenu: ringtone, notification, alarm, share and
    * track info. Groups 11 to 19 cover download with or without autoplay, cancelling a download,
    * playing, pausing, stopping, restarting from the start and deleting the cached file. An item
    * id of -1 and any other group go to super; every handled group returns true even when its
    * checks skip the action.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      boolean handled;
      if(itemId != -1) {
         int index = this.listOffset + itemId;
         switch(menuItem.getGroupId()) {
         case 1:
            if(this.ringtoneEnabled) {
               this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if(this.notificationEnabled) {
               this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if(this.alarmEnabled) {
               this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            }
            break;
         // Shares describeItem's text for the chosen row rather than for the playing track,
         // falling back to the app title when the text is empty.
         case 4:
            if(this.shareEnabled) {
               Intent shareIntent;
               if(this.playlist != null) {
                  AudioItem sharedItem = this.playlist.getItem(index);
                  if(sharedItem != null) {
                     String text = this.describeItem(sharedItem);
                     String shareText = text;
                     if(text.length() == 0) {
                        shareText = this.getString(R.string.listening_to, MenuHelper.getAppTitle(this, this.themeId));
                     }

                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     shareIntent = null;
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  shareIntent = null;
               }

               if(shareIntent != null) {
                  this.startActivity(shareIntent);
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem infoItem = this.playlist.getItem(index);
               if(infoItem != null) {
                  infoItem.getTrackType().isLiveStream();
                  // Only records the item and opens progress dialog 3; onPrepareDialog starts the
                  // fetch, and a callback replaces the progress dialog with dialog 2.
                  this.pendingItem = infoItem;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               AudioItem playItem = this.playlist.getItem(index);
               // Downloading skips live streams and items that aren't downloadable. A bound cache
               // service is called directly; otherwise the request goes to AudioCacheService as a
               // DOWNLOAD intent, with AUTOPLAY true here and false in group 12.
               if(playItem != null && playItem.isDownloadable() && !playItem.getTrackType().isLiveStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.download(playItem.getUri(), false, true);
                  } else {
                     Intent downloadIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.prilezo.english.extra.FROM_URI", playItem.getUri());
                     downloadIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", true);
                     this.startService(downloadIntent);
                  }

                  Analytics.trackEvent("Audio", "Play", "Audio58467");
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem downloadItem = this.playlist.getItem(index);
               if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.getTrackType().isLiveStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.download(downloadItem.getUri(), false, false);
                  } else {
                     Intent downloadIntent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.prilezo.english.extra.FROM_URI", downloadItem.getUri());
                     downloadIntent.putExtra("com.prilezo.english.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }
               }
            }
            break;
         case 13:
            if(this.playlist != null && this.cacheService != null) {
               AudioItem cancelItem = this.playlist.getItem(index);
               if(cancelItem != null) {
                  this.cacheService.cancelDownload(cancelItem.getUri());
               }
            }
            break;
         // Groups 14 and 15 both play the row through playTrack and count the play.
         case 14:
            this.playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio58467");
            break;
         case 15:
            this.playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio58467");
            break;
         case 16:
            if(this.audioService != null && this.playlist != null) {
               boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               // Pause acts only on the track the service is playing from this playlist; other
               // rows are ignored, and group 17 applies the same rule to stop.
               if(samePlaylist && this.playlist.isCurrentIndex(index)) {
                  this.audioService.refresh();
                  this.audioService.setAutoResume(false);
                  Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(pauseIntent);
               }
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null) {
               boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(samePlaylist && this.playlist.isCurrentIndex(index)) {
                  this.audioService.refresh();
                  this.audioService.setAutoResume(false);
                  Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(stopIntent);
               }
            }
            break;
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed;
               // The service's current track is sought to 0 and its stored cache progress reset;
               // any other row only has its stored progress reset, which needs the cache service.
               // The list redraws only if something changed.
               boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
               if(isCurrent) {
                  this.audioService.refresh();
                  this.audioService.setAutoResume(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getUriAt(index), 0);
                  }
                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getUriAt(index), 0);
                  changed = true;
               } else {
                  changed = false;
               }

               if(changed) {
                  BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if(this.playlist != null) {
               AudioItem deleteItem = this.playlist.getItem(index);
               if(deleteItem != null) {
                  // Deletion goes straight to a bound cache service, or else to AudioCacheService
                  // as a DELETE intent.
                  if(this.cacheService != null) {
                     this.cacheService.deleteCachedFile(deleteItem.getUri());
                  } else {
                     Intent deleteIntent = new Intent("com.prilezo.english.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.prilezo.english.extra.FROM_URI", deleteItem.getUri());
                     this.startService(deleteIntent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
         }

         handled = true;
      } else {
         handled = super.onContextItemSelected(menuItem);
      }

      return handled;
   }

   /**
    * Inflates the controls, wires the play, pause, previous, next, shuffle and repeat views to
    * onClick, applies theme and background, restores dialog and refresh state, then obtains a
    * playlist. If the manager is idle, an expandable playlist is requested with LOAD and any other
    * is built from the resource arrays and shown at once. If the manager is busy, nothing new is
    * requested and only an expansion's spinner is restored.
    */
   @Override
   public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      this.setContentView(R.layout.audio_list);
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // View.NO_ID keeps the inflated layout's own root id instead of overriding it.
         controlsStub.setInflatedId(-1);
         View controls = controlsStub.inflate();
         if(controls == null) {
            controlsStub.setVisibility(View.GONE);
         } else {
            TextView trackTitle = (TextView)controls.findViewById(R.id.track_title);
            if(trackTitle != null) {
               // Color.parseColor throws IllegalArgumentException for a string it can't parse; the
               // catch then keeps the layout's color.
               try {
                  trackTitle.setTextColor(Color.parseColor("#bebebe"));
               } catch (IllegalArgumentException e) {
                  // keep the default text color
               }
            }
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
      if(shuffleBox != null) {
         shuffleBox.setOnClickListener(this);
      }

      View repeatBox = this.findViewById(R.id.indicator_repeat_box);
      if(repeatBox != null) {
         repeatBox.setOnClickListener(this);
      }

      Analytics.init(this);
      if(this.themeId == -1) {
         this.themeId = MenuHelper.getThemeId(this);
      }

      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         MenuHelper.setupActionBar(actionBar, false, activityHelper.shouldUseHomeAsUp(this, "list"));
         MenuHelper.applyTheme(this, actionBar, this.themeId);
      }

      // Registering the list for a context menu routes long presses to onCreateContextMenu.
      ListView listView = this.getListView();
      this.registerForContextMenu(listView);
      this.backgroundView = (ImageView)this.findViewById(R.id.background_image);
      if(this.backgroundView != null) {
         ImageLoader.loadBackground(this.backgroundView, this.getResources(), R.drawable.audio58467_background_image);
      }

      boolean restoringTrackInfo;
      if(savedState != null) {
         boolean showing = this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
         this.pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
         // Track info counts as being restored if a fetch was pending or the info dialog was
         // showing.
         restoringTrackInfo = this.pendingItem != null ? true : showing;
         this.trackInfoTitle = savedState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedState.getString("TrackInfoArtist");
         this.trackInfoYear = savedState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedState.getString("StatusText");
         // A restored title is put back at once, before the service connects.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      // Only a start without saved state may auto-play track 0; a recreated screen keeps whatever
      // the service is doing.
      this.initialSync = savedState == null;
      if(!Audio58467_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio58467_track_types, R.array.Audio58467_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // A cached playlist may be 86400000 ms (24 hours) old; while track info is shown or
            // being restored, the limit is 0.
            long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
            Intent loadIntent = new Intent("com.prilezo.english.Audio58467.PlaylistManager.action.LOAD", null, this, Audio58467_PlaylistManager.class);
            loadIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58467_playlist.json");
            loadIntent.putExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            this.startService(loadIntent);
         } else {
            // A non-expandable playlist is built synchronously from the four resource arrays, so
            // it needs no manager round trip.
            this.playlist = (new PlaylistExpander(this)).setName("Audio58467/playlist_451449_492409_58467").setTracks(this, R.array.Audio58467_track_files, R.array.Audio58467_track_titles, R.array.Audio58467_track_descriptions, R.array.Audio58467_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
            this.refreshList(listView);
         }
      } else {
         // Flags are recomputed here only without saved state, since otherwise they were just
         // restored from it.
         if(savedState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio58467_track_types, R.array.Audio58467_track_files);
         }

         // An expansion in progress gets its spinner back; a plain load shows none.
         if(Audio58467_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      ActivityTracker.init();
      StartupHelper.init(this);
      Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

   }

   /**
    * Entries use the adapter position as the item id; onContextItemSelected adds listOffset back.
    * The ringtone entry also needs hasTelephony(). The alarm entry uses group 3, although its
    * ringtone type is 4.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      int index = info.position + this.listOffset;
      // The menu appears only for a valid playlist index; the track-info entry needs a non-null
      // item, and the ringtone, notification, alarm and share entries depend on their flags.
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.getTitle());
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * Dialog 0 is built by DialogHelper. Dialog 2's view is kept in trackInfoView so
    * onPrepareDialog and onSaveInstanceState can reach its fields. Dialog 3 is an indeterminate
    * progress dialog whose cancellation stops the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 0:
         dialog = DialogHelper.createDialog(this);
         break;
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new OkListener(this)).setOnCancelListener(new CancelListener2(this)).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new CancelInfoListener(this));
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   /**
    * The share provider gets an intent built now, so its text reflects the player as the menu is
    * created. The refresh item is kept only when needRefreshAction is set, and a spinner asked for
    * earlier is shown once the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            // The share item's action provider is cast to ShareActionProvider; its share history
            // goes to share_history.xml.
            ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
            provider.setShareHistoryFileName("share_history.xml");
            provider.setShareIntent(this.createShareIntent());
         }
      } else {
         menu.removeItem(R.id.share);
      }

      MenuHelper.addCommonItems(inflater, menu);
      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.refreshPending) {
            this.showRefreshProgress();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Cancels a running track-info fetch and drops the service reference and the background image,
    * so the destroyed screen holds neither.
    */
   @Override
   protected void onDestroy() {
      ActivityTracker.onDestroy(this);
      super.onDestroy();
      AudioService service = this.audioService;
      if(this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      if(this.backgroundView != null) {
         this.backgroundView.setImageDrawable(null);
         this.backgroundView.setBackgroundDrawable(null);
         this.backgroundView = null;
      }

   }

   @Override
   protected void onListItemClick(ListView listView, View view, int position, long id) {
      int index = position + this.listOffset;
      // Only non-negative indices play; each play is counted in Analytics before the default
      // handling.
      if(index >= 0) {
         this.playTrack(index);
         Analytics.trackEvent("Audio", "Play", "Audio58467");
      }

      super.onListItemClick(listView, view, position, id);
   }

   /**
    * The shuffle entries report unconsumed, so MenuHelper and super still see them, and the repeat
    * entries count as consumed only when a playlist exists. The method returns true if this
    * switch, MenuHelper or super handled the item.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean consumed;
      switch(item.getItemId()) {
      case R.id.stop:
         if(this.audioService != null) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
         }

         consumed = true;
         break;
      case R.id.refresh:
         this.saveListPosition();
         this.expandPlaylist();
         Analytics.trackEvent("Audio", "Refresh", "Audio58467");
         Analytics.logEvent("Audio", "Refresh", null);
         consumed = true;
         break;
      case R.id.share:
         Intent shareIntent = this.createShareIntent();
         this.startActivity(shareIntent);
         consumed = true;
         break;
      case R.id.shuffle_mode_on:
         this.setPlaylistMode(PlayOrder.SHUFFLE, null);
         consumed = false;
         break;
      case R.id.shuffle_mode_off:
         this.setPlaylistMode(PlayOrder.SEQUENTIAL, null);
         consumed = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.OFF, null);
            consumed = true;
            break;
         }

         consumed = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            consumed = true;
            break;
         }

         consumed = false;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            consumed = true;
            break;
         }

         consumed = false;
         break;
      case R.id.goto_current_track:
         if(this.playlist != null) {
            AudioService service = this.audioService;
         }

         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         consumed = true;
         break;
      default:
         consumed = false;
      }

      boolean result;
      if(!consumed && !MenuHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item)) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   protected void onPause() {
      ActivityTracker.onPause(this);
      super.onPause();
      // The list position is saved on every pause so refreshList can restore it after a reload or
      // restart.
      this.saveListPosition();
      this.retainingConfig = false;
   }

   /**
    * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set: each empty
    * field hides its heading, divider and text, and an empty title shows the no-title string.
    * Dialog 3 starts the fetch for pendingItem: live streams use DownloadTask with
    * ItemFetchCallback, assets use MetadataTask on the opened asset, and other tracks use
    * RemoteTrackInfoTask, the last two with InfoCallback.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if(line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if(text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // The scroll offset is restored in a posted runnable so it runs after the
                     // dialog's layout; trackInfoScrollY is 0 for fresh info and the saved offset
                     // after recreation.
                     scrollView.post(new RestoreScrollRunnable(this, scrollView));
                  }
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if(line != null) {
                  line.setVisibility(View.GONE);
               }

               if(text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         AudioItem item = this.pendingItem;
         if(item != null) {
            if(item.getTrackType().isLiveStream()) {
               this.pendingItem = item;
               ItemFetchCallback streamCallback = new ItemFetchCallback(this, item);
               DownloadTask streamTask = new DownloadTask(streamCallback);
               this.infoTask = streamTask;
               streamTask.execute(new String[]{item.getUri()});
            } else {
               this.pendingItem = item;
               InfoCallback callback = new InfoCallback(this, item);
               if(item.isAsset()) {
                  MetadataTask metadataTask = new MetadataTask(callback);
                  this.infoTask = metadataTask;
                  try {
                     String fileName = item.getUri();
                     String folder = this.playlist != null ? this.playlist.getFolder() : null;
                     // The asset path is folder/name, or just the name when the playlist has no
                     // folder or an empty one.
                     String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.infoTask = null;
                     this.pendingItem = null;
                     // On an open failure, ErrorRunnable is posted rather than run inline, so the
                     // progress dialog is removed after this prepare call returns.
                     if(this.handler != null) {
                        this.handler.post(new ErrorRunnable(this, item));
                     }
                  }
               } else {
                  RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                  this.infoTask = remoteTask;
                  remoteTask.execute(new String[]{item.getUri()});
               }
            }
         } else {
            // Without a pending item there is nothing to fetch; the posted runnable closes the
            // progress dialog and shows a toast.
            if(this.handler != null) {
               this.handler.post(new NullItemRunnable(this));
            }

            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
         }
      } else if(id == 0) {
         DialogHelper.prepareDialog(dialog);
      }
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
    * the current choices.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if(shuffleMenu != null) {
            MenuItem checkedItem;
            if(this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
               checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
            } else {
               checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
            }

            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if(repeatMenu != null) {
            RepeatMode mode = this.getRepeatMode();
            int checkedId;
            switch(mode) {
            case OFF:
               checkedId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               checkedId = R.id.repeat_mode_off;
            }

            MenuItem checkedItem = repeatMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // ActivityTracker hears of a restart only when the playlist is expandable.
      if(this.playlistExpandable) {
         ActivityTracker.onRestart();
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedState) {
      super.onRestoreInstanceState(savedState);
      this.listState = savedState.getParcelable("listState");
   }

   @Override
   protected void onResume() {
      super.onResume();
      // The saved list state is applied here, after onCreate has set the adapter, and cleared so
      // it applies once.
      if(this.listState != null) {
         this.getListView().onRestoreInstanceState(this.listState);
         this.listState = null;
      }

      ActivityTracker.onResume(this);
   }

   /**
    * retainingConfig is raised during a configuration change and lowered again in the next
    * onPause.
    */
   @Override
   public Object onRetainNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      this.listState = this.getListView().onSaveInstanceState();
      outState.putParcelable("listState", this.listState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read from the dialog's view only while the info dialog is showing, so
      // a recreated dialog reopens at the same place; the text fields are saved regardless.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the service with the START action unless a binding is done or pending, registers each
    * of the three receivers only if its field is null, and syncs the seek bar. onStop undoes the
    * binding and the receivers, so the two methods must stay balanced.
    */
   @Override
   protected void onStart() {
      super.onStart();
      ActivityTracker.onStart(this);
      MenuHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeId);
      // The preferred player type is read again on every start.
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.bound && !this.bindRequested) {
         this.bindRequested = true;
         Intent startIntent = new Intent("com.prilezo.english.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      if(this.audioReceiver == null) {
         filter = new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");
         filter.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
         filter.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
         filter.addAction("com.prilezo.english.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new Audio58467$AudioServiceReceiver(this);
         if(this.audioReceiver != null) {
            this.registerReceiver(this.audioReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.prilezo.english.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.prilezo.english.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new Audio58467$SetRingtoneReceiver(this);
         if(this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         filter = new IntentFilter("com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.prilezo.english.Audio58467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.prilezo.english.Audio58467.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new Audio58467$PlaylistManagerReceiver(this);
         if(this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, filter);
         }
      }

      // The seek bar syncs here even before the service binds; without a service it is just
      // disabled.
      this.updateSeekBar();
      Analytics.startSession(this, "Audio");
   }

   @Override
   protected void onStop() {
      super.onStop();
      // The playlist is saved only when expandable and while the manager isn't already saving or
      // expanding it.
      if(this.playlistExpandable && !Audio58467_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      // A resolve task, if any, is cancelled with interruption allowed and dropped.
      if(this.resolveTask != null) {
         this.resolveTask.cancel(true);
         this.resolveTask = null;
      }

      // A completed or pending binding is unbound.
      if(this.bound || this.bindRequested) {
         this.unbindService(this.audioConnection);
         this.bound = false;
         this.bindRequested = false;
      }

      // The paused time stops blinking here; the connection starts it again.
      this.stopBlinking();

      if(this.audioReceiver != null) {
         this.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Clearing titleView and seekBar forces fresh lookups after a restart, and an unset
      // titleView makes updateSeekBar take the title from the service again.
      this.titleView = null;
      this.seekBar = null;
      // Any spinner is dropped, and refreshPending with it.
      this.hideRefreshProgress();
      ActivityTracker.onStop(this);
      Analytics.endSession(this);
   }

   @Override
   protected void onUserLeaveHint() {
      AudioService service = this.audioService;
   }

   /**
    * Binds the player to AudioService and reconciles this screen's playlist with the one the
    * service holds.
    */
   static final class AudioConnection implements ServiceConnection {

      final Audio58467 audio;

      AudioConnection(Audio58467 audio) {
         this.audio = audio;
      }

      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder must be a ServiceBinder whose service is an AudioService, or the cast fails.
         this.audio.audioService = (AudioService)((ServiceBinder)service).getService();
         this.audio.bound = true;
         this.audio.updateSeekBar();
         if(this.audio.audioService.getState() == PlayerState.Paused) {
            this.audio.startBlinking();
         }

         if(this.audio.playlist != null && this.audio.audioService != null) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            // A missing or empty service playlist is replaced by this screen's list. When the
            // service holds the same list, this screen takes the service's instance instead and
            // points the adapter at it.
            if(servicePlaylist == null || servicePlaylist.size() == 0) {
               this.audio.audioService.setPlaylist(this.audio.playlist);
               this.audio.audioService.refresh();
               // Auto-resume follows the static firstRun flag in both branches; playTrack turns it
               // off for explicit plays.
               this.audio.audioService.setAutoResume(Audio58467.firstRun);
            } else if(this.audio.playlist.isSamePlaylist(servicePlaylist)) {
               this.audio.playlist = servicePlaylist;
               this.audio.audioService.refresh();
               this.audio.audioService.setAutoResume(Audio58467.firstRun);
               PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // Track 0 starts only on the first load, after the playlists have been reconciled.
            if(this.audio.initialSync) {
               boolean samePlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
               if(this.audio.audioService.isStopped() || this.audio.audioService.isPaused() && !samePlaylist) {
                  this.audio.playTrack(0);
               }

               this.audio.initialSync = false;
            }
         }

         this.audio.refreshIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only bound is cleared; audioService keeps its last reference until onDestroy.
         this.audio.bound = false;
      }
   }

   /**
    * Binds the cache service and loads this screen's own cache file into it.
    */
   static final class CacheConnection implements ServiceConnection {

      final Audio58467 activity;

      CacheConnection(Audio58467 activity) {
         this.activity = activity;
      }

      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder must be a ServiceBinder wrapping an AudioCacheService; serviceReady tracks
         // the connection.
         this.activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
         this.activity.serviceReady = true;
         // The file name is tied to this screen, so each screen keeps a separate cache file.
         this.activity.cacheService.loadCache("Audio58467_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         this.activity.serviceReady = false;
         // A disconnect also drops itemTask.
         this.activity.itemTask = null;
      }
   }

   /**
    * Each run flips forceRefresh, so repeated posts blink the time view on and off.
    */
   static final class TickerCallback implements Runnable {

      final Audio58467 owner;

      TickerCallback(Audio58467 owner) {
         this.owner = owner;
      }

      @Override
      public final void run() {
         if(this.owner.currentTimeView != null) {
            if(this.owner.forceRefresh) {
               this.owner.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               this.owner.currentTimeView.setVisibility(View.INVISIBLE);
            }

            this.owner.forceRefresh = !this.owner.forceRefresh;
         }
      }
   }

   /**
    * Refreshes the seek bar and time label from the service position. progressUpdater is reposted
    * every 1000 ms only while playing, so the loop ends on pause or stop.
    */
   static final class ProgressUpdater4 implements Runnable {

      final Audio58467 audio;

      ProgressUpdater4(Audio58467 audio) {
         this.audio = audio;
      }

      @Override
      public final void run() {
         if(this.audio.audioService != null && this.audio.seekBar != null) {
            int position = this.audio.audioService.getPosition();
            this.audio.seekBar.setProgress(position);
            if(position != -1) {
               this.audio.setCurrentTime(TimeFormatter.format(position));
            } else {
               this.audio.setCurrentTime("0:00");
            }

            if(this.audio.audioService.isPlaying()) {
               this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
            }
         }
      }
   }

   /**
    * Only drags by the user act; setProgress calls from updateSeekBar and ProgressUpdater4 pass
    * fromUser false and are ignored.
    */
   static final class SeekListener2 implements SeekBar.OnSeekBarChangeListener {

      final Audio58467 audio;

      SeekListener2(Audio58467 audio) {
         this.audio = audio;
      }

      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         if(fromUser && this.audio.audioService != null) {
            // The service seeks only while this playlist is playing, but the time label follows
            // the thumb either way.
            if(this.audio.isPlayingPlaylist()) {
               this.audio.audioService.seekTo(progress);
            }

            this.audio.setCurrentTime(TimeFormatter.format(progress));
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
    * A button press on the track-info dialog clears showingTrackInfo, just as cancelling does.
    */
   static final class OkListener implements DialogInterface.OnClickListener {

      final Audio58467 activity;

      OkListener(Audio58467 activity) {
         this.activity = activity;
      }

      @Override
      public final void onClick(DialogInterface dialog, int which) {
         this.activity.showingTrackInfo = false;
      }
   }

   /**
    * Cancelling the track-info dialog clears showingTrackInfo, so onPrepareDialog stops filling it
    * and onSaveInstanceState stops saving its scroll offset.
    */
   static final class CancelListener2 implements DialogInterface.OnCancelListener {

      final Audio58467 activity;

      CancelListener2(Audio58467 activity) {
         this.activity = activity;
      }

      @Override
      public final void onCancel(DialogInterface dialog) {
         this.activity.showingTrackInfo = false;
      }
   }

   /**
    * Cancelling the progress dialog cancels the fetch and removes dialog 3 so it is rebuilt next
    * time; with no running task it does nothing.
    */
   static final class CancelInfoListener implements DialogInterface.OnCancelListener {

      final Audio58467 audio;

      CancelInfoListener(Audio58467 audio) {
         this.audio = audio;
      }

      @Override
      public final void onCancel(DialogInterface dialog) {
         if(this.audio.infoTask != null) {
            this.audio.infoTask.cancel(true);
            this.audio.infoTask = null;
            this.audio.pendingItem = null;
            this.audio.removeDialog(3);
         }
      }
   }

   /**
    * Scrolls the track-info view to the offset held in trackInfoScrollY.
    */
   static final class RestoreScrollRunnable implements Runnable {

      final Audio58467 activity;
      final ScrollView scrollView;

      RestoreScrollRunnable(Audio58467 activity, ScrollView scrollView) {
         this.activity = activity;
         this.scrollView = scrollView;
      }

      @Override
      public final void run() {
         this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
      }
   }

   /**
    * Receives stream info for a live stream: closes the progress dialog, fills the title and
    * stream section, and opens dialog 2.
    */
   static final class ItemFetchCallback implements StreamInfoListener {

      final Audio58467 activity;
      final AudioItem item;

      ItemFetchCallback(Audio58467 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onStreamInfo(StreamInfo info) {
         // The progress dialog is removed rather than dismissed, so onCreateDialog builds a fresh
         // one the next time it is shown.
         this.activity.removeDialog(3);
         this.activity.pendingItem = null;
         // Null or empty info still opens the dialog, with the item's title and an empty stream
         // section.
         if(info == null || info == StreamInfo.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
         } else {
            String br = System.getProperty("line.separator");
            // A non-empty song title follows a blank line.
            if(info.getSongTitle().length() > 0) {
               this.activity.trackInfoTitle = this.item.getTitle() + br + br + info.getSongTitle();
            } else {
               this.activity.trackInfoTitle = this.item.getTitle();
            }

            // Five lines: online when status is non-zero, current and unique listeners, peak,
            // max, bitrate.
            this.activity.trackInfoShoutcast = (info.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)) + br
                  + this.activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + br
                  + this.activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + br
                  + this.activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + br
                  + this.activity.getString(R.string.metadata_bitrate, info.getBitrate());
         }

         // Streams get no artist, album or year, so those sections stay hidden; the description
         // comes from the item.
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
         this.activity.trackInfoDescription = this.item.getDescription();
         this.activity.trackInfoScrollY = 0;
         this.activity.showingTrackInfo = true;
         this.activity.infoTask = null;
         this.activity.showDialog(2);
         Analytics.trackEvent("Audio", "Show Track Info", "7.html");
      }
   }

   /**
    * Receives file metadata for a non-stream track, whether read from an asset or fetched from a
    * remote URI, and opens dialog 2 with it.
    */
   static final class InfoCallback implements MetadataCallback {

      final Audio58467 activity;
      final AudioItem item;

      InfoCallback(Audio58467 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onMetadata(MediaMetadata metadata) {
         this.activity.removeDialog(3);
         this.activity.pendingItem = null;
         this.activity.trackInfoTitle = this.item.getTitle();
         // Null metadata leaves artist, album and year as empty strings, not null. Title and
         // description always come from the item.
         if(metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
         } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
         }

         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.getDescription();
         this.activity.trackInfoScrollY = 0;
         this.activity.showingTrackInfo = true;
         this.activity.infoTask = null;
         this.activity.showDialog(2);
         Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
      }
   }

   /**
    * Fallback when the asset can't be opened: dialog 2 shows only the item's title and
    * description.
    */
   static final class ErrorRunnable implements Runnable {

      final Audio58467 activity;
      final AudioItem item;

      ErrorRunnable(Audio58467 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void run() {
         this.activity.removeDialog(3);
         this.activity.pendingItem = null;
         this.activity.infoTask = null;
         this.activity.trackInfoTitle = this.item.getTitle();
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.getDescription();
         this.activity.trackInfoScrollY = 0;
         this.activity.showingTrackInfo = true;
         this.activity.showDialog(2);
         Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
      }
   }

   /**
    * Closes the progress dialog and shows a toast instead of the info dialog when no item was
    * pending.
    */
   static final class NullItemRunnable implements Runnable {

      final Audio58467 owner;

      NullItemRunnable(Audio58467 owner) {
         this.owner = owner;
      }

      @Override
      public final void run() {
         this.owner.removeDialog(3);
         Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The cache task slot: onStop cancels it, and nothing in this screen starts one.
    */
   static final class ResolveTask extends AsyncTask<Object, Object, Object> {

      @Override
      protected Object doInBackground(Object... params) {
         return null;
      }
   }
}
