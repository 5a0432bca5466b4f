package com.prilezo.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads a playlist from a file, expands a 
 * playlist's details and saves playlist data in a file.
 * <p>
 * If loaded from a file, a playlist's data's age is checked and it is deemed 
 * to be stale if it's older than the maximum age given in 
 * EXTRA_MAX_AGE_MILLISECS.
 * <p>
 * On intent operations Audio58451_PlaylistManager sends broadcasts to 
 * notify interested parties of events, such as a new Playlist object having 
 * been created.
 * <p>
 * An {@link #ACTION_CANCEL} intent action sets {@link #fileStore}'s and 
 * {@link #expander}'s cancellation flags and stops the service.
 * 
 * @see IntentService
 * @see Playlist
 * @see PlaylistExpander
 * @see PlaylistFile
 */
public class Audio58451_PlaylistManager extends IntentService {

    /**
     * Also names the IntentService worker thread, since the constructor passes it to super.
     */
    private static final String TAG = "Audio58451_PlaylistManager";

    /** Name of the Shared Preferences that hold the manager's status. */
    private static final String PREFERENCES_NAME = 
            "com.prilezo.english.Audio58451.PlaylistManager";

    /**
     * setStatus stores the enum constant's name() under this key and getStatus parses it back with
     * valueOf, so renaming a constant stops an earlier stored status from being read.
     */
    private static final String STATUS = "STATUS";

    /**
     * Actions and broadcasts carry this class's own prefix, so each manager class answers and
     * announces only its own requests.
     */
    private static final String ACTION_LOAD = 
            "com.prilezo.english.Audio58451.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
            "com.prilezo.english.Audio58451.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
            "com.prilezo.english.Audio58451.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = 
            "com.prilezo.english.Audio58451.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = 
            "com.prilezo.english.Audio58451.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            "com.prilezo.english.Audio58451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
            "com.prilezo.english.Audio58451.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
            "com.prilezo.english.Audio58451.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = 
            "com.prilezo.english.Audio58451.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys have no class prefix and are the same in every manager class, so one receiver can
     * read the extras of any of them.
     */
    private static final String EXTRA_FILENAME = 
            "com.prilezo.english.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = 
            "com.prilezo.english.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = 
            "com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = 
            "com.prilezo.english.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
            "com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** 
     * Status of this playlist manager and of the playlist being managed by 
     * it.
     * <p>
     * Shared Preferences is used to save the manager's status to make it 
     * easier to maintain status through the manager's various lifecycle 
     * states. E.g., see {@link #onDestroy()}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** 
     * Flag used to terminate operations. It is set when an 
     * {@link #ACTION_CANCEL} intent arrives.
     */
    private volatile boolean cancelled;

    /** 
     * Object for loading, saving and otherwise handling operations related to 
     * a playlist file.
     */
    private volatile PlaylistFile fileStore;

    /**
     * Object for expanding the details of a playlist.
     */
    private volatile PlaylistExpander expander;

    /** 
     * Gets the current Playlist object by querying for a class member that is 
     * static so that it doesn't get destroyed even when this service is left 
     * idle and destroyed.
     * 
     * @return Current Playlist object.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so it outlives this service instance but not the process, and every
        // instance of this class shares it.
        return currentPlaylist;
    }

    /** 
     * Current Playlist object.
     * <p>
     * It is static so that it doesn't get destroyed even when this service is 
     * left idle and destroyed.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor for use by Android. A call to {@link #onCreate()} follows.
     */
    public Audio58451_PlaylistManager() {
        // IntentService uses this name for its single worker thread, where onHandleIntent runs one
        // intent at a time.
        super(TAG);
    }

    /**
     * Loads playlist data from a file.
     * <p>
     * If loaded from file, playlist data's age is checked and it is deemed to 
     * be stale if it's older than the maximum age.
     * 
     * @param filename Playlist data file name.
     * @param maxAgeMillis Maximum age in milliseconds, beyond which data 
     *          is deemed to be stale.
     * @return  Loaded Playlist object, or null if none could be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stays null on cancel, failure, stale data or an exception; the status set below tells
        // which.
        Playlist playlist = null;
        long fileAgeMillis = 0;

        // Kept in the field so onStartCommand and onDestroy can mark a running load as cancelled.
        fileStore = new PlaylistFile();
        if (fileStore != null) {

            try {

                // Taken before the load, so time spent reading the file does not count toward its
                // age.
                long timeRefMillis = System.currentTimeMillis();

                fileStore.load(this, filename);

                // Returns without setting a status, so the status keeps the value the caller set.
                if (fileStore.isCancelled() || fileStore.hasFailed())
                    return (playlist);

                // Example: data saved 25 hours ago, with the default maximum of 86,400,000 ms (24
                // h), gives an age of 90,000,000 ms, which is stale.
                fileAgeMillis = timeRefMillis - fileStore.timestamp;
                // A maximum of zero or less turns the age check off. A negative age, where the
                // saved time is later than now, counts as stale unless the check is off.
                if (maxAgeMillis <= 0 
                        || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {

                    // The playlist is built only when the data is fresh, so stale data is never
                    // returned.
                    playlist = fileStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH); // Loaded a fresh playlist.

                } else {        // Needs a refresh.
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) { // Needs expanding.
                // A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {           // Couldn't be loaded.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    /** 
     * Gets a Playlist object ready to be saved.
     * <p>
     * It is static so that it doesn't get destroyed even when this service is 
     * left idle and destroyed.
     * 
     * @param playlist  Playlist object that'll be saved later.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** 
     * Saves playlist data in a file.
     * 
     * @param playlist Playlist to save.
     * @param filename Playlist data file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Starts true, so every path that does not reach the end of the try block is reported as
        // ERROR_SAVING, invalid arguments included.
        boolean savingFailed = true;

        // A null playlist, a null name and an empty name are all rejected before any file is
        // touched.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a later cancel targets this save; onDestroy leaves the store
            // alone while the status is SAVING.
            fileStore = new PlaylistFile(playlist);
            if (fileStore == null) 
                return;

            try {

                fileStore.save(this, filename);

                // The status is written before the broadcast, so receivers that query it see
                // SAVED.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(intent);

                savingFailed = false;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Don't enter this block if saving succeeded.

        if (savingFailed) {     // Couldn't be saved.

            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, and broadcastError then leaves that extra out.
            broadcastError(filename, null);
        }
    }

    /** 
     * Sets this playlist manager's status and saves the status in Shared 
     * Preferences.
     * <p>
     * Shared Preferences is used to save the manager's status to make it easier 
     * to maintain status through the manager's various lifecycle states.
     * 
     * @param playlistStatus Status to set.
     */
    private void setStatus(PlaylistStatus playlistStatus) {

        // broadcastError and onDestroy read this field, while the static queries, which have no
        // instance, read the stored copy.
        status = playlistStatus;

        SharedPreferences sharedPreferences = 
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {

                editor.putString(STATUS, playlistStatus.name());
                // commit() writes before returning, so the stored status is current when the next
                // step runs or another component queries it.
                editor.commit();
            }
        }
    }

    /** 
     * Broadcasts a service error.
     * 
     * @param filename Playlist data file name, if any.
     * @param playlistId Playlist id, if any.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the current status field, so callers must call setStatus before this method.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) 
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) 
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(errorIntent);
    }

    /** 
     * Is current playlist expanding: should other operations defer, such as 
     * sending another expand request, loading or saving the playlist?
     * 
     * @param contextWrapper Context needed to access Shared Preferences.
     * @return true if the current playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status rather than the field, so it works from any component without a
        // service instance.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /** 
     * Is current playlist being loaded or expanded: should other operations 
     * defer, such as sending another load or expand request or saving it?
     * 
     * @param contextWrapper Context needed to access Shared Preferences.
     * @return true if the current playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /** 
     * Is current playlist being saved or expanded: should other operations 
     * defer, such as sending another save or expand request?
     * 
     * @param contextWrapper Context needed to access Shared Preferences.
     * @return true if the current playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets this playlist manager's status from Shared Preferences.
     * 
     * @param contextWrapper Context needed to access Shared Preferences.
     * @return Status.
     * @see #setStatus(PlaylistStatus)
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // Returned when no status has ever been stored.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = 
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null 
                && sharedPreferences.contains(STATUS)) {

            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }

        return (playlistStatus);
    }

    /**
     * Called by the system when the service is first created. Do not call this 
     * method directly.
     */
    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * Called by the system when service is no longer used and is being 
     * destroyed. Do not call this method directly.
     * <p>
     * Cancels a running file operation, unless it is a save, and a running 
     * playlist expansion. The static current playlist is kept.
     */
    @Override
    public void onDestroy() {

        // A save in progress is left to finish so the file is not cut short; a load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null 
                && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = CancelState.CANCELLED;
        }

        // Unlike the file store, a running expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle an intent that requested a playlist operation.
     * <p>
     * For a {@link #ACTION_EXPAND} intent operation, broadcasts are sent out 
     * for two events:
     * <ul>
     *   <li>Playlist has been successfully expanded: broadcasts a {@link 
     *          #BROADCAST_PLAYLIST_EXPANDED}.</li>
     *   <li>Cancellation or failure: broadcasts a {@link #BROADCAST_ERROR}.
     *   </li>
     * </ul>
     * 
     * @param intent Intent to be handled.
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     * @see #BROADCAST_PLAYLIST_EXPANDED
     * @see #BROADCAST_ERROR
     * @see #loadPlaylist(String, long)
     * @see #savePlaylist(Playlist, String)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // onStartCommand passes every intent on to the queue, including the null one that a
        // restart can deliver.
        if (intent == null) 
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Set first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);

            // A missing or empty name is an error before any file is touched.
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else {

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of the three cancel flags turns the result into CANCELLED_LOADING, even when
                // a playlist was read.
                if (!cancelled && (fileStore == null || !fileStore.isCancelled()) 
                        && (expander == null || !expander.isCancelled())) {

                    if (playlist != null) {

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist; it is replaced only on success.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);

                    } else {   // The status tells why nothing was loaded.

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // STALE, NOT_FOUND or ERROR_LOADING tells receivers why no playlist came
                        // back.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    }

                } else {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }              

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // A local copy, so the expansion keeps working on the same playlist if the static
            // field is replaced.
            Playlist basicPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;

            if (basicPlaylist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

            } else {

                String basicPlaylistId = basicPlaylist.getId();

                // All four ids must be given. A missing extra reads as 0, which names no resource,
                // and getStringArray then throws Resources.NotFoundException.
                int filesResId 
                = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId 
                = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId 
                = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId 
                = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename 
                = intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty name turns saving off here. With a null name the extra is still
                // read, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding 
                = ("".equals(filename) 
                        ? false
                                : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                        false));

                // A cancel that arrived earlier skips the expansion entirely.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basicPlaylist.getId());
                    return;

                } else if (basicPlaylist != null) {

                    Resources res = getResources();

                    if (res != null) {

                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // expand() runs.
                        expander = new PlaylistExpander(basicPlaylist.getId(), basicPlaylist.getName());

                        if (expander != null) {

                            String[] fileIds    = res.getStringArray(filesResId);
                            String[] titles     = res.getStringArray(titlesResId);
                            String[] descriptions 
                            = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expandedPlaylist 
                            = expander.setExpandMode(basicPlaylist.getExpandMode())
                            .setPlayOrder(basicPlaylist.getPlayOrder())
                            .setRepeatMode(basicPlaylist.getRepeatMode())
                            .setOwner(basicPlaylist.getOwner())
                            .setTracks(fileIds, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancelled expansion is never published even if
                // expand() returned a playlist.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basicPlaylistId);

                } else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null) {

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast so receivers see the expanded playlist;
                        // any save below writes this same object.
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

                        sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding) {

                            // Runs after the expanded broadcast, so the status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    }  // expandedPlaylist != null

                } else {    // expandedPlaylist == null

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basicPlaylistId);
                }
            }

        } else if (ACTION_SAVE.equals(action)) {

            // Set before the arguments are checked, so a rejected save still passes through SAVING
            // before ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename 
            = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever is current now, either the result of an earlier load or expand, or a
            // playlist given to setCurrentPlaylist.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancellation is handled in onStartCommand.

        }
    } // onHandleIntent()

    /**
     * Called by the system every time a client starts the service by calling 
     * {@link android.content.Context#startService} with this service. Do not 
     * call this method directly.
     * <p>
     * Calls {@link #stopSelf()} if the intent is ACTION_CANCEL, but first sets 
     * the cancelled flag and {@link #fileStore}'s and expander's cancellation 
     * flags.
     * 
     * @param intent The Intent supplied to {@link #startService}, as given. 
     *        This may be null if the service is being restarted after its 
     *        process has gone away.
     * @param flags Additional data about this start request.
     * @param startId A unique integer representing this specific request to 
     *        start.
     * @return Result of {@link IntentService#onStartCommand(Intent, int, int)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // cancel takes effect while a long request is still running on the worker thread.
        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Never cleared, but after stopSelf a new instance starts with the flag false.
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service at once rather than after the queue drains, which leads to
                // onDestroy.
                stopSelf();
            }
        }

        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }

}
