/*
 * Drives AudioCacheService end to end under Robolectric against a local HTTP server that serves
 * audio, an HTML page, 404 responses and a paused slow transfer. ServiceHost binds the service,
 * starts intents and records broadcasts, and the tests check item status, files in the cache
 * directory, broadcasts, notifications and the map files written to app storage. Cache maps are
 * looked up by file name through static AudioCacheService methods, so a test can inspect a map
 * after switching maps or destroying the service. Each test gets a fresh server, latch and request
 * count, and tearDown releases the latch before stopping the server.
 */
package com.RaldaRa.HusamAlrassam;

import static com.RaldaRa.HusamAlrassam.ServiceHost.CACHE;
import static com.RaldaRa.HusamAlrassam.ServiceHost.EXTRA;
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
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Filled with 7 in setUp, so a downloaded file cannot pass the content check by being all
     * zeros.
     */
    private static final byte[] AUDIO = new byte[600];

    /**
     * Holds the /slow response after its first 100 bytes until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts every request the server handles, so a test can prove a cached item was not fetched
     * again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private ServiceHost host;
    private HttpServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Passes the full broadcast action names for the host to record; the tests later compare
        // host.actions() against bare suffixes such as DOWNLOADED.
        host = new ServiceHost(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE");
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            // The HTML page still gets a 200 with the audio bytes, so it differs from a good .mp3
            // only in its path and content type.
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            } else if (!path.endsWith(".mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Content-Length is always the full 600 bytes, even on the slow path.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends 100 bytes and flushes them so the client sees them, then waits up to 10
                // seconds for release before sending the remaining 500.
                if (path.startsWith("/slow")) {
                    out.write(AUDIO, 0, 100);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 100, AUDIO.length - 100);
                } else {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a paused slow handler finish before the server stops.
        release.countDown();
        server.stop(0);
        host.close();
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(final String uri) {
        return host.cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private AudioCacheMap readMap(final String filename) throws Exception {
        // Reads a map file straight from storage, with no listener, separately from the service's
        // in-memory map.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        map.read(host.app, filename);
        return map;
    }

    /**
     * The autoplay PendingIntent sends a test.AUTOPLAY broadcast, so finding one among the
     * recorded broadcasts shows it was fired.
     */
    private boolean autoplayed() {
        for (final Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("test.AUTOPLAY".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private PendingIntent autoplayIntent() {
        return PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), 0);
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        host.start(host.cacheIntent("START"));

        assertEquals("Audio downloads", notifications.getNotificationChannel("audio_cache").getName());
    }

    @Test
    public void downloadFetchesTheFileAutoplaysAndSavesTheMap() throws Exception {
        final AudioCacheService service = host.bind();
        // Makes cache.map the current map, and the check at the end expects the finished download
        // to be written there.
        service.loadCacheMap("cache.map", false);
        final String uri = url("/a.mp3");

        host.start(download(uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent()));

        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isItemCached(uri));
        // Both the item name and the file name are the last path segment of the URL.
        assertEquals("a.mp3", service.getItemName(uri));
        assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), service.getItemPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertTrue(autoplayed());
        // Foreground mode must end once the download finishes.
        assertTrue(shadowOf(service).isForegroundStopped());
        // All three broadcasts must occur; containsAll does not check their order.
        assertTrue(host.actions().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
        assertTrue(readMap("cache.map").isCached(uri));
    }

    @Test
    public void failedDownloadsEndInError() {
        final AudioCacheService service = host.bind();
        // An empty URI is refused at once, before any foreground notification is posted.
        assertFalse(service.downloadItem("", false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // /missing fails with a 404 while /page.html returns 200; both must end in ERROR, leave no
        // file behind and make ERROR the last broadcast.
        for (final String uri : new String[] {url("/missing"), url("/page.html")}) {
            host.start(download(uri));

            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertEquals("ERROR", host.actions().get(host.actions().size() - 1));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppingTheDownloaderCancelsTheDownload() throws Exception {
        final AudioCacheService service = host.bind();
        final String uri = url("/slow.mp3");
        assertTrue(service.enqueueDownload(uri));
        // The download is only enqueued, so the test builds FileDownloader from the next started
        // intent itself and controls when it is destroyed.
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(
                FileDownloader.class, shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        final File file = new File(service.getItemPath(uri));
        // Polls up to 1000 times at 10 ms, about 10 seconds, until the first 100 bytes reach the
        // file.
        for (int i = 0; i < 1000 && file.length() == 0; i++) {
            Thread.sleep(10);
        }
        // Runs pending main-looper work so the progress reported so far is applied before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(uri).status);
        final Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // Expects 100, the number of bytes the slow handler sent before pausing.
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        // Destroying the downloader before releasing the latch means the cancel is seen while the
        // transfer is still paused, not after it has completed.
        downloader.destroy();
        release.countDown();
        ((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        // A cancelled download ends as CANCELLED with its partial file removed.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(file.exists());
    }

    @Test
    public void downloadOfACachedItemFetchesNothing() {
        final AudioCacheService service = host.bind();
        final String uri = url("/a.mp3");
        host.start(download(uri));

        // The second request finds the item cached, so there is no new HTTP request, the status is
        // READY and the last broadcast is ALREADY_IN_CACHE.
        host.start(download(uri));

        assertEquals(1, requests.get());
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertEquals("ALREADY_IN_CACHE", host.actions().get(host.actions().size() - 1));
    }

    @Test
    public void deleteRemovesTheFileInTheBackground() {
        final AudioCacheService service = host.bind();
        service.loadCacheMap("cache.map", false);
        final String uri = url("/a.mp3");
        host.start(download(uri));

        host.start(host.cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", uri));

        // After DELETE the file is gone and the item is no longer cached, but it stays in the map
        // with status READY.
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(service.isItemCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertEquals("DELETED", host.actions().get(host.actions().size() - 1));

        host.start(download(uri));
        // Deletes directly, destroys the service and only then runs the queued work, so the
        // deletion must still reach the map found by file name afterwards.
        service.deleteCached(uri);
        service.onDestroy();
        host.runStartedServices();
        assertFalse(AudioCacheService.getCacheMap("cache.map").isCached(uri));
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        final AudioCacheService service = host.bind();
        // Setting a status counts as a change, so the first ONLY_IF_CHANGED save writes the file.
        service.setItemStatus("http://host/x.mp3", CacheItem.Status.QUEUED);
        final Intent save = host.cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.map")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);

        host.start(save);
        assertEquals(CacheItem.Status.QUEUED, readMap("saved.map").getItem("http://host/x.mp3").status);
        assertEquals("SAVED", host.actions().get(host.actions().size() - 1));

        // Clears the record so the second save is checked on its own; nothing has changed since,
        // so no SAVED broadcast may appear.
        host.broadcasts.clear();
        host.start(save);
        assertFalse(host.actions().contains("SAVED"));
    }

    @Test
    public void loadCacheMapMakesAFileCurrentAndAMissingFileIsAnError() throws Exception {
        final AudioCacheMap stored = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        stored.setPath("http://host/stored.mp3", "/sdcard/AudioCache/stored.mp3");
        stored.write(host.app, "stored.map");
        final AudioCacheService service = host.bind();

        service.loadCacheMap("stored.map", false);
        // This item is set before the queued load runs and must survive that load alongside the
        // stored one.
        service.setItemStatus("http://host/added.mp3", CacheItem.Status.QUEUED);
        host.runStartedServices();

        assertEquals("/sdcard/AudioCache/stored.mp3", service.getItemPath("http://host/stored.mp3"));
        assertTrue(service.hasItem("http://host/added.mp3"));
        assertEquals("LOADED", host.actions().get(host.actions().size() - 1));

        // Loading a name that has no file broadcasts ERROR.
        host.start(host.cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.map"));
        assertEquals("ERROR", host.actions().get(host.actions().size() - 1));

        final AudioCacheMap other = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        // Writes other.map first with one item and then with both, loading it each time; the
        // second load must pick up the rewritten file rather than keep the first result.
        for (final String uri : new String[] {"http://host/one.mp3", "http://host/two.mp3"}) {
            other.setStatus(uri, CacheItem.Status.READY);
            other.write(host.app, "other.map");
            host.start(host.cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.map"));
        }
        assertTrue(AudioCacheService.getCacheMap("other.map").hasKey("http://host/two.mp3"));
    }

    @Test
    public void mergeAndDeleteTakesAnotherFileIntoTheCurrentMap() throws Exception {
        final AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        old.setStatus("http://host/old.mp3", CacheItem.Status.READY);
        old.write(host.app, "old.map");
        final AudioCacheService service = host.bind();
        service.loadCacheMap("main.map", false);
        service.setItemStatus("http://host/main.mp3", CacheItem.Status.QUEUED);

        // AudioCacheLoader with MERGE_AND_DELETE folds old.map into the current main.map, deletes
        // the old file and drops its map from the lookup by name.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.map")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertTrue(service.hasItem("http://host/old.mp3"));
        assertTrue(service.hasItem("http://host/main.mp3"));
        assertFalse(host.app.getFileStreamPath("old.map").exists());
        assertNull(AudioCacheService.getCacheMap("old.map"));
        // The service's preferences record that old.map is now missing, under the key
        // notfound_old.map.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old.map", false));
        assertEquals("LOADED", host.actions().get(host.actions().size() - 1));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        final AudioCacheService service = host.bind();
        service.loadCacheMap("b.map", false);
        final String uri = url("/a.mp3");
        // Requests the download while b.map is current, then switches to a.map before the queued
        // work runs.
        service.downloadItem(uri, false, true, autoplayIntent());
        service.loadCacheMap("a.map", false);

        host.runStartedServices();

        // The result goes to b.map, the map that was current when the download was requested, and
        // a.map never gets the item.
        assertTrue(readMap("b.map").isCached(uri));
        assertFalse(service.hasItem(uri));
        assertTrue(host.actions().contains("DOWNLOADED"));
        assertTrue(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void binderSettersChangeItemsAndBroadcastStatusChanges() {
        final AudioCacheService service = host.bind();
        final String uri = "http://host/x.mp3";

        service.setItemProgressWithStatus(uri, 40, CacheItem.Status.DOWNLOADING);
        // The assertions below show that this flag is what isItemCached reads.
        service.setItemFlag(uri, true);

        assertEquals(40, service.getItem(uri).progress);
        assertTrue(service.hasItem(uri));
        assertTrue(service.isItemCached(uri));
        assertFalse(service.hasItem("http://host/other.mp3"));
        // An unknown URI gives an empty path, not null.
        assertEquals("", service.getItemPath("http://host/other.mp3"));
        // After the queued work runs, the last broadcast carries the new status and the item's
        // URI.
        host.runStartedServices();
        final Intent change = host.broadcasts.get(host.broadcasts.size() - 1);
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void downloadsOverTheSizeLimitDeleteTheOldestFile() {
        final AudioCacheService service = host.bind();
        final String first = url("/a.mp3");
        final String second = url("/b.mp3");
        // Each download is 600 bytes, and the test expects the two together to exceed the
        // service's limit, so the first, older file is deleted and DELETED is broadcast.
        host.start(download(first));
        final String firstPath = service.getItemPath(first);

        host.start(download(second));

        assertFalse(new File(firstPath).exists());
        assertFalse(service.isItemCached(first));
        assertTrue(service.isItemCached(second));
        assertTrue(host.actions().contains("DELETED"));
    }
}
