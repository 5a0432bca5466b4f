/*
 * Checks playlist navigation under each repeat mode and play order, a save-and-load round trip
 * through PlaylistFile, and TrackType parsing. The first five tests work on a three-track playlist
 * built by `threeTracks` with PlaylistExpander under Robolectric. Navigation results come back as
 * booleans from `next` and `previous`, and the tests pair each with `getCurrentIndex`.
 */
package com.prilezo.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist threeTracks(RepeatMode repeatMode) {
        // Parallel arrays of files, titles, descriptions and types: only the first track has a
        // description, the type names differ in case, and the third file is an http URL typed
        // REMOTE.
        Playlist playlist = new PlaylistExpander(context).setName("Audio58449/list")
                .setTracks(new String[] {"a.wav", "b.wav", "http://localhost:8089/c.wav"},
                        new String[] {"A", "B", "C"}, new String[] {"first"}, new String[] {"ASSET", "asset", "REMOTE"})
                .setRepeatMode(repeatMode).build();
        // Navigation tests start from the first track; a freshly built playlist is not assumed to
        // have a current index.
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void nextStopsAtTheEndWhenRepeatIsOff() {
        Playlist playlist = threeTracks(RepeatMode.OFF);
        assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
        assertTrue(playlist.next(AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // With repeat OFF, `next` at the last index (2) returns false and leaves the index
        // unchanged; `previous` at 0 behaves the same way.
        assertFalse(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsOnlyWhenATrackEnds() {
        Playlist playlist = threeTracks(RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats only on AUTOMATIC advance: the index stays 0 and `next` still reports
        // true, while a MANUAL advance moves to 1.
        assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void allTracksWrapsBothWays() {
        Playlist playlist = threeTracks(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps in both directions: from 0, previous goes to 2 (size 3 minus 1), and
        // from 2, next goes back to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks(RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        playlist.setPlayOrder(PlayOrder.SHUFFLE);
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        // The loop ends when `next` returns false under repeat OFF; `Set.add` returning false
        // would mean a repeated track, so three distinct indices show each track played once.
        while (playlist.next(AdvanceMode.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        // The shuffled order starts with the track that was current.
        playlist.setCurrentIndex(1);
        assertFalse(playlist.previous());
        // Switching back to SEQUENTIAL restores plain order, so 0 advances to 1.
        playlist.setPlayOrder(PlayOrder.SEQUENTIAL);
        playlist.setCurrentIndex(0);
        assertTrue(playlist.next(AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aSavedPlaylistLoadsBackTheSame() throws Exception {
        Playlist playlist = threeTracks(RepeatMode.ALL_TRACKS);
        // The artist is set directly on the item's field, to check that a field set after building
        // survives the save.
        playlist.getItem(2).artist = "Teacher";
        new PlaylistFile(playlist).save(context, "round_trip.json");

        PlaylistFile file = new PlaylistFile();
        file.load(context, "round_trip.json");
        Playlist loaded = file.getPlaylist(context);

        // The file's timestamp is taken when it is saved, so it must be less than a minute old.
        assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
        assertTrue(loaded.isSamePlaylist(playlist));
        // The folder is the name up to the slash: "Audio58449/list" gives "Audio58449".
        assertEquals("Audio58449", loaded.getFolder());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        assertEquals(3, loaded.size());
        assertTrue(AudioItem.isSame(playlist.getItem(2), loaded.getItem(2)));
        assertEquals("Teacher", loaded.getItem(2).getArtist());
        assertEquals("first", loaded.getItem(0).getDescription());
        // The second track had no description in the arrays and reads back as an empty string, not
        // null.
        assertEquals("", loaded.getItem(1).getDescription());
        assertEquals(TrackType.REMOTE, loaded.getItem(2).getTrackType());
    }

    @Test
    public void trackTypesAndExpandableSets() {
        // Parsing ignores case ("stream" gives STREAM), and an unknown name or null falls back to
        // ASSET.
        assertEquals(TrackType.STREAM, TrackType.parse("stream"));
        assertEquals(TrackType.ASSET, TrackType.parse("podcast"));
        assertEquals(TrackType.ASSET, TrackType.parse(null));
        assertTrue(Playlist.isExpandable(context, R.array.Audio58449_track_types, R.array.Audio58449_track_files));
    }
}
