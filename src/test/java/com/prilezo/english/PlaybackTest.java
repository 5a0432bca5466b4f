/*
 * Sends AudioService its intents through onStartCommand, with a real AudioCacheService bound
 * through ServiceBinder and a playlist built from the Audio58449 resource arrays. The shadow
 * MediaPlayer reports every source as 2000 ms long. The create listener keeps the newest player
 * shadow, so tests can set its position or raise its errors. Playback advances only when the main
 * looper is idled. State changes are read back from the STATE_CHANGED broadcasts, and the last
 * tests run SetRingtoneService the same way.
 */
package com.prilezo.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService and SetRingtoneService, through their own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * playToTheEnd idles 200 ms past this length so the completion callback has run.
     */
    private static final int TRACK_MILLIS = 2000;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cacheService;
    private AudioService service;
    private Playlist playlist;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // player always refers to the shadow of the most recently created MediaPlayer.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // This is registered before AudioService is created, so any bind the service makes to the
        // cache reaches cacheService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new ServiceBinder(cacheService));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Idling lets the work the service posted during create finish before a playlist is set.
        idle();
        playlist = new PlaylistExpander(app).setName("Audio58449/playlist_451449_492409_58449")
                .setTracks(app, R.array.Audio58449_track_files, R.array.Audio58449_track_titles,
                        R.array.Audio58449_track_descriptions, R.array.Audio58449_track_types)
                .build();
        service.setPlaylist(playlist);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int trackIndex) {
        // -1 is sent with actions that take no track index.
        service.onStartCommand(new Intent(action).putExtra("com.prilezo.english.extra.TRACK_INDEX", trackIndex), 0, 1);
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Other broadcasts are skipped, and the states keep the order in which they were sent.
            if ("com.prilezo.english.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.prilezo.english.extra.STATE"));
            }
        }
        return states;
    }

    private void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 200));
    }

    @Test
    public void playPreparesThenPlaysWithTheNowPlayingText() {
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        send(service.getPlayAction(), 1);
        // The state stays Preparing until the looper is idled and the shadow player finishes
        // preparing.
        assertEquals(PlayerState.Preparing, service.getState());
        assertEquals("Lesson 2", service.getNowPlayingText());
        idle();
        assertTrue(service.isPlaying());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(TRACK_MILLIS, service.getDuration());
        // The now-playing text is the first broadcast, sent before either state change.
        Intent text = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.prilezo.english.broadcast.NOW_PLAYING_TEXT_CHANGED", text.getAction());
        assertEquals("Lesson 2", text.getStringExtra("com.prilezo.english.extra.NOW_PLAYING_TEXT"));
        assertEquals(List.of("Preparing", "Playing"), states());
    }

    @Test
    public void pauseKeepsTheProgressAndPlayResumes() {
        send(service.getPlayAction(), 0);
        idle();
        player.setCurrentPosition(700);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Pausing stores the player's position as the item's progress in the cache, keyed by the
        // track's file name.
        assertEquals(700, cacheService.getItem("track1.wav").getProgress());
        send(service.getPlayAction(), 0);
        // Resuming plays at once without idling, and no second Preparing appears in the states.
        assertTrue(service.isPlaying());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void autoResumeStartsWhereTheTrackStopped() {
        // With auto-resume on, the stored 1200 ms becomes the starting position; with it off, the
        // next track starts at 0.
        cacheService.setProgress("track2.wav", 1200);
        service.setAutoResume(true);
        send(service.getPlayAction(), 1);
        idle();
        assertEquals(1200, service.getPosition());

        service.setAutoResume(false);
        send(service.getPlayAction(), 0);
        idle();
        assertEquals(0, service.getPosition());

        // A track that played to its end starts over next time.
        playToTheEnd();
        // Completing the track resets its stored progress to 0.
        assertEquals(0, cacheService.getItem("track1.wav").getProgress());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send(service.getPlayAction(), 0);
        idle();
        send(service.getNextAction(), -1);
        idle();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Lesson 2", service.getCurrentItem().getTitle());
        send(service.getPreviousAction(), -1);
        idle();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFinishedTrackFollowsTheRepeatMode() {
        // The repeat mode is set on the playlist here and through the service below, so both paths
        // are covered.
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        idle();
        playToTheEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        idle();
        playToTheEnd();
        // After index 3 the playlist wraps to 0, so index 3 is the last track.
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        idle();
        playToTheEnd();
        // With repeat off, the last track stays current and the service stops.
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayerErrorIsBroadcast() {
        send(service.getPlayAction(), 2);
        idle();
        // Index 2 is a live stream.
        assertTrue(service.isStreaming());
        player.invokeErrorListener(1, -1004);
        assertTrue(service.isStopped());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The ERROR broadcast is second to last, so one more broadcast follows it.
        Intent error = sent.get(sent.size() - 2);
        assertEquals("com.prilezo.english.broadcast.ERROR", error.getAction());
        // The error message names the failing track's title.
        assertTrue(error.getStringExtra("com.prilezo.english.extra.ERROR_MESSAGE").contains("Lesson 3 (online)"));
    }

    private String setRingtone(AudioItem item) {
        // The extra names must match SetRingtoneService's prefix exactly, or the service falls
        // back to its defaults.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.prilezo.english.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.prilezo.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder())
                .putExtra("com.prilezo.english.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is called directly, so the service's work and its broadcast finish before
        // the method returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void anAssetBecomesTheRingtone() {
        assertEquals("com.prilezo.english.SetRingtoneService.RINGTONE_SET", setRingtone(playlist.getItem(0)));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // The copy lands in the external audio collection, so the default points at a media store
        // row.
        assertTrue(ringtone.toString().startsWith("content://media/external/audio/media"));

        // A missing asset fails when it is opened, so ERROR is sent and the earlier default stays
        // in place.
        assertEquals("com.prilezo.english.SetRingtoneService.ERROR",
                setRingtone(new AudioItem("missing.wav", "Missing", "", TrackType.ASSET)));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
