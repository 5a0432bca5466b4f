/*
 * Drives AudioCacheService by calling onStartCommand directly, then runs the IntentService worker
 * it started by hand on the test thread and idles the main looper so the broadcasts arrive. Each
 * test gets a fresh service and a running media host stub. Results are checked through the
 * service's status and cache queries, the file on disk, and the action of the last broadcast.
 */
package com.prilezo.english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** AudioCacheService's jobs, through its own intents and the workers it starts. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String REMOTE = "http://localhost:8089/Audio58449/track2.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // StartupHelper.init is needed because NetworkUtils reads its context from a static field
        // that it sets.
        MediaHostStub.start();
        StartupHelper.init(app);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private void send(AudioCacheService target, String action, String extra, String value) {
        // Every action here is this prefix plus a suffix, sent with flags 0 and start id 1.
        target.onStartCommand(new Intent("com.prilezo.english.AudioCache.action." + action).putExtra(extra, value), 0, 1);
    }

    /** Runs the worker that the service started, then delivers its broadcasts. */
    private void runWorker() {
        // This must follow a job that starts a worker; with none queued the intent is null and the
        // test fails on the next line.
        Intent intent = shadowOf(app).getNextStartedService();
        String worker = intent.getComponent().getShortClassName();
        // The worker is chosen by the end of its class name, and any name that isn't matched is
        // run as AudioCacheLoader.
        if (worker.endsWith("FileDownloader")) {
            Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (worker.endsWith("AudioCacheSaver")) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Idling delivers what the worker posted to the main looper, including its broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // This fails with index -1 when nothing has been sent.
        return sent.get(sent.size() - 1).getAction();
    }

    private void download(String uri) {
        send(service, "DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        // DOWNLOAD marks the uri QUEUED before its worker has run.
        assertEquals(CacheState.QUEUED, service.getStatus(uri));
        runWorker();
    }

    @Test
    public void aRemoteTrackDownloadsIntoTheCacheFolder() throws Exception {
        download(REMOTE);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(REMOTE));
        assertTrue(service.isCached(REMOTE));
        assertEquals(AudioCacheService.ACTION_DOWNLOADED, lastBroadcast());
        File file = new File(service.getFilePath(REMOTE));
        assertTrue(file.getPath().startsWith(service.getCacheDirPath()));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio58449/track2.wav").toPath()),
                Files.readAllBytes(file.toPath()));

        // Already cached: not downloaded again.
        send(service, "DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, REMOTE);
        // A second DOWNLOAD answers at once without starting a worker and leaves the status READY.
        assertEquals(AudioCacheService.ACTION_ALREADY_IN_CACHE, lastBroadcast());
        assertEquals(CacheState.READY, service.getStatus(REMOTE));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        // The stub answers this address with an HTML page, which must be refused and leave no
        // file.
        String page = "http://localhost:8089/7.html";
        download(page);
        assertEquals(CacheState.ERROR, service.getStatus(page));
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertEquals(AudioCacheService.ACTION_ERROR, lastBroadcast());
    }

    @Test
    public void deleteRemovesTheFile() {
        download(REMOTE);
        File file = new File(service.getFilePath(REMOTE));
        // Any AsyncTask the service executes now runs inline, and the idle that follows delivers
        // what it posts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        send(service, "DELETE", AudioCacheService.EXTRA_FROM_URI, REMOTE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(REMOTE));
        assertEquals(CacheState.READY, service.getStatus(REMOTE));
        assertEquals(AudioCacheService.ACTION_DELETED, lastBroadcast());
    }

    @Test
    public void aSavedCacheLoadsInANewService() {
        download(REMOTE);
        service.setProgress(REMOTE, 1500);
        send(service, "SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "Audio58449_cache.dat");
        runWorker();
        assertEquals(AudioCacheService.ACTION_SAVED, lastBroadcast());

        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // A new service knows nothing until its cache file is loaded.
        assertFalse(restarted.isKnown(REMOTE));
        send(restarted, "LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "Audio58449_cache.dat");
        runWorker();
        assertEquals(AudioCacheService.ACTION_LOADED, lastBroadcast());
        assertTrue(restarted.isCached(REMOTE));
        assertEquals(CacheState.DOWNLOADED, restarted.getStatus(REMOTE));
        assertEquals(1500, restarted.getItem(REMOTE).getProgress());
        assertEquals(service.getFilePath(REMOTE), restarted.getFilePath(REMOTE));

        // A cache file that isn't there yet loads as an empty cache.
        send(restarted, "LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "Audio58450_cache.dat");
        runWorker();
        assertEquals(AudioCacheService.ACTION_LOADED, lastBroadcast());
        assertFalse(restarted.isKnown(REMOTE));
    }
}
