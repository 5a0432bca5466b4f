/*
 * Takes playlist load, expand and save requests in turn on the IntentService worker thread and
 * announces each result with a broadcast. Loading reads a file through PlaylistFile and publishes
 * it as the static current playlist only if it is not too old; expanding rebuilds the current
 * playlist from string-array resources through PlaylistExpander and can save it straight after;
 * saving writes the current playlist out. Each step stores its PlaylistStatus in a field and in
 * private SharedPreferences, which the static isLoading, isSaving and isExpanding checks read back
 * from any context. Cancelling is done in onStartCommand on the main thread, which flags the
 * active store and expander so the worker sees it after its blocking call.
 */
package com.prilezo.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio58462_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by all instances and the static accessors, and it survives between
     * requests as the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by the worker, hence volatile; it is
     * never reset within one service instance.
     */
    private volatile boolean cancelled;
    /**
     * Last value given to setStatus; the error and not-loaded broadcasts send its name, so it has
     * to be set before they go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new store is created for each load and save; onStartCommand and onDestroy mark the current
     * one cancelled from another thread.
     */
    private volatile PlaylistFile fileStore;
    /**
     * Created only by EXPAND, though a cancelled expander also makes a LOAD report
     * CANCELLED_LOADING.
     */
    private volatile PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio58462_PlaylistManager() {
        super("Audio58462_PlaylistManager");
    }

    /**
     * commit writes synchronously, so getStatus elsewhere sees the new value once this returns;
     * the preferences name has to match the one in getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences("com.prilezo.english.Audio58462.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is read from the field, so every caller sets the failing status before calling; a
     * null filename or id is simply not added.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.prilezo.english.Audio58462.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilezo.english.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand replaces the
     * playlist and may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no STATUS has been committed yet.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.prilezo.english.Audio58462.PlaylistManager", MODE_PRIVATE);

        if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Unless a save is running, a pending or running store is marked cancelled; a save in progress
     * is left to complete, while a pending or running expander is cancelled regardless.
     */
    @Override
    public void onDestroy() {
        // if we are in the process of saving a playlist let it finish
        if (status != PlaylistStatus.SAVING) {
            if ((fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = CancelState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intents are handled one at a time on the worker thread in start order; a CANCEL also lands
     * here after onStartCommand has queued it and does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.prilezo.english.Audio58462.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.FILENAME");
                // Default is 86400000 ms, one day; zero or less disables the age check in
                // loadPlaylist.
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.prilezo.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                Playlist playlist = null;
                // A missing or empty filename is reported as ERROR_LOADING before any file access.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // check if load operation has been cancelled
                    if (cancelled || ((fileStore != null) && fileStore.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        // Checked ahead of the result, so a cancelled load reports
                        // CANCELLED_LOADING and throws away any playlist loadPlaylist returned.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent doneIntent = new Intent();
                            doneIntent.setAction("com.prilezo.english.Audio58462.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Only an uncancelled load that produced a playlist replaces the
                            // static one; stale or missing files keep the old playlist.
                            Audio58462_PlaylistManager.setCurrentPlaylist(playlist);
                            doneIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(doneIntent);
                        }
                    }
                    else {
                        // loadPlaylist returned null, and the STATUS extra says why: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING if the store reported failure
                        // without an exception.
                        final Intent doneIntent = new Intent();
                        doneIntent.setAction("com.prilezo.english.Audio58462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        doneIntent.putExtra("com.prilezo.english.PlaylistManager.extra.STATUS",
                                status.name());
                        doneIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(doneIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.prilezo.english.Audio58462.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final String playlistId;
                final int filesResourceId;
                final int titlesResourceId;
                final int descriptionsResourceId;
                final int trackTypesResourceId;
                String filename = null;

                Playlist expandedPlaylist = null;
                // Expands whatever the last load or expand stored; if that is null the request
                // ends in ERROR_EXPANDING with no id.
                final Playlist existingPlaylist = Audio58462_PlaylistManager.getCurrentPlaylist();

                if (existingPlaylist != null) {
                    playlistId = existingPlaylist.getId();

                    // Missing resource-id extras read as 0.
                    filesResourceId =
                            intent.getIntExtra("com.prilezo.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResourceId =
                            intent.getIntExtra("com.prilezo.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResourceId =
                            intent.getIntExtra("com.prilezo.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResourceId =
                            intent.getIntExtra("com.prilezo.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so with the flag set savePlaylist still
                    // runs and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.prilezo.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel seen before the build is reported here and no expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.getId());
                        // Returning here keeps the cancel from reaching the checks below, so it is
                        // broadcast only once.
                        return;
                    }
                    else if (existingPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building so onStartCommand or onDestroy
                            // can cancel it mid-build.
                            expander =
                                    new PlaylistExpander(existingPlaylist.getId(),
                                            existingPlaylist.getName());
                            if (expander != null) {
                                final String[] data =
                                        resources.getStringArray(filesResourceId);
                                final String[] titles =
                                        resources.getStringArray(titlesResourceId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceId);

                                // The id, name, expand mode, play order, repeat mode and owner
                                // come from the existing playlist; the four resource arrays supply
                                // only the tracks.
                                expandedPlaylist =
                                        expander.setExpandMode(existingPlaylist.getExpandMode())
                                                .setPlayOrder(existingPlaylist.getPlayOrder())
                                                .setRepeatMode(existingPlaylist.getRepeatMode())
                                                .setOwner(existingPlaylist.getOwner())
                                                .setTracks(data, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // A cancel during the build takes precedence over a built playlist, which is
                    // then discarded and the current playlist kept.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent doneIntent = new Intent();
                            doneIntent.setAction("com.prilezo.english.Audio58462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before sending so receivers reading the current playlist
                            // get the expanded one.
                            Audio58462_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            doneIntent.putExtra("com.prilezo.english.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(doneIntent);
                        }

                        // Saving happens on this worker thread too, so EXPANDED is followed by
                        // SAVING and then SAVED or ERROR_SAVING before another request is handled.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.prilezo.english.Audio58462.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses the static current playlist; savePlaylist sets SAVING again and
                // rejects a null playlist or an empty or missing filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio58462_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra("com.prilezo.english.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.prilezo.english.Audio58462.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing - this case is handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Put in the field before the blocking load so a cancel from onStartCommand can reach it.
        fileStore = new PlaylistFile();

        if (fileStore != null) {
            try {
                // Read before the file load, so the load time is not counted in the age.
                long currentTimestamp = System.currentTimeMillis();
                fileStore.load(this, filename);
                // check the cancelled and error status here immediately after a
                // blocking operation, then proceed with confidence
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    // check file age... a negative value probably means that
                    // the file timestamp is later than the local device time,
                    // which could happen if the system time was changed
                    long diff = currentTimestamp - fileStore.timestamp;
                    // With a one-day limit, now 100000000 and timestamp 10000000 give diff
                    // 90000000, over 86400000, so STALE and null is returned; a future timestamp
                    // makes diff negative and is STALE too.
                    if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file is reported as
                // NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input and an IOException from save both end in the ERROR_SAVING report after this
        // block.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier store so a cancel or onDestroy acts on this save.
            fileStore = new PlaylistFile(playlist);

            if (fileStore == null) {
                return;
            }

            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent saveIntent = new Intent();
                saveIntent.setAction("com.prilezo.english.Audio58462.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra("com.prilezo.english.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(saveIntent);

                // Leaves before the error report below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }// if ((playlist != null) && (filename != null) && (!"".equals(filename)))

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On the main thread this can flag the store and expander while the worker is still inside
        // a load or expand; the intent is still passed to super and queued afterwards.
        if (intent != null && ("com.prilezo.english.Audio58462.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
