/*
 * Tests AudioCacheService and the helper services it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) under Robolectric against a local HTTP server. The system
 * does not run started services here. A test creates AudioCacheService itself, and deliver then
 * pulls the next intent started for a helper class and runs it by hand. Results are watched as
 * local broadcasts gathered in events, which waitFor and await poll while idling the main looper.
 * A latch holds slow responses in mid-body so that a download can be cancelled while it runs;
 * tearDown releases the latch and destroys every service created.
 */
package com.ixdaren.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the extras and for the broadcast actions of AudioCacheService and
     * FileDownloader; the tests append a name to form each full key.
     */
    private static final String X = "com.ixdaren.acc.extra.";
    private static final String ACS = "com.ixdaren.acc.AudioCache.broadcast.";
    private static final String FD = "com.ixdaren.acc.FileDownloader.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every received broadcast in arrival order. await returns the first match, so an earlier
     * event with the same action wins over a later one.
     */
    private final List<Intent> events = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Counted down once, by cancelStopsRunningDownload or in tearDown. Until then, the server
     * thread for any slow path blocks after writing 100 bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // 20000 bytes: audio, text/html for *.html, 404 for missing.mp3; slow* waits after 100 bytes.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A 404 with length -1 sends no body, so the client sees only the status.
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full 20000 bytes are declared up front, which is the size
            // downloadStoresFileAndSendsAutoplayIntent checks. The 100-byte flush gets the first
            // bytes to the client before a slow path blocks.
            exchange.sendResponseHeaders(200, 20000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[100]);
            out.flush();
            try {
                if (path.startsWith("/slow")) release.await();
                out.write(new byte[19900]);
            } catch (Exception e) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Registers every action any test awaits, plus the loader's FILE_NOT_FOUND and the
        // downloader's two actions, with CATEGORY_DEFAULT added to the filter.
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(ACS + a);
        }
        filter.addAction(FD + "DOWNLOADED");
        filter.addAction(FD + "CANCELLED");
        filter.addAction("com.ixdaren.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The latch is released first so that blocked server threads can finish before the
        // services are destroyed and the server stops.
        release.countDown();
        for (ServiceController<?> c : services) c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private <T extends Service> T start(Class<T> cls, Intent intent) {
        // Given an intent, the service is created and receives one start command with startId 1.
        // Given null, it is only created, for tests that call its methods directly.
        ServiceController<T> c = Robolectric.buildService(cls, intent).create();
        services.add(c);
        if (intent != null) c.startCommand(0, 1);
        return c.get();
    }

    /** Delivers the next intent started for cls, as the system would; earlier ones are dropped. */
    private <T extends Service> T deliver(Class<T> cls) {
        Intent intent;
        // If no started intent for cls remains, getNextStartedService yields null and the loop
        // fails with an exception, which fails the test.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return start(cls, intent);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about 10 s in all. Each round idles the main
        // looper so posted local broadcasts reach the receiver, and the final assert fails the
        // test on timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent await(String action) throws InterruptedException {
        // Waits for at least one broadcast with this action, then returns the earliest one.
        waitFor(() -> events.stream().anyMatch(e -> e.getAction().equals(action)));
        return events.stream().filter(e -> e.getAction().equals(action)).findFirst().get();
    }

    private Intent download(String url) {
        return new Intent("com.ixdaren.acc.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url);
    }

    /**
     * Runs a full download for url: the service starts with a DOWNLOAD intent, its FileDownloader
     * runs by hand, and the call returns once DOWNLOADED is broadcast.
     */
    private AudioCacheService downloaded(String url) throws InterruptedException {
        AudioCacheService acs = start(AudioCacheService.class, download(url));
        deliver(FileDownloader.class);
        await(ACS + "DOWNLOADED");
        return acs;
    }

    private PendingIntent play() {
        // An immutable broadcast PendingIntent with action play; the tests see it fired by reading
        // the application's recorded broadcasts.
        return PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadStoresFileAndSendsAutoplayIntent() throws Exception {
        String url = base + "a.mp3";
        AudioCacheService acs = start(AudioCacheService.class, download(url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play()));
        // While downloading, the service runs in the foreground with the download notification,
        // and it leaves the foreground once the download ends.
        assertEquals(R.id.audio_download_notification, shadowOf(acs).getLastForegroundNotificationId());
        deliver(FileDownloader.class);
        String path = await(ACS + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertEquals(url, await(ACS + "DOWNLOADING").getStringExtra(X + "FROM_URI"));
        // The file named by the TO_PATH extra must hold all 20000 bytes, and the item must be
        // recorded as DOWNLOADED.
        assertEquals(20000, new File(path).length());
        assertTrue(acs.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getCacheItem(url).state);
        // Some broadcast must also carry STATUS DOWNLOADED in addition to the DOWNLOADED action
        // itself.
        assertTrue(events.stream().anyMatch(e -> "DOWNLOADED".equals(e.getStringExtra(X + "STATUS"))));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void cachedTrackIsPlayedWithoutDownload() throws Exception {
        String url = base + "a.mp3";
        AudioCacheService acs = downloaded(url);
        // For a URL already cached, startDownload returns true, broadcasts ALREADY_IN_CACHE and
        // fires the autoplay intent, then leaves the foreground.
        assertTrue(acs.startDownload(url, false, true, play()));
        await(ACS + "ALREADY_IN_CACHE");
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void httpErrorGivesError() throws Exception {
        String url = base + "missing.mp3";
        AudioCacheService acs = start(AudioCacheService.class, download(url));
        deliver(FileDownloader.class);
        // The ERROR broadcast's FILE extra must mention the HTTP status 404, and the item ends in
        // the ERROR state.
        assertTrue(await(ACS + "ERROR").getStringExtra(X + "FILE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(url).state);
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void htmlIsRefusedAndNotKept() throws Exception {
        String url = base + "page.html";
        AudioCacheService acs = start(AudioCacheService.class, download(url));
        deliver(FileDownloader.class);
        // A text/html response is reported in the error text, and no file is left at the cache
        // path.
        assertTrue(await(ACS + "ERROR").getStringExtra(X + "FILE").contains("text/html"));
        assertFalse(new File(acs.getCachePath(url)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = base + "slow.mp3";
        // Created without an intent so that download can be called directly. The cancel request
        // started by cancelDownload goes to the same downloader instance with startId 2. Then the
        // latch is released so the blocked response can end.
        AudioCacheService acs = start(AudioCacheService.class, null);
        acs.download(url);
        FileDownloader downloader = deliver(FileDownloader.class);
        await(ACS + "DOWNLOADING");
        acs.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        await(FD + "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getCacheItem(url).state);
        assertFalse(new File(acs.getCachePath(url)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        String url = base + "a.mp3";
        AudioCacheService acs = downloaded(url);
        String path = acs.getCachePath(url);
        // startId 2 because the service was already started once by downloaded.
        acs.onStartCommand(new Intent("com.ixdaren.acc.AudioCache.action.DELETE").putExtra(X + "FROM_URI", url), 0, 2);
        assertEquals(path, await(ACS + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(acs.isCached(url));
    }

    @Test
    public void savedCacheIsLoadedAgain() throws Exception {
        String url = base + "a.mp3";
        AudioCacheService acs = start(AudioCacheService.class, null);
        // The QUEUED state is set while saved.cache is active. SAVE_CACHE starts AudioCacheSaver,
        // which runs with its own notification and reports the file name.
        acs.setActiveFile("saved.cache");
        acs.setStatus(url, CacheItem.CacheState.QUEUED);
        acs.onStartCommand(new Intent("com.ixdaren.acc.AudioCache.action.SAVE_CACHE"), 0, 2);
        AudioCacheSaver saver = deliver(AudioCacheSaver.class);
        assertEquals(R.id.audio_cache_notification, shadowOf(saver).getLastForegroundNotificationId());
        assertEquals("saved.cache", await(ACS + "SAVED").getStringExtra(X + "FILENAME"));
        // The first service is destroyed before a new one opens the same file name. The new one
        // must bring the QUEUED state back through AudioCacheLoader.
        services.remove(0).destroy();
        AudioCacheService.registerCache("saved.cache", null);

        AudioCacheService loaded = start(AudioCacheService.class, null);
        loaded.setActiveFile("saved.cache");
        deliver(AudioCacheLoader.class);
        await(ACS + "LOADED");
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getCacheItem(url).state);
    }

    @Test
    public void missingCacheFileGivesFileNotFound() throws Exception {
        // Activating a file that was never saved must yield both the loader's FILE_NOT_FOUND and
        // the service's ERROR.
        start(AudioCacheService.class, null).setActiveFile("missing.cache");
        deliver(AudioCacheLoader.class);
        await("com.ixdaren.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        await(ACS + "ERROR");
    }

    @Test
    public void preloadedFileIsMergedAndDeleted() throws Exception {
        String url = base + "old.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState(url, CacheItem.CacheState.QUEUED);
        // Writes a cache file with one QUEUED entry directly, outside any service.
        AudioCacheSaver.save(app, "old.cache", old);
        AudioCacheService acs = start(AudioCacheService.class, null);
        acs.setActiveFile("new.cache");
        acs.preloadFile("old.cache");
        // Two loader runs are expected, one for the active file and one for the preloaded file.
        // The old entry must end up in the active cache, and old.cache is deleted, possibly after
        // LOADED, hence the waitFor.
        deliver(AudioCacheLoader.class);
        deliver(AudioCacheLoader.class);
        await(ACS + "LOADED");
        assertEquals(CacheItem.CacheState.QUEUED, acs.getCacheItem(url).state);
        waitFor(() -> !app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void downloadForInactiveFileIsRecordedByUpdater() throws Exception {
        String url = base + "a.mp3";
        AudioCacheService acs = start(AudioCacheService.class, null);
        acs.setActiveFile("first.cache");
        // The download is queued while first.cache is active, and the active file switches before
        // FileDownloader runs. AudioCacheUpdater then records the result for first.cache, both in
        // its registered map and on disk, while the service's current cache does not track the
        // URL.
        acs.download(url);
        acs.setActiveFile("second.cache");
        deliver(FileDownloader.class);
        await(FD + "DOWNLOADED");
        deliver(AudioCacheUpdater.class);
        await(ACS + "DOWNLOADED");
        assertTrue(AudioCacheService.getCache("first.cache").isCached(url));
        assertTrue(AudioCacheLoader.load(app, "first.cache").isCached(url));
        assertFalse(acs.isTracked(url));
    }
}
