/*
 * Shows one fixed playlist of audio tracks as a list and controls playback through a bound
 * AudioService. Commands go to the services as startService intents. Their status comes back as
 * broadcasts to three receivers that onStart registers and onStop unregisters, and the service
 * binding follows the same pairing. A plain playlist is built directly from resource arrays; an
 * expandable one is loaded or expanded by the playlist manager service, whose broadcasts install
 * it. Repeat and shuffle modes are stored in shared preferences and copied to the playlist and the
 * service on each change, while the list position and player state are saved in onPause.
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

public class Audio58459 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it once from
     * MenuHelper.getThemeId, and it is later used for the action bar theme and the app title in
     * share text.
     */
    int themeId = -1;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static ActionBarHomeUpHelper homeUpHelper = new ActionBarHomeUpHelper();
    /**
     * True when the track resources need the playlist manager. It is restored across recreation
     * and decides whether onStop saves the playlist and whether onRestart notifies
     * ActivityTracker.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start with no saved state. refreshList clears it after its one autoplay
     * check, once the playlist and the service both exist.
     */
    boolean initialLoad;
    /**
     * Restored from the instance state. onPrepareDialog fills dialog 2 only while it is true, and
     * onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. Playlist manager broadcasts replace it, and
     * isPlayingPlaylist compares it with the service's playlist.
     */
    Playlist playlist;
    /**
     * Null until the connection sets it and null again after onDestroy, so callers test it before
     * use.
     */
    AudioService audioService;
    PlayerType playerType = PlayerType.STREAM;
    boolean playbackStarted;
    boolean serviceBound = false;
    /**
     * Set whenever bindService is called and cleared in onStop. Together with serviceBound it
     * stops onStart from binding twice and lets onStop unbind a binding that is still in progress.
     */
    private boolean bindRequested = false;
    static boolean autoResume = true;
    /**
     * The same connection object must be passed to bindService and to unbindService, so the
     * activity holds it for its whole life.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection3(this);
    private ServiceConnection ringtoneConnection = new CacheServiceConnection4(this);
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set to null in onStop, so each start and stop pair registers it once.
     */
    Audio58459$AudioServiceReceiver audioServiceReceiver;
    private Audio58459$SetRingtoneReceiver setRingtoneReceiver;
    private Audio58459$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache actions call this service directly when it is non-null; otherwise they are sent to
     * AudioCacheService as startService intents.
     */
    AudioCacheService audioCacheService;
    /**
     * These flags gate the matching context menu entries and their handlers. They all start true
     * and nothing in this class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private ImageView backgroundImage;
    /**
     * needRefresh decides whether the options menu keeps its refresh item. refreshPending records
     * a progress request made before that item existed, and onCreateOptionsMenu acts on it.
     */
    private boolean needRefresh;
    private boolean refreshPending;
    /**
     * Non-null only while the options menu holds the refresh item.
     */
    private MenuItem refreshMenuItem;
    private CacheStatusRefreshTask infoDialogTask;
    /**
     * List scroll state, held from onRestoreInstanceState until onResume applies it once.
     */
    private Parcelable listState;
    /**
     * Added to a list row position to give the playlist index. Nothing in this class assigns it,
     * so it stays 0 and rows map one to one onto tracks.
     */
    private int listOffset;
    /**
     * Metadata for the track info dialog. It is saved and restored with the instance state and
     * written into dialog 2 by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The track whose info is being fetched. The context menu sets it before showing dialog 3, and
     * it is saved so a recreated activity knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * The running info task, kept so onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Bound to the looper of the thread that created the activity; the track info failure
     * runnables are posted to it.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for one track. A title gets its non-empty album, artist and year
     * appended in parentheses, separated by commas, and a link item also gets its URI after a
     * space. With no title the URI alone is used, and with neither the text is empty. Example:
     * title T, artist A and year Y with no album give T (A, Y).
     */
    private String describeItem(AudioItem item)
    {
        String trackText = "";

        if (item != null)
        {
            String title = item.getTitle();

            if (title != null && title.length() > 0)
            {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String extraInfo = "";

                // When all three are empty, no parentheses are added and the title stands alone.
                if (hasAlbum || hasArtist || hasYear)
                {
                    extraInfo = " (";

                    if (hasAlbum)
                    {
                        extraInfo += album;

                        if (hasArtist)
                        {
                            extraInfo += ", " + artist;
                        }

                        if (hasYear)
                        {
                            extraInfo += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        extraInfo += artist;

                        if (hasYear)
                        {
                            extraInfo += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        extraInfo += year;
                    }

                    extraInfo += ")";
                }

                trackText = title + extraInfo;

                // Link items also carry their URI. Example: title T with artist A becomes T (A)
                // followed by a space and the URI.
                if (item.isLink())
                {
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }

                    trackText += item.getUri();
                }
            }
            else
            {
                String mediaUrl = item.getUri();

                if (mediaUrl != null && mediaUrl.length() > 0)
                {
                    trackText = item.getUri();
                }
            }
        }

        // The format string is applied even when trackText is empty, so the result holds at least
        // the resource's fixed wording.
        String listeningToText = getString(R.string.listening_to, trackText);
        return listeningToText;
    }

    /**
     * Hands the chosen track to SetRingtoneService; its result comes back as a broadcast to
     * Audio58459$SetRingtoneReceiver. ringtoneType must be one of the three RingtoneManager
     * types, because getRingtoneTypeName throws for any other value. External storage must be
     * mounted. Live streams are refused, and the phone ringtone is refused on devices without a
     * phone radio.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range index gives null here instead of throwing, which leads to the
                // could-not-get-item toast.
                final AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (selectedItem != null)
                {
                    // Live streams are checked first, so a stream chosen on a phone without a
                    // radio gets the live-stream message.
                    if (selectedItem.getTrackType().isLiveStream())
                    {
                        Toast.makeText(Audio58459.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio58459.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist folder and the ringtone type travel as extras;
                        // the activity does no further work once the intent is sent.
                        Intent intent = new Intent(Audio58459.this, SetRingtoneService.class);
                        intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio58459.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio58459.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio58459.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and runs the first-load
     * autoplay check. Nothing happens when listView is null.
     */
    void refreshList(ListView listView)
    {
        if (listView != null)
        {
            if (this.getListAdapter() == null)
            {
                // The first call creates the adapter with the row layout; later calls only give
                // the existing adapter the current playlist.
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio58459);
                this.setListAdapter(playlistAdapter);
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.getListAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // saveListPosition writes listIndex and listTop. With nothing saved, the list goes to
            // row 0 at offset 0.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // initialLoad is cleared only once both the playlist and the service exist, so the
            // autoplay check is repeated on later calls until then. It starts track 0 when
            // autoplay is forced, or when autoplay is enabled and the service is not already
            // playing this playlist.
            if (initialLoad)
            {
                if (playlist != null && audioService != null)
                {
                    boolean matchesPlayerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Example: if the service is paused on another playlist, matchesPlayerPlaylist
                    // is false and track 0 starts. If it is paused on this playlist, or playing
                    // anything, playback is left as it is.
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesPlayerPlaylist))
                    {
                        playTrack(0);
                    }

                    initialLoad = false;
                }
            }
        }
    }

    /**
     * Updates shuffle mode indicator based on value of PlayOrder
     */
    void updateShuffleIndicator(PlayOrder mode)
    {
        // The indicator is missing when the controls layout did not inflate, and then the method
        // does nothing.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage == null)
        {
            return;
        }

        switch (mode)
        {
        case SHUFFLE:
            shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
            break;
        // Any mode other than SHUFFLE shows the off icon.
        case SEQUENTIAL:
        default:
            shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            break;
        }
    }

    /**
     * Applies a play order to the screen's playlist, the service's playlist, the indicator and the
     * stored PLAYLIST_MODE preference, then shows the optional message. The screen playlist is
     * reshuffled on every switch to SHUFFLE. The service playlist is reshuffled only when there is
     * no screen playlist or hasSameOrder reports that the two orders differ.
     */
    private void setPlaylistMode(PlayOrder mode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.setPlayOrder(mode);

            if (mode == PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist tempPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (tempPlaylist != null)
        {
            tempPlaylist.setPlayOrder(mode);

            if (mode == PlayOrder.SHUFFLE)
            {
                boolean mismatch = (playlist != null) ? !tempPlaylist.hasSameOrder(playlist) : true;

                if (mismatch)
                {
                    tempPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // getPlaylistMode and getRepeatMode read this same preference file, and they parse the
        // stored values back as enum names.
        SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit updates the preferences before it returns, so the next getPlaylistMode
                // call already sees the new mode.
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Updates repeat mode indicator based on value of RepeatMode
     */
    void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage == null)
        {
            return;
        }

        // Each RepeatMode has its own icon, and the default branch shows the off icon for any
        // other value.
        switch (mode)
        {
        case OFF:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            break;
        case ONE_TRACK:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
            break;
        case ALL_TRACKS:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
            break;
        default:
            repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            break;
        }
    }

    /**
     * Pushes a repeat mode to the service, the playlist, the indicator and the REPEAT_MODE
     * preference, then shows the optional message. The service gets the mode directly, while
     * setPlaylistMode sets play order on the service's playlist instead.
     */
    private void setRepeatMode(RepeatMode mode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * One Toast is reused for every message, so a new message replaces the text of the one on
     * screen rather than queueing another toast.
     */
    private Toast toast = null;
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Cached lookups of the control buttons; onCreate attaches this activity as their click
     * listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The pause button shows only when isPlaying is true and the service holds this screen's
     * playlist; in every other case the play button shows. Example: the service plays another
     * playlist, so isPlaying is true but isPlayingPlaylist is false, and play is shown.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playingThisPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the audio cache holds a file for the given track URI.
     */
    boolean isTrackCached(String uri)
    {
        // A track counts as cached only when the cache service is connected, the URI is non-empty
        // and a file exists at the path the service gives for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts the track at an index. It marks the track current in the playlist, installs the
     * playlist in the service and sends a play intent carrying TRACK_INDEX. A list adapter must
     * already be set, because the item is read through getListAdapter().
     */
    void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // A null item or an unbound service skips playback, but the playlist's current index has
        // already been changed above.
        AudioItem item = (AudioItem)this.getListAdapter().getItem(position);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            // The intent is built from the service's own play action and class, so startService
            // delivers it to that service.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio58459.this, audioService.getClass());
            intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next onAudioServiceConnected call set the
            // title from the service again.
            trackTitleView = null;
            // When the service is not yet bound, the same intent also binds it. When it is bound,
            // the UI is synced with the service at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                onAudioServiceConnected();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service already holds this very playlist object, no index lookup is
                // needed and only the player state is copied.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    // A service holding a different playlist keeps it; the method returns without
                    // handing newPlaylist over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it points at the item the service
                    // reports as current. Example: the index is 3 but the current item now sits at
                    // 5 in the reloaded list, so indexOf gives 5; indexOfUri is used when indexOf
                    // finds no match.
                    if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Look the current track up in the new playlist, first by item, then by URI
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied whenever the service already had a playlist,
                // including the same-instance case.
                newPlaylist.setPlayerState(audioService.getState());
            }

            // Also reached when the service has no playlist yet, and then newPlaylist is installed
            // with no checks.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    private TextView totalTimeView;
    /**
     * Looks the total time view up on first use and caches it; nothing is set when the layout
     * lacks the view.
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
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch (type)
        {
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
     * Cached elapsed-time view, also used by the receiver and by every place that stops
     * progressUpdater.
     */
    TextView currentTimeView;
    boolean blinkVisible;
    /**
     * Looks the view up on first use and caches it; the text is dropped when the layout lacks the
     * view.
     */
    void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * playTrack and onStop set this to null, so the next setTrackTitle looks the view up again and
     * onAudioServiceConnected takes the title from the service again.
     */
    private TextView trackTitleView;
    /**
     * The last title set, kept even when the view is missing. It is saved as StatusText and
     * compared with the no-track string by the receiver.
     */
    String statusText;
    final void setTrackTitle(String title)
    {
        // statusText is recorded before the view lookup, so it changes even when the view is
        // absent.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The expanding playlist is built without track resources. The manager service receives the
     * resource array ids instead, and it saves the result because SAVE_AFTER_EXPANDING is set. The
     * outcome arrives as PLAYLIST_EXPANDED or ERROR in Audio58459$PlaylistManagerReceiver, and
     * both of these hide the progress.
     */
    final void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("com.prilezo.english.Audio58459.PlaylistManager.action.EXPAND",
                                                 null,
                                                 getApplicationContext(),
                                                 Audio58459_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        // The builder gets the same name and owner as the plain playlist built in onCreate, plus
        // the stored modes.
        Playlist expandingPlaylist = expander.setName("Audio58459/playlist_451449_492409_58459")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(this.getClass().getName())
            .build();
        if (expandingPlaylist != null)
        {
            // The unexpanded playlist goes into the manager's static slot before the service
            // starts. The intent carries the four resource array ids and the file name.
            Audio58459_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
            expandPlaylistIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58459_track_files);
            expandPlaylistIntent.putExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58459_track_titles);
            expandPlaylistIntent.putExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58459_track_descriptions);
            expandPlaylistIntent.putExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58459_track_types);
            expandPlaylistIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58459_playlist.json");
            expandPlaylistIntent.putExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandPlaylistIntent);
            showRefreshProgress();
        }
        else
        {
            // When the builder returns null, the list is refreshed with whatever playlist the
            // activity already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            ListView listView = getListView();
            refreshList(listView);
        }
    }

    /**
     * Reads the REPEAT_MODE preference and defaults to OFF when it is not stored. A stored value
     * must be a RepeatMode constant name, because valueOf throws otherwise. The checks after that
     * take the mode from the playlist, then the service, then OFF, but only when no value was
     * read.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null)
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
     * Reads the PLAYLIST_MODE preference and defaults to SEQUENTIAL when it is not stored. A
     * stored value must be a PlayOrder constant name, because valueOf throws otherwise. If no
     * value was read, the mode comes from the playlist, then the service, then SEQUENTIAL.
     */
    final PlayOrder getPlaylistMode()
    {
        PlayOrder mode = null;

        SharedPreferences prefs = getSharedPreferences("com.prilezo.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.getPlayOrder();
            }
            else if (audioService != null)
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
     * Saves the first visible row and its pixel offset so refreshList can scroll back to the same
     * place, plus the playlist's player state and current track. Example: row 12 scrolled 30
     * pixels up is stored as listIndex 12 and listTop -30. These keys use the activity's own
     * preferences, a different file from the one holding the modes.
     */
    private void saveListPosition()
    {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    // getPlayerState must not return null here, because name() is called on it.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches the
     * service's playlist with this one; the receiver and the play and pause buttons depend on this
     * test.
     */
    final boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE counts as lacking it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i)
    {
        super.onActivityResult(requestCode, resultCode, i);
    }

    @Override
    public void onBackPressed()
    {
        // ActivityTracker is told before the superclass handles the back press.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the two mode indicators. Play, pause and stop are sent as
     * intents to the bound service and do nothing when no service is bound. Previous and next go
     * to the service when it holds this playlist; otherwise they only move the screen playlist's
     * current index.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first installs this screen's playlist in the service, so pressing play
                // switches the service to this playlist at its current index, or at 0 when there
                // is no playlist.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio58459.this, audioService.getClass());
                intent.putExtra("com.prilezo.english.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.trackEvent("Audio", "Play", "Audio58459");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio58459.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio58459.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, the service moves to the previous track and
            // its broadcasts update the screen. Otherwise only the local current index moves and
            // the list redraws.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio58459.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Next follows the same rule as previous; the local move passes MANUAL to
            // playlist.next.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio58459.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(AdvanceMode.MANUAL);
                BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle_box)
        {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and any stored mode
            // other than SEQUENTIAL counts as on.
            String statusMessage = null;
            PlayOrder shuffleMode = getPlaylistMode();
            if (shuffleMode == PlayOrder.SEQUENTIAL)
            {
                statusMessage = getString(R.string.audio_shuffle_is_on);
                shuffleMode = PlayOrder.SHUFFLE;
            }
            else
            {
                statusMessage = getString(R.string.audio_shuffle_is_off);
                shuffleMode = PlayOrder.SEQUENTIAL;
            }

            setPlaylistMode(shuffleMode, statusMessage);
        }
        else if (id == R.id.indicator_repeat_box)
        {
            String statusMessage = null;
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other mode returns
            // with no change.
            switch (repeatMode)
            {
            case OFF:
                statusMessage = getString(R.string.repeating_current_song);
                repeatMode = RepeatMode.ONE_TRACK;
                break;
            case ONE_TRACK:
                statusMessage = getString(R.string.repeating_all_songs);
                repeatMode = RepeatMode.ALL_TRACKS;
                break;
            case ALL_TRACKS:
                statusMessage = getString(R.string.repeat_is_off);
                repeatMode = RepeatMode.OFF;
                break;
            default:
                return;
            }

            setRepeatMode(repeatMode, statusMessage);
        }
    }

    /**
     * Handles a context menu choice by its group id, with the item id holding the row position;
     * adding listOffset turns that into a playlist index. Groups not listed here, and an item id
     * of -1, go to the superclass. A handled group returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean retVal = true;

        int index = item.getItemId(); // ListView row position, e.g. 0, 1, 2, etc.
        if (index != -1)
        {
            index += listOffset;
            switch (item.getGroupId())
            {
            case 1: // Ringtone
                if (ringtoneEnabled)
                {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled)
                {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled)
                {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 4: // Share
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        // getItem is called with the index as given; a null item shows the
                        // could-not-get-item toast.
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null)
                        {
                            String trackText = describeItem(selectedItem);
                            if (trackText.length() == 0)
                            {
                                trackText = getString(R.string.listening_to, MenuHelper.getAppTitle(this, themeId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                        }
                        else
                        {
                            Toast.makeText(Audio58459.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio58459.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and shows dialog 3, whose onPrepareDialog starts the metadata fetch.
            case 6: // Track info
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        selectedItem.getTrackType().isLiveStream();
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Download-and-play and download differ only in the autoplay flag. Items that are not
            // downloadable and live streams are ignored, and without a connected cache service the
            // request goes out as a DOWNLOAD intent.
            case 11: // Download and play
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.getUri(), false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.prilezo.english.extra.FROM_URI", selectedItem.getUri());
                            intent.putExtra("com.prilezo.english.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        // Only the autoplay variant records a play event.
                        Analytics.trackEvent("Audio", "Play", "Audio58459");
                    }
                }
                break;

            case 12: // Download
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.getUri(), false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.prilezo.english.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.prilezo.english.extra.FROM_URI", selectedItem.getUri());
                            intent.putExtra("com.prilezo.english.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the connected cache service; without it this choice does
            // nothing.
            case 13:
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                }
                break;

            // Groups 14 and 15 both start the chosen track and record a play event.
            case 14:
                playTrack(index);
                Analytics.trackEvent("Audio", "Play", "Audio58459");
                break;

            case 15:
                playTrack(index);
                Analytics.trackEvent("Audio", "Play", "Audio58459");
                break;

            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing; any other row is ignored.
            case 16: // Pause
                if (this.audioService != null && this.playlist != null)
                {
                    boolean matchesPlayerPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean matchesSelectedPlaylistIndex = matchesPlayerPlaylist && this.playlist.isCurrentIndex(index);

                    if (matchesPlayerPlaylist && matchesSelectedPlaylistIndex)
                    {
                        this.audioService.refresh();
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio58459.this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop
                if (this.audioService != null && this.playlist != null)
                {
                    boolean matchesPlayerPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean matchesSelectedPlaylistIndex = matchesPlayerPlaylist && this.playlist.isCurrentIndex(index);

                    if (matchesPlayerPlaylist && matchesSelectedPlaylistIndex)
                    {
                        this.audioService.refresh();
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, Audio58459.this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Reset rewinds the chosen track. If it is the service's current track, the player
            // seeks to 0 and the track's cache progress is cleared. For any other row only the
            // cache progress is cleared, which needs the connected cache service. The list redraws
            // only when something changed.
            case 18: // Reset
                if (this.audioService != null && this.playlist != null)
                {
                    boolean changedPosition = false;
                    boolean matchesPlayerPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean matchesSelectedPlaylistIndex = matchesPlayerPlaylist && this.playlist.isCurrentIndex(index);

                    if (matchesPlayerPlaylist && matchesSelectedPlaylistIndex)
                    {
                        this.audioService.refresh();
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            String trackUrl = playlist.getUriAt(index);
                            audioCacheService.setProgress(trackUrl, 0);
                        }
                        changedPosition = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        String trackUrl = playlist.getUriAt(index);
                        audioCacheService.setProgress(trackUrl, 0);
                        changedPosition = true;
                    }

                    if (changedPosition)
                    {
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // The file is deleted through the connected cache service, or by a DELETE intent when
            // no service is connected.
            case 19: // Delete from cache
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(selectedItem.getUri());
                        }
                        else
                        {
                            Intent intent = new Intent("com.prilezo.english.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.prilezo.english.extra.FROM_URI", selectedItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                retVal = super.onContextItemSelected(item);
                break;
            }
        }
        else // index == -1
        {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    /**
     * Builds the screen, then starts or resumes getting the playlist. While the playlist manager
     * is idle, an expandable playlist is requested from it with a LOAD intent and arrives later by
     * broadcast, and a plain one is built at once from the resource arrays and shown. While the
     * manager is already busy, this instance only waits for its broadcasts and shows the refresh
     * progress during an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The controls come from a ViewStub; setInflatedId(View.NO_ID) lets the inflated layout
        // keep its own root id.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            // A null view hides the stub; otherwise the title text gets a fixed color.
            if (inflated == null)
            {
                controls.setVisibility(View.GONE);
            }
            else
            {
                TextView currentTrack = (TextView)inflated.findViewById(R.id.track_title);
                if (currentTrack != null)
                {
                    try
                    {
                        // parseColor throws IllegalArgumentException for text it cannot parse, and
                        // the view then keeps its default color.
                        currentTrack.setTextColor(Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // Use default color
                    }
                }
            }
        }

        // The play and pause buttons are looked up once and cached in the same fields that
        // updatePlayPauseButtons uses.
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        View mode = findViewById(R.id.indicator_shuffle_box);
        if (mode != null)
        {
            mode.setOnClickListener(this);
        }

        mode = findViewById(R.id.indicator_repeat_box);
        if (mode != null)
        {
            mode.setOnClickListener(this);
        }

        Analytics.init(this);

        // themeId starts at -1 on each new instance, so the theme is resolved once per instance
        // here.
        if (themeId == -1)
        {
           themeId = MenuHelper.getThemeId(this);
        }

        // Configure ActionBar
        ActionBar actionBar = getSupportActionBar();
         if (actionBar != null)
         {
             boolean isDisplayUpEnabled = homeUpHelper.shouldUseHomeAsUp(this, "list");
             MenuHelper.setupActionBar(actionBar, false, isDisplayUpEnabled);
             MenuHelper.applyTheme(this, actionBar, themeId);
         }

        // Register ListView for context menu
         ListView listView = getListView();
        // The list must be registered before onCreateContextMenu is called for its rows.
        registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadBackground(backgroundImage, this.getResources(), R.drawable.audio58459_background_image);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo item means a fetch was in progress; when there is none, the
            // showing flag alone decides.
            gettingTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored title is written to the view at once, so it shows before the
                // service reports anything.
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start autoplays; when saved state is present, playback is left as it was.
        initialLoad = (savedInstanceState == null);

        // When the manager is already loading or expanding, no second request is sent and this
        // instance waits for that work's broadcasts.
        if (!Audio58459_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Audio58459_track_types,
                                                        R.array.Audio58459_track_files);
            if (playlistExpandable)
            {
                // needRefresh keeps the refresh item in the options menu.
                this.needRefresh = true;
                // Load the saved playlist through the playlist manager service
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                Intent loadPlaylistIntent = new Intent("com.prilezo.english.Audio58459.PlaylistManager.action.LOAD",
                                                       null,
                                                       this,
                                                       Audio58459_PlaylistManager.class);
                loadPlaylistIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58459_playlist.json");
                // maxAge is one day in milliseconds (24 × 60 × 60 × 1000 = 86400000), and it drops
                // to 0 while track info is open or being fetched.
                loadPlaylistIntent.putExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadPlaylistIntent);
            }
            else
            {
                // A plain playlist is built at once with all four resource arrays and shown; it
                // never goes through the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist = expander.setName("Audio58459/playlist_451449_492409_58459")
                    .setTracks(this,
                            R.array.Audio58459_track_files,
                            R.array.Audio58459_track_titles,
                            R.array.Audio58459_track_descriptions,
                            R.array.Audio58459_track_types)
                            .setExpandMode(ExpandMode.AUTOMATIC)
                            .setPlayOrder(getPlaylistMode())
                            .setRepeatMode(getRepeatMode())
                            .setOwner(this.getClass().getName())
                            .build();
                refreshList(listView);
            }
        }
        else
        {
            // A recreated instance restored playlistExpandable and needRefresh from its saved
            // state, so only a fresh instance works them out here.
            if (savedInstanceState == null)
            {
                // Playlist manager is already working for a new activity instance
                playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Audio58459_track_types,
                                                            R.array.Audio58459_track_files);
                this.needRefresh = playlistExpandable;
            }

            // refreshMenuItem is still null because the options menu does not exist yet, so this
            // only sets refreshPending and onCreateOptionsMenu shows the progress later.
            if (Audio58459_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.init();
        StartupHelper.init(this);

        WindowManager wMgr = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wMgr.getDefaultDisplay();
        if (display != null)
        {
            // Keeps the rotation at creation time; it stays -1 when there is no display.
            displayRotation = display.getRotation();
        }
    }

    private int displayRotation = -1;

    /**
     * Builds the row menu only for a valid playlist index. Each item's id is the raw row position
     * and its group id names the action, and onContextItemSelected decodes both. The ringtone
     * entry is left out on devices without telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // List views supply an AdapterContextMenuInfo for their rows, which this cast needs.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        int index = info.position + listOffset; // ListView row position, e.g. 0, 1, 2, etc.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(selectedItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates dialogs by id: 0 from DialogHelper, 2 for the track info view with OK and cancel
     * listeners, and 3 for an indeterminate progress dialog whose cancel listener is given this
     * activity. Other ids go to the superclass. The info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 0:
            dialog = DialogHelper.createDialog(this);
            break;

        case 2: // Track info
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
            dialog = infoDialogBuilder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener2(this))
                    .setOnCancelListener(new DialogCancelListener2(this))
                    .create();
            break;

        case 3: // Getting track info
            ProgressDialog progressDialog = new ProgressDialog(Audio58459.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelTaskListener2(this));
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the menu, wires up the share provider or drops the share item, and keeps or drops
     * the refresh item according to needRefresh. A progress request made before the menu existed
     * (refreshPending) is shown once refreshMenuItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean retVal = true;

        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                // The provider gets its share intent when the menu is created, so its text
                // describes the track known at that moment.
                shareActionProvider.setShareIntent(createShareIntent());
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        MenuHelper.addCommonItems(inflater, menu);

        if (this.needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        retVal = super.onCreateOptionsMenu(menu);

        return retVal;
    }

    /**
     * Cancels any track info task and drops the service reference and the background image. The
     * service binding itself is released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

        AudioService localRef = audioService;

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        // Both the image and the background drawable are cleared before the field is set to null.
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A tap plays the tapped track; with listOffset at 0 the index equals the row position.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int index = position + listOffset;
        if (index >= 0)
        {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio58459");
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles the stop, share, mode, go-to-track and refresh items. An item not consumed here is
     * offered to MenuHelper and then to the superclass, and the method returns true if any of them
     * handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        switch (item.getItemId())
        {
        case R.id.stop:
            if (this.audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio58459.this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;

        case R.id.share:
        {
            Intent i = createShareIntent();
            startActivity(i);
            consumed = true;
            break;
        }

        // The shuffle cases leave consumed false, so the item is still offered to MenuHelper and
        // to the superclass.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            break;

        // Repeat items are consumed only when a playlist exists; otherwise the mode stays the same
        // and the item goes on to the other handlers.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;

        case R.id.goto_current_track:
        {
            if (playlist != null)
            {
                AudioService localRef = audioService;
            }

            // Go to current track always ends with the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        }

        // Refresh saves the list position before expanding, so refreshList can scroll back to it
        // when the expanded playlist arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            Analytics.trackEvent("Audio", "Refresh", "Audio58459");
            Analytics.logEvent("Audio", "Refresh", null);
            consumed = true;
            break;
        } // switch (item.getItemId())

        if (consumed || MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item))
        {
            consumed = true;
        }

        return consumed;
    }

    /**
     * Saves the list position and player state on every pause and clears configChanging.
     */
    @Override
    protected void onPause()
    {
        ActivityTracker.onPause(this);
        super.onPause();

        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Fills dialog 2 from the stored track info fields and starts the metadata fetch for dialog 3.
     * Dialog 0 is passed to DialogHelper.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // The fields are filled only while showingTrackInfo is set; otherwise the dialog keeps
            // its earlier contents.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // The title is always visible and falls back to the no-title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, trackInfoShoutcast and description each follow one
                    // pattern: the heading, line and text show with a non-empty value, or all
                    // three are gone.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted to the scroll view, so it runs after the
                            // current layout pass rather than inside this method.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live streams are read by DownloadTask, asset files through an AssetFileDescriptor,
            // and everything else by RemoteTrackInfoTask. The running task is kept in
            // trackInfoTask so onDestroy can cancel it.
            AudioItem audioItem = trackInfoItem;

            if (audioItem != null)
            {
                if (audioItem.getTrackType().isLiveStream())
                {
                    trackInfoItem = audioItem;
                    TrackInfoCallback2 callback = new TrackInfoCallback2(this, audioItem);
                    DownloadTask trackInfoDownloadTask = new DownloadTask(callback);
                    trackInfoTask = trackInfoDownloadTask;
                    String item = audioItem.getUri();
                    trackInfoDownloadTask.execute(item);
                }
                else
                {
                    trackInfoItem = audioItem;
                    MediaMetadataCallback2 metadataListener = new MediaMetadataCallback2(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        MetadataTask assetFileLoader = new MetadataTask(metadataListener);
                        trackInfoTask = assetFileLoader;
                        AssetFileDescriptor afd = null;

                        try
                        {
                            String filePath = audioItem.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // An empty or missing playlist folder uses the item URI as the asset
                            // path; otherwise the two are joined. Example: folder audio and URI
                            // a.mp3 open audio/a.mp3.
                            String fullAssetPath = (folder != null && !"".equals(folder)) ? (folder + "/" + filePath) : filePath;
                            afd = getAssets().openFd(fullAssetPath);
                            assetFileLoader.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // error runnable is posted to the handler, so it runs after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorRunnable2(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(audioItem.getUri());
                    }
                }
            } // if (audioItem != null)
            else
            {
                // With no item the failure is posted and an analytics event is logged.
                if (handler != null)
                {
                    handler.post(new TrackInfoFailureRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == 0)
        {
            DialogHelper.prepareDialog(dialog);
        }
    }

    /**
     * Before each display, checks the submenu items that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null)
        {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null)
            {
                PlayOrder mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int menuItemToSelect = ((mode == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                subItem = subMenu.findItem(menuItemToSelect);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null)
        {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int menuItemToSelect;
                switch (mode)
                {
                case OFF:
                    menuItemToSelect = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuItemToSelect = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemToSelect = R.id.repeat_mode_all;
                    break;
                default:
                    menuItemToSelect = R.id.repeat_mode_off;
                    break;
                }
                subItem = subMenu.findItem(menuItemToSelect);
                if (subItem != null)
                {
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

        // ActivityTracker hears about restarts only for an expandable playlist.
        if (playlistExpandable)
        {
            ActivityTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Held until onResume, which applies it to the list and clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks a configuration change in progress; the next onPause resets the flag.
        this.configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, track info fields, refresh flags, playlistExpandable and title
     * text so onCreate can rebuild the screen. GettingTrackInfo is written only while an info item
     * exists, and that tells onCreate a fetch was in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                // The dialog's scroll offset is read from the live view only while it shows;
                // otherwise the key is left out and onCreate reads 0.
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a binding exists or is pending, registers the three receivers,
     * and syncs the controls with the service. Receivers are registered only while their fields
     * are null, matching onStop, which unregisters them and sets the fields to null.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityTracker.onStart(this);

        MenuHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.prilezo.english.audio.action.START", null, Audio58459.this, AudioService.class);
            intent.putExtra("com.prilezo.english.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.prilezo.english.broadcast.STATE_CHANGED");
            filter.addAction("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prilezo.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.prilezo.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.prilezo.english.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio58459$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            filter = new IntentFilter("com.prilezo.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prilezo.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio58459$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            filter = new IntentFilter("com.prilezo.english.Audio58459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prilezo.english.Audio58459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prilezo.english.Audio58459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prilezo.english.Audio58459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prilezo.english.Audio58459.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio58459$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs even before any service is connected; with no service it only disables the seek
        // bar.
        onAudioServiceConnected();
        Analytics.startSession(this, "Audio");
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache status task, unbinds, stops progressUpdater, unregisters the receivers and
     * drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio58459_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (infoDialogTask != null)
        {
            infoDialogTask.cancel(true);
            infoDialogTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected; both flags are
        // cleared so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The paused time stops blinking here; the connection starts it again.
        if (progressUpdater != null && currentTimeView != null)
        {
            progressUpdater.stop();
            currentTimeView.setVisibility(View.VISIBLE);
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

        // Cached views are cleared so later lookups search the current layout again.
        trackTitleView = null;
        seekBar = null;
        // hideRefreshProgress also clears refreshPending, so a later onCreateOptionsMenu does not
        // show the progress.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService localRef = audioService;
    }

    /**
     * Creates an intent which can be used to share audio track information
     */
    private Intent createShareIntent()
    {
        String trackText = "";

        // A prepared service supplies its now-playing text, which is skipped when empty or equal
        // to the no-track string, plus the URI for a link item. Otherwise the screen playlist's
        // current item is described, as long as the playlist has a current index.
        if (audioService != null && audioService.isPrepared())
        {
            String audioTitle = audioService.getNowPlayingText();
            if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
            {
                trackText = getString(R.string.listening_to, audioTitle);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isLink())
            {
                if (trackText.length() > 0)
                {
                    trackText += " ";
                }

                trackText += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            AudioItem item = playlist.getCurrentItem();
            trackText = describeItem(item);
        }

        // With nothing to describe, the app title fills the listening_to format.
        if (trackText.length() == 0)
        {
            trackText = getString(R.string.listening_to, MenuHelper.getAppTitle(Audio58459.this, themeId));
        }

        // Create the Intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Set the MIME type
        shareIntent.setType("text/plain");
        // Add the share message to the Intent
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

        return shareIntent;
    }

    /**
     * Shows the progress indicator for the refresh Action Bar menu item.
     */
    private void showRefreshProgress()
    {
        // Before the menu exists, the request is only remembered; onCreateOptionsMenu shows it
        // once it finds the refresh item.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Hides the progress indicator for the refresh Action Bar menu item.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }

        // Cleared in both cases so a later menu creation does not show the progress again.
        refreshPending = false;
    }

    SeekBar seekBar;
    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is enabled only
     * while the service holds this playlist; its range is the track duration and its progress the
     * service position. onStart, playTrack, Playing broadcasts and playlist loads call it.
     */
    void onAudioServiceConnected()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when trackTitleView is null, which is
                    // before the first lookup or after playTrack or onStop cleared it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 and zero progress; a duration of -1 likewise
                    // shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // postDelayed on the seek bar runs progressRunnable on the UI thread after
                        // 1000 ms, and only while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stopped on Preparing, Stopped and Playing broadcasts and in onStop; started on Paused
     * broadcasts and after a load finds the service paused.
     */
    ProgressTimer progressUpdater = new ProgressTimer(new BlinkRunnable3(this));
    /**
     * Scheduled by onAudioServiceConnected while the service is playing.
     */
    Runnable progressRunnable = new ProgressUpdater2(this);

    /**
     * Saves the current playlist through the playlist manager service.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.prilezo.english.Audio58459.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio58459_PlaylistManager.class);
        intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", "Audio58459_playlist.json");
        // The playlist reaches the manager through its static slot before the SAVE intent is sent,
        // because the intent carries only the file name.
        Audio58459_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
