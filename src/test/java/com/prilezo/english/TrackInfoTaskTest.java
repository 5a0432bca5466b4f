/*
 * Tests three background tasks that fetch track information: DownloadTask reads a stream status
 * page into StreamInfo, MetadataTask reads tags from an asset's file descriptor, and
 * RemoteTrackInfoTask reads tags for a URL. Each test starts MediaHostStub and makes AsyncTask
 * work run inline. `idle` then drains the main looper, which delivers each result to a callback
 * lambda that stores it in a field for the assertions.
 */
package com.prilezo.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private StreamInfo streamInfo;
    private MediaMetadata metadata;

    @Before
    public void setUp() throws Exception {
        MediaHostStub.start();
        // With work run inline, `idle` is all that is left to deliver results on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStreamStatusPageGivesTheStreamInfo() {
        new DownloadTask(info -> streamInfo = info).execute("http://localhost:8089/");
        idle();
        // The status page on port 8089 gives status 1, 0 of 32 listeners, 64 kbps and the song
        // "track1".
        assertEquals(1, streamInfo.getStatus());
        assertEquals(0, streamInfo.getCurrentListeners());
        assertEquals(32, streamInfo.getMaxListeners());
        assertEquals(64, streamInfo.getBitrate());
        assertEquals("track1", streamInfo.getSongTitle());

        new DownloadTask(info -> streamInfo = info).execute("http://localhost:1/");
        idle();
        // Nothing answers on port 1, so the task delivers the shared `StreamInfo.empty()` instance
        // itself, as `assertSame` checks.
        assertSame(StreamInfo.empty(), streamInfo);
    }

    @Test
    public void anAssetsTagsAreRead() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio58449/track1.wav");
        // The DataSource is built from the same descriptor, offset and length that MetadataTask
        // reads, so the retriever shadow returns these tags.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Lesson 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Teacher");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Set 58449");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");

        new MetadataTask(found -> metadata = found).execute(afd);
        idle();
        assertEquals("Lesson 1", metadata.getTitle());
        assertEquals("Teacher", metadata.getArtist());
        assertEquals("Set 58449", metadata.getAlbum());
        assertEquals("2013", metadata.getYear());
    }

    @Test
    public void aCancelledTaskCallsNobodyBack() {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/Audio58449/track2.wav",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Lesson 3");
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(found -> metadata = found);
        task.execute("http://localhost:8089/Audio58449/track2.wav");
        // Cancelling before the looper is drained means the callback never runs, so `metadata`
        // stays null; an uncancelled task for the same URL delivers "Lesson 3".
        task.cancel(true);
        idle();
        assertNull(metadata);

        new RemoteTrackInfoTask(found -> metadata = found).execute("http://localhost:8089/Audio58449/track2.wav");
        idle();
        assertEquals("Lesson 3", metadata.getTitle());
    }
}
