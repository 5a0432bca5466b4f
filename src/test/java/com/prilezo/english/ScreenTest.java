/*
 * Runs each screen test once for each of eighteen screen classes, opening the screen through the
 * Robolectric lifecycle with a fresh AndroidHost. `settle` is called after every user action so
 * that services, tasks and the main looper catch up before assertions. The helpers reach the
 * screen as a user would: row taps through the ListView shadow, options-menu paths through
 * `AndroidHost.optionsMenu`, and context items chosen by group id. Assertions read the host's
 * audio service, the screen's `playlist` field, views, dialogs, toasts, and the preferences and
 * files the screen writes. The rotation tests keep the controller and read the recreated activity
 * back from it.
 */
package com.prilezo.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each screen's jobs, reached as a user reaches them: through its views and its menus. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio58449"}, {"Audio58450"}, {"Audio58451"}, {"Audio58452"},
                {"Audio58453"}, {"Audio58454"}, {"Audio58456"}, {"Audio58457"}, {"Audio58458"}, {"Audio58459"},
                {"Audio58460"}, {"Audio58461"}, {"Audio58462"}, {"Audio58463"}, {"Audio58464"}, {"Audio58465"},
                {"Audio58466"}, {"Audio58467"}});
    }

    private final String screen;
    private AndroidHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        // A new host for every test, and again whenever a test calls `open` a second time, which
        // also replaces `controller` and `activity`.
        host = new AndroidHost();
        // `setup` takes the activity through create, start and resume; the settle that follows
        // lets the playlist load or expand finish, so tests see a filled list.
        controller = Robolectric.buildActivity(Class.forName("com.prilezo.english." + screen).asSubclass(Activity.class)).setup();
        host.settle();
        activity = controller.get();
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private Playlist playlist() {
        return host.audioService.getPlaylist();
    }

    private Playlist activityPlaylist() throws Exception {
        // `getDeclaredField` finds only fields declared on the concrete screen class, and without
        // `setAccessible` the field must be readable from this package.
        return (Playlist) activity.getClass().getDeclaredField("playlist").get(activity);
    }

    private void click(int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        host.settle();
    }

    private void play(int row) throws Exception {
        shadowOf(list()).performItemClick(row);
        host.settle();
    }

    /**
     * Every id but the last names an item whose submenu is opened, and the last is performed in
     * the innermost menu; for example, (repeat_mode, repeat_mode_all) opens the repeat submenu and
     * picks "all". An empty path indexes -1 and throws.
     */
    private void menu(int... path) throws Exception {
        Menu menu = AndroidHost.optionsMenu(activity);
        for (int i = 0; i < path.length - 1; i++) {
            menu = menu.findItem(path[i]).getSubMenu();
        }
        menu.performIdentifierAction(path[path.length - 1], 0);
        host.settle();
    }

    private void contextMenu(int row, int group) throws Exception {
        pressContextItem(row, group);
        host.settle();
    }

    /** Clicks a row's context item and leaves what it started unfinished. */
    private void pressContextItem(int row, int group) {
        // Performs the first item of the matching group in menu order; the tests use groups 1 to 3
        // for sounds, 4 for share and 6 for track info.
        ContextMenuBuilder menu = AndroidHost.contextMenu(activity, list(), row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                menu.performItemAction(item, 0);
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private int drawable(int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * One preferences file named after AudioActivity, not after the screen, holds the mode
     * settings.
     */
    private String preference(String key) {
        return activity.getSharedPreferences("com.prilezo.english.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private Dialog trackInfo(int row) throws Exception {
        // The group 6 item opens the track-info dialog; the settle lets its fetch finish before
        // the dialog is checked.
        contextMenu(row, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int viewId) {
        TextView view = (TextView) dialog.findViewById(viewId);
        // Returns null for a hidden view, so tests can assert that a field such as the artist is
        // not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTheSetsRowsFromItsExpandedPlaylist() {
        // Opening the screen alone yields the four expanded rows and writes
        // "<screen>_playlist.json". The title keeps the digits after "Audio": "Audio58449" gives
        // "Audio 58449".
        assertEquals(4, list().getAdapter().getCount());
        assertEquals("Lesson 1", ((AudioItem) list().getAdapter().getItem(0)).getTitle());
        assertEquals("Live class", ((AudioItem) list().getAdapter().getItem(3)).getTitle());
        assertTrue(new File(activity.getFilesDir(), screen + "_playlist.json").exists());
        assertEquals("Audio " + screen.substring(5), activity.getTitle().toString());
    }

    @Test
    public void aRowTapPlaysThatTrack() throws Exception {
        play(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals(1, playlist().getCurrentIndex());
        assertEquals("Lesson 2", text(R.id.track_title));
        // `getChildAt` uses the row position here because the list is not scrolled, so child 1 is
        // row 1.
        View row = list().getChildAt(1);
        assertNotNull(((ImageView) row.findViewById(R.id.play_state)).getDrawable());
        assertNull(((ImageView) list().getChildAt(0).findViewById(R.id.play_state)).getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theTransportButtonsAndTheStopItemDriveThePlayer() throws Exception {
        play(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals(1, playlist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, playlist().getCurrentIndex());
        click(R.id.stop);
        assertTrue(host.audioService.isStopped());
        // After stop, tapping a row starts playback again, so the menu's stop item is tested from
        // a playing state.
        play(2);
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void theSeekBarSeeksAndTheTimeBlinksWhilePaused() throws Exception {
        play(0);
        // The first track shows as one minute long; a user seek to 30000 ms moves the service and
        // shows "0:30".
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, host.audioService.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        View time = activity.findViewById(R.id.time_current);
        click(R.id.pause);
        // While paused, the current time's visibility differs between two samples 500 ms apart;
        // after play, or after stop, it is left visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(R.id.stop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void theModeBoxesAndSubmenusSetAndKeepTheModes() throws Exception {
        // A box click turns shuffle on and stores "SHUFFLE" under PLAYLIST_MODE; the first repeat
        // click gives ONE_TRACK.
        click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, activityPlaylist().getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, activityPlaylist().getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));

        menu(R.id.repeat_mode, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        menu(R.id.shuffle_mode, R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, activityPlaylist().getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(R.id.indicator_shuffle));
        // The chosen repeat item is left checked in its submenu, so the menu stays consistent with
        // the indicators.
        assertTrue(AndroidHost.optionsMenu(activity).findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsEachKindOfTrack() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals("Lesson 1", text(dialog, R.id.title_text));
        assertEquals("Set " + screen.substring(5) + ", first lesson", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));

        // Robolectric prepares a managed dialog only when it makes it, so each kind of track gets
        // a fresh screen.
        open();
        // Metadata is registered against the remote row's own URI, which is the key the metadata
        // retriever is queried with.
        String remote = ((AudioItem) list().getAdapter().getItem(2)).getUri();
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Teacher");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
        dialog = trackInfo(2);
        assertEquals("Teacher", text(dialog, R.id.artist_text));
        assertEquals("2013", text(dialog, R.id.year_text));

        open();
        dialog = trackInfo(3);
        assertTrue(text(dialog, R.id.title_text).startsWith("Live class"));
        // For the live stream, the dialog's stream text starts with the online status and includes
        // the bitrate string formatted with 64.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 64)));
    }

    @Test
    public void theContextMenuSetsSoundsButNotALiveStream() throws Exception {
        // Groups 1 to 3 each set a sound through SetRingtoneService, which broadcasts
        // RINGTONE_SET; afterwards a default alarm sound is present.
        for (int group = 1; group <= 3; group++) {
            contextMenu(0, group);
            List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
            assertEquals("com.prilezo.english.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        }
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        contextMenu(3, 1);
        // For the live stream row, no service is started and a toast explains that it cannot be
        // used as a ringtone.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsText() throws Exception {
        play(2);
        menu(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", shared.getType());
        // Sharing the playing remote track adds " (online)" to its title and appends its URI;
        // sharing row 0 from the context menu sends the title alone.
        assertEquals(activity.getString(R.string.listening_to, "Lesson 3 (online)") + " " + playlist().getUriAt(2),
                shared.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(0, 4);
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Lesson 1"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainAndSaves() throws Exception {
        File saved = new File(activity.getFilesDir(), screen + "_playlist.json");
        // Backdating the saved file to time 0 lets the test see that refresh rewrote it.
        assertTrue(saved.setLastModified(0));
        menu(R.id.refresh);
        assertTrue(saved.lastModified() > 0);
        assertEquals(4, list().getAdapter().getCount());
        assertEquals("SAVED", activity.getSharedPreferences("com.prilezo.english." + screen + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null));
    }

    @Test
    public void goToCurrentTrackAndAbout() throws Exception {
        menu(R.id.goto_current_track);
        // Nothing has played yet, so going to the current track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.about_text), ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aRotationKeepsTheListTheModesAndTheTrackInfo() throws Exception {
        // Set up before rotating: repeat ONE_TRACK, the track-info dialog for row 1 open, and row
        // 1 scrolled to the top.
        click(R.id.indicator_repeat_box);
        trackInfo(1);
        list().setSelectionFromTop(1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RuntimeEnvironment.setQualifiers("+land");
        // The "+land" qualifier changes the configuration, and `configurationChange` recreates the
        // activity, so `activity` must be read again from the controller.
        controller.configurationChange().visible();
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity = controller.get();
        assertEquals(1, list().getFirstVisiblePosition());
        assertEquals(RepeatMode.ONE_TRACK, activityPlaylist().getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Lesson 2", text(dialog, R.id.title_text));
    }

    @Test
    public void aRotationWhileTrackInfoIsFetchedKeepsTheScreen() throws Exception {
        // An executor that drops tasks leaves the track-info fetch unfinished across the rotation;
        // restoring `Runnable::run` makes later tasks run inline.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        pressContextItem(0, 6);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange().visible();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = controller.get();
        // Android shows the progress dialog again before the playlist has been reloaded;
        // Robolectric leaves that step out.
        activity.showDialog(3);
        host.settle();
        // Even with the fetch interrupted by the rotation, the recreated screen ends with all four
        // rows.
        assertEquals(4, list().getAdapter().getCount());
    }
}
