/*
 * Runs every test once for each numbered audio set, loading that set's
 * `Audio<set>_PlaylistManager` class by reflection and calling its `onHandleIntent` directly under
 * Robolectric instead of through the service's queue. Each test sends LOAD, EXPAND or CANCEL
 * intents and then checks three outputs: the last broadcast the application sent, the STATUS
 * string the manager writes to its own shared preferences, and the playlist held in the manager's
 * static slot. That slot is read and replaced through whichever static method has the matching
 * signature. `handle` must run before `currentPlaylist`, because `handle` is what sets `manager`.
 */
package com.prilezo.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Drives each set's playlist manager through its own intents, as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Shared prefix for every extra key; unlike actions and broadcasts it carries no set number,
     * so all managers read the same extra names.
     */
    private static final String EXTRA = "com.prilezo.english.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> sets() {
        List<Object[]> sets = new ArrayList<Object[]>();
        // Each number is wrapped in a one-element Object[], which the runner passes to the
        // constructor as `set`, so every test runs eighteen times.
        for (int set : new int[] {58449, 58450, 58451, 58452, 58453, 58454, 58456, 58457, 58458,
                58459, 58460, 58461, 58462, 58463, 58464, 58465, 58466, 58467}) {
            sets.add(new Object[] {set});
        }
        return sets;
    }

    private final int set;
    /**
     * The same application whose broadcast list `lastBroadcast` reads, so the managers' broadcasts
     * and preferences land where the assertions look.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until the first `handle` call, which reassigns it on every call.
     */
    private Class<?> manager;

    public PlaylistManagerTest(int set) {
        this.set = set;
    }

    /**
     * Builds and creates a new service instance on every call, so state kept on the instance does
     * not carry over between calls, while the static playlist slot does. For example, set 58449
     * with "LOAD" gives the action "com.prilezo.english.Audio58449.PlaylistManager.action.LOAD".
     * The raw `Class` cast satisfies the builder's generic bound, and `setAccessible` lets
     * `invoke` reach the override whatever its declared access.
     */
    private IntentService handle(String action, Intent intent) throws Exception {
        manager = Class.forName("com.prilezo.english.Audio" + set + "_PlaylistManager");
        IntentService service = (IntentService) Robolectric.buildIntentService((Class) manager).create().get();
        intent.setAction("com.prilezo.english.Audio" + set + ".PlaylistManager.action." + action);
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        return service;
    }

    /** The manager's static slot for the current playlist, whatever its family calls it. */
    private Object currentPlaylist(Playlist newPlaylist) throws Exception {
        // Takes the first static method of the requested shape: with a playlist, a one-argument
        // setter taking Playlist (its return value is passed back); with null, a no-argument
        // method returning Playlist. Passing null therefore means "read", so this helper cannot
        // store null in the slot.
        for (Method method : manager.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            method.setAccessible(true);
            if (newPlaylist != null && method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class) {
                return method.invoke(null, newPlaylist);
            }
            if (newPlaylist == null && method.getParameterCount() == 0 && method.getReturnType() == Playlist.class) {
                return method.invoke(null);
            }
        }
        throw new AssertionError("no static playlist slot in " + manager);
    }

    /**
     * Broadcasts are kept in the order sent; if none has been sent, the index is -1 and `get`
     * throws.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void assertBroadcast(String name, Intent broadcast) {
        assertEquals("com.prilezo.english.Audio" + set + ".PlaylistManager.broadcast." + name, broadcast.getAction());
    }

    /**
     * Null if the manager has never written STATUS for this set.
     */
    private String status() {
        return context.getSharedPreferences("com.prilezo.english.Audio" + set + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /**
     * Only the filename is set; callers can chain further extras onto the returned intent, such as
     * MAX_AGE_MILLISECS.
     */
    private Intent load(String filename) {
        return new Intent().putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void loadsExpandsSavesAndLoadsAgain() throws Exception {
        String filename = "Audio" + set + "_playlist.json";
        // Each test starts with an empty files directory, so the first LOAD finds no file and
        // reports NOT_FOUND in the broadcast's STATUS extra rather than in preferences.
        handle("LOAD", load(filename));
        assertBroadcast("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // EXPAND works on the playlist already in the static slot, so one is installed first with
        // the name, repeat mode and owner that the reload is checked against.
        currentPlaylist(new PlaylistExpander(context).setName("Audio" + set + "/playlist")
                .setRepeatMode(RepeatMode.ALL_TRACKS).setOwner("owner").build());
        // Every set is given the Audio58449 resource arrays, so each manager expands the same
        // tracks; SAVE_AFTER_EXPANDING makes the one call both expand and write the file.
        handle("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio58449_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio58449_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio58449_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio58449_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Expanding and saving send two broadcasts in that order, so "expanded" is second to last
        // and "saved" is last.
        assertBroadcast("PLAYLIST_EXPANDED", sent.get(sent.size() - 2));
        assertBroadcast("PLAYLIST_SAVED", lastBroadcast());
        assertEquals("SAVED", status());
        // Four tracks come from the four entries of the Audio58449 resource arrays.
        assertEquals(4, ((Playlist) currentPlaylist(null)).size());

        // Replaces the slot with a different playlist, so the checks that follow can only pass if
        // LOAD really replaced it from the file.
        currentPlaylist(new PlaylistExpander(context).setName("other").build());
        handle("LOAD", load(filename));
        assertBroadcast("PLAYLIST_LOADED", lastBroadcast());
        assertEquals("FRESH", status());
        Playlist loaded = (Playlist) currentPlaylist(null);
        assertEquals("Audio" + set + "/playlist", loaded.getId());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        assertEquals("owner", loaded.getOwner());
        // The fourth track (index 3) is typed as a stream in the resource arrays, and the type
        // survives the save and the load.
        assertEquals(TrackType.STREAM, loaded.getItem(3).getTrackType());
    }

    private void write(String filename, String text) throws Exception {
        // MODE_PRIVATE truncates any existing file, so each write replaces the whole content.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void oldOrBrokenFilesAreNotLoaded() throws Exception {
        // A timestamp of 0 makes the file as old as the current clock, so the first plain LOAD
        // refuses it as STALE even though the JSON is well formed.
        write("old.json", "{\"timestamp\":0,\"id\":\"x\",\"name\":\"Audio/x\",\"expandMode\":\"AUTOMATIC\","
                + "\"playOrder\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[]}");
        handle("LOAD", load("old.json"));
        assertBroadcast("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // A maximum age of 0 turns the check off.
        handle("LOAD", load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertBroadcast("PLAYLIST_LOADED", lastBroadcast());
        assertEquals("FRESH", status());

        // Text that is not JSON; the test checks only the preferences status, ERROR_LOADING.
        write("broken.json", "not a playlist");
        handle("LOAD", load("broken.json"));
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void cancelStopsTheNextLoadAndExpand() throws Exception {
        // The cancel reaches the service twice, once through `onHandleIntent` and once through
        // `onStartCommand` with start id 1, on the same instance that the LOAD and EXPAND below
        // run on.
        IntentService service = handle("CANCEL", new Intent());
        service.onStartCommand(new Intent("com.prilezo.english.Audio" + set + ".PlaylistManager.action.CANCEL"), 0, 1);
        // The method is looked up again rather than calling `handle`, because `handle` would build
        // a new service instance without the cancel.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, load("any.json").setAction("com.prilezo.english.Audio" + set + ".PlaylistManager.action.LOAD"));
        assertEquals("CANCELLED_LOADING", status());
        assertNotNull(lastBroadcast());
        // A cancelled load sends a broadcast ending in "broadcast.ERROR", not PLAYLIST_NOT_LOADED.
        assertTrue(lastBroadcast().getAction().endsWith("broadcast.ERROR"));

        // A playlist is put in the slot so EXPAND has something to work on; the intent carries no
        // resource extras, yet the result is CANCELLED_EXPANDING in both preferences and the
        // broadcast. So the earlier cancel also affects this second call.
        currentPlaylist(new PlaylistExpander(context).setName("Audio" + set + "/playlist").build());
        onHandleIntent.invoke(service, new Intent("com.prilezo.english.Audio" + set + ".PlaylistManager.action.EXPAND"));
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }
}
