/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. A same-process binder
 * gives the AudioCache that the tests call, and a Robo.Recorder captures its broadcasts. Each
 * helper service the cache starts is run explicitly with Robo.runNext, so a test decides when
 * background work happens. The tests cover direct item updates, downloads and autoplay, cache
 * hits, deletion, refused responses and cancellation mid-download. They also cover saves skipped
 * when nothing changed, switching and merging cache files, and a download that completes after its
 * cache file was deselected.
 */
package com.dalvanor.dev;

import static com.dalvanor.dev.Robo.app;
import static com.dalvanor.dev.Robo.nextStarted;
import static com.dalvanor.dev.Robo.runNext;
import static com.dalvanor.dev.Robo.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for the service's extras and broadcast actions; each key is a prefix plus a suffix
     * such as FROM_URI or DOWNLOADED.
     */
    private static final String EXTRA = "com.example.app.extra.";
    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    /**
     * setUp fills this with the repeating pattern (byte) i, so a byte-by-byte compare catches
     * dropped or reordered chunks.
     */
    private static final byte[] SONG = new byte[50000];

    /**
     * Holds the /slow response halfway through its body until a test or tearDown counts down, so a
     * download can be observed while it is still running.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCache cache;
    private Robo.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system choose a free loopback port, and backlog 0 keeps the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Routes by path prefix: /missing answers 404, /page answers text/html, /slow sends
            // 10000 bytes and waits for release before sending the song, and any other path sends
            // SONG as audio/mpeg.
            int status = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // The length declared for /slow is 10000 + 50000 = 60000, which
            // cancelStopsRunningDownload reads back as the progress maximum.
            exchange.sendResponseHeaders(status, path.startsWith("/slow") ? 10000 + SONG.length : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(SONG, 0, 10000);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(SONG);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        // Ends with a slash so a file name can be appended directly, as in base + "song.mp3".
        base = "http://localhost:" + server.getAddress().getPort() + "/";

        // create runs only onCreate; start later delivers commands to this same service instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCache> binder = (LocalBinder<AudioCache>) controller.get().onBind(new Intent());
        // The binder's type argument is erased, so the cast is unchecked; the tests rely on onBind
        // returning a LocalBinder<AudioCache>.
        cache = binder.getService();
        // Listens for the seven actions most tests check; a test that needs DOWNLOADING sets up
        // its own recorder.
        recorder = new Robo.Recorder(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "DELETED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Counting down frees any handler still waiting inside /slow, so it does not stay blocked
        // for up to 10 s after the test.
        release.countDown();
        server.stop(0);
    }

    private void start(Intent intent) {
        // Delivers the intent as a start command with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Queues a download through the binder, runs the FileDownloader it starts, polls until the
     * item is DOWNLOADED, and returns the URL that serves as the key.
     */
    private String download(String name) {
        String from = base + name;
        assertTrue(cache.download(from));
        runNext(FileDownloader.class);
        waitFor(() -> cache.getCacheItem(from).status == CacheItem.Status.DOWNLOADED);
        return from;
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        String key = base + "api.mp3";
        cache.setStatus(key, CacheItem.Status.QUEUED);
        cache.setCached(key, true);
        cache.setProgress(key, 40);
        cache.setProgressAndStatus(key, 50, CacheItem.Status.DOWNLOADING);
        cache.setStatus(key, CacheItem.Status.DOWNLOADING);

        CacheItem item = cache.getCacheItem(key);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(50, item.progress);
        assertTrue(cache.containsItem(key));
        assertTrue(cache.hasCachedFile(key));
        // Items made only through status calls have no path, so both path getters return "".
        assertEquals("", cache.getPartialPath(key));
        assertEquals("", cache.getCachedFilePath(key));
        assertFalse(cache.containsItem(base + "other.mp3"));
        assertTrue(cache.getCacheDirectory().endsWith("audio_cache"));
        // Exactly two status broadcasts are expected, QUEUED and DOWNLOADING; setCached,
        // setProgress and the repeated DOWNLOADING status add none.
        waitFor(() -> recorder.received.size() >= 2);
        assertEquals(2, recorder.received.size());
        assertEquals("QUEUED", recorder.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", recorder.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, recorder.received.get(1).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void downloadStoresServedFileAndSendsAutoplay() throws Exception {
        String from = base + "song.mp3";
        // An immutable broadcast PendingIntent that the service sends when a download with
        // autoplay set completes.
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        start(new Intent("com.example.app.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", from)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The start command only queues the item; the download waits until runNext.
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(from).status);
        // Registered before the download runs, so it catches the DOWNLOADING broadcast that the
        // shared recorder does not listen for.
        Robo.Recorder downloading = new Robo.Recorder(BROADCAST + "DOWNLOADING");
        runNext(FileDownloader.class);

        assertEquals(cache.getCachedFilePath(from), recorder.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertNotNull(downloading.find(BROADCAST + "DOWNLOADING"));
        assertTrue(cache.hasCachedFile(from));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(from).status);
        assertTrue(cache.getPartialPath(from).endsWith("song.mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getCachedFilePath(from)).toPath()));
        // The service leaves the foreground once the download is done.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedFileIsNotDownloadedAgain() {
        String from = download("again.mp3");
        // Cleared so that await finds only broadcasts from the second request.
        recorder.received.clear();
        start(new Intent("com.example.app.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", from));
        assertEquals(cache.getCachedFilePath(from),
                recorder.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // A hit marks the item READY and starts no new FileDownloader.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(from).status);
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFileOnly() {
        String from = download("delete.mp3");
        File file = new File(cache.getCachedFilePath(from));
        start(new Intent("com.example.app.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", from));
        assertEquals(file.getPath(), recorder.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(from));
        // Deleting removes only the file; the item stays, marked READY.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(from).status);

        int broadcasts = recorder.received.size();
        // An unknown key returns false, creates no item and sends no broadcast.
        assertFalse(cache.deleteCachedFile(base + "never.mp3"));
        assertFalse(cache.containsItem(base + "never.mp3"));
        assertEquals(broadcasts, recorder.received.size());

        String late = download("late.mp3");
        recorder.received.clear();
        assertTrue(cache.deleteCachedFile(late));
        // A deletion requested just before the service is destroyed still sends its DELETED
        // broadcast.
        controller.destroy();
        recorder.await(BROADCAST + "DELETED");
    }

    @Test
    public void refusedResponsesEndInError() {
        // page.mp3 answers 200 with text/html and missing.mp3 answers 404; both must fail with
        // that reason in the message and leave neither the target nor its .part file.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            String from = base + name;
            recorder.received.clear();
            cache.download(from);
            // Read before the download runs so the target path can be checked after the failure.
            String to = cache.getCachedFilePath(from);
            runNext(FileDownloader.class);
            String message = recorder.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(name.startsWith("page") ? "text/html" : "404"));
            waitFor(() -> cache.getCacheItem(from).status == CacheItem.Status.ERROR);
            assertFalse(new File(to).exists());
            assertFalse(new File(to + ".part").exists());
        }
    }

    @Test
    public void cancelStopsRunningDownload() {
        String from = base + "slow.mp3";
        cache.download(from);
        String to = cache.getCachedFilePath(from);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        NotificationManager notifications =
                (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls the notification until some /slow bytes are counted, which shows the download is
        // under way while the server holds the rest.
        waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(10000 + SONG.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Bytes go to a .part file beside the target until the download is complete.
        assertTrue(new File(to + ".part").exists());
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(from).status);

        cache.cancelDownload(from);
        // The cancel reaches the FileDownloader that is already running as a new command with
        // start id 2.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // The server is let go only after the cancel, so the download is still in progress when
        // the cancel arrives.
        release.countDown();
        waitFor(() -> cache.getCacheItem(from).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(to).exists());
        assertFalse(new File(to + ".part").exists());
        assertFalse(cache.hasCachedFile(from));
    }

    /**
     * Builds a SAVE_CACHE command for saved.cache, with ONLY_IF_CHANGED set as the caller asks.
     */
    private Intent save(boolean onlyIfChanged) {
        return new Intent("com.example.app.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged);
    }

    @Test
    public void saveWritesCacheFileUnlessUnchanged() throws Exception {
        String key = base + "saved.mp3";
        cache.setStatus(key, CacheItem.Status.QUEUED);
        start(save(false));
        runNext(AudioCacheSaver.class);
        assertEquals("saved.cache", recorder.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.read(app().getFileStreamPath("saved.cache"), 10);
        assertEquals(CacheItem.Status.QUEUED, saved.getStatus(key));

        start(save(true));
        // Nothing changed since the last save, so no AudioCacheSaver is started.
        assertNull(shadowOf(app()).getNextStartedService());
        // The pause makes the change that follows fall at a later millisecond than the last save.
        Thread.sleep(2);
        cache.setStatus(key, CacheItem.Status.CANCELLED);
        start(save(true));
        // After the change, the same ONLY_IF_CHANGED command does start a saver.
        nextStarted(AudioCacheSaver.class);
    }

    /**
     * Writes a cache file in the app's files folder that holds one cached item stored at file.mp3.
     */
    private static void writeCache(String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, "file.mp3");
        map.setCached(key, true);
        map.write(app().getFileStreamPath(filename));
    }

    @Test
    public void selectCacheSavesOldFileAndLoadsNewOne() throws Exception {
        // first.cache does not exist yet, so loading it ends in an ERROR broadcast and leaves the
        // cache empty.
        cache.selectCache("first.cache");
        runNext(AudioCacheLoader.class);
        recorder.await(BROADCAST + "ERROR");
        String live = base + "live.mp3";
        String stored = base + "stored.mp3";
        cache.setStatus(live, CacheItem.Status.QUEUED);
        assertFalse(cache.containsItem(stored));

        writeCache("second.cache", stored);
        // Selecting another file first saves the live cache to first.cache, then loads
        // second.cache in its place.
        cache.selectCache("second.cache");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertEquals("second.cache", recorder.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.hasCachedFile(stored));
        assertFalse(cache.containsItem(live));
        // The item set while first.cache was selected was saved into that file, not lost.
        assertTrue(AudioCacheMap.read(app().getFileStreamPath("first.cache"), 10).containsItem(live));

        // A file that is not a cache makes the load fail, and the cache no longer holds the items
        // from second.cache.
        Files.write(app().getFileStreamPath("third.cache").toPath(), "not a cache".getBytes());
        recorder.received.clear();
        cache.selectCache("third.cache");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        recorder.await(BROADCAST + "ERROR");
        assertFalse(cache.containsItem(stored));
    }

    @Test
    public void mergeAndDeleteTakesInOtherFileOnce() throws Exception {
        String live = base + "live.mp3";
        String stored = base + "merged.mp3";
        cache.setStatus(live, CacheItem.Status.QUEUED);
        writeCache("merged.cache", stored);
        // Merging loads merged.cache without a save first, keeps the live items, then deletes the
        // file.
        cache.mergeAndDeleteCache("merged.cache");
        runNext(AudioCacheLoader.class);
        assertEquals("merged.cache", recorder.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.hasCachedFile(stored));
        assertTrue(cache.containsItem(live));
        // The file is deleted in the background, so the test polls.
        waitFor(() -> !app().getFileStreamPath("merged.cache").exists());

        // With the file gone, a second merge starts no loader.
        cache.mergeAndDeleteCache("merged.cache");
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void downloadForDeselectedFileIsRecordedThere() throws Exception {
        // A download queued while a.cache is selected finishes only after b.cache is selected, and
        // its result must go into a.cache, not into the live cache.
        cache.selectCache("a.cache");
        runNext(AudioCacheLoader.class);
        recorder.await(BROADCAST + "ERROR");
        String from = base + "late.mp3";
        cache.download(from);
        String to = cache.getCachedFilePath(from);
        // The downloader's intent is taken but not run yet, so the download outlasts the switch to
        // b.cache.
        Intent download = nextStarted(FileDownloader.class);
        cache.selectCache("b.cache");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);

        // Runs the held download in a fresh FileDownloader; its outcome is written through an
        // AudioCacheUpdater.
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        runNext(AudioCacheUpdater.class);
        assertEquals(to, recorder.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheMap a = AudioCacheMap.read(app().getFileStreamPath("a.cache"), 10);
        assertTrue(a.isCached(from));
        assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus(from));
        assertEquals(to, a.getFilePath(from));
        assertTrue(new File(to).exists());
        assertFalse(cache.containsItem(from));
    }
}
