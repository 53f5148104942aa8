/*
 * Runs the cache service and its helper services under Robolectric against an in-process HTTP
 * server on a loopback port that serves three paths: a 40000-byte audio body, the same body
 * labelled as HTML, and a slow variant that pauses after 16 KiB until the release latch opens.
 * Every broadcast the downloader, saver and updater send through LocalBroadcastManager is
 * collected in seen. pumpUntil stands in for the system: it idles the main looper and hands each
 * started-service intent to the one kept instance of its class, until a condition holds or ten
 * seconds pass. Tests send an intent, pump, then check broadcasts, files on disk and the service's
 * cache entries.
 */
package com.pelrevo.rizak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService with its downloader, deleter, saver, loader and updater, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every extra key the tests put or read, as in X + "FROM_URI".
     */
    private static final String X = "com.example.player.extra.";
    /**
     * Cache file names the tests switch to or save; tearDown clears each with putCache(f, null),
     * so entries from one test do not reach the next.
     */
    private static final String[] FILES = {"saved.dat", "other.dat", "mine.dat"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, filled lazily by service(), so intents delivered by
     * pumpUntil reach the same object the test inspects.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Every broadcast received, in arrival order; a copy-on-write list lets seen() iterate over it
     * while the receiver appends.
     */
    private final List<Intent> seen = new CopyOnWriteArrayList<>();
    /**
     * Opened once per test; the slow handler waits on it for up to ten seconds before sending the
     * rest of its body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Increasing start id passed to each onStartCommand, so the first call gets 1.
     */
    private int startId;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // External storage is reported as mounted before any service is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the OS choose a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> respond(ex, "audio/mpeg", false));
        server.createContext("/page.mp3", ex -> respond(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> respond(ex, "audio/mpeg", true));
        // A thread pool, so a slow response blocked on the latch does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The five downloader outcomes plus the two SAVED actions; the default category is added
        // so broadcasts that carry it still match the filter.
        for (String kind : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction("com.example.player.FileDownloader.broadcast." + kind);
        filter.addAction("com.example.player.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.example.player.AudioCacheUpdater.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Built here and kept in services, so intents pumped later for this class reach this same
        // instance.
        cache = service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a slow handler still waiting finish its body before the
        // server stops.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Each service built during the test is destroyed, including a replacement put into the
        // map.
        for (Service s : services.values())
            s.onDestroy();
        for (String f : FILES)
            AudioCacheService.putCache(f, null);
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** 40000 bytes of the given type; a slow answer stops after 16 KiB until the test releases it. */
    private void respond(HttpExchange ex, String type, boolean slow) throws IOException {
        byte[] body = new byte[40000];
        ex.getResponseHeaders().set("Content-Type", type);
        // The declared length of 40000 is what the client sees as the total; the download test
        // checks it as TOTAL_BYTES.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // The first 16384 bytes are flushed alone, so the client receives part of the file and
            // can report progress while a slow answer is held.
            out.write(body, 0, 16384);
            out.flush();
            if (slow)
                release.await(10, TimeUnit.SECONDS);
            out.write(body, 16384, body.length - 16384);
        } catch (InterruptedException e) {
            // Wrapped because the handler may only throw IOException.
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls);
        if (s == null) {
            // Built and created through Robolectric on first request, then reused; the cast holds
            // because the map is keyed by the class itself.
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
        }
        return (T) s;
    }

    private void start(Service s, Intent intent) {
        // Pre-increment, so start ids run 1, 2, 3 across the test.
        s.onStartCommand(intent, 0, ++startId);
    }

    private Intent cacheIntent(String action, String key) {
        // The URL doubles as the cache key and travels in the FROM_URI extra.
        return new Intent("com.example.player.AudioCache.action." + action).putExtra(X + "FROM_URI", key);
    }

    /** Plays the system: delivers started intents to the one instance of their service, runs the main looper. */
    private boolean pumpUntil(BooleanSupplier cond) {
        // Ten-second deadline; pumpUntil returns false once it passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Posted main-thread work runs first, so services started by it are queued before the
            // next check.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            // After delivering a started intent the loop goes round again without testing the
            // condition, so every queued intent is handed over before cond is evaluated.
            if (next != null) {
                try {
                    // The intent's component class name is loaded and mapped to the kept instance;
                    // an unknown class fails the test.
                    start(service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class)), next);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                continue;
            }
            if (cond.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                // A short sleep gives the server and download threads time to make progress
                // between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** A broadcast seen whose action ends with kind and whose FROM_URI or KEY is key. */
    private Intent seen(String kind, String key) {
        // First match in arrival order; kind is matched as a suffix, so "PROGRESS" also matches
        // the full downloader action.
        for (Intent i : seen)
            if (i.getAction().endsWith(kind) && (key.equals(i.getStringExtra(X + "FROM_URI")) || key.equals(i.getStringExtra(X + "KEY"))))
                return i;
        return null;
    }

    /** The cache file as written, or null while it is missing or half written. */
    private AudioCacheMap written(String filename) {
        try {
            // Parsing a file that is still being written can throw either exception; both yield
            // null so a polling caller just tries again.
            return AudioCacheLoader.readFile(app, filename);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    @Test
    public void downloadIntentStoresFileThenDeleteRemovesIt() {
        String key = base + "/song.mp3";
        // The DOWNLOAD intent goes straight to the service; pumpUntil then runs whatever it
        // starts.
        start(cache, cacheIntent("DOWNLOAD", key));
        // Waits for both the downloader's DOWNLOADED broadcast and the entry in the cache, since
        // they need not arrive together.
        assertTrue(pumpUntil(() -> seen("FileDownloader.broadcast.DOWNLOADED", key) != null && cache.isInCache(key)));
        Intent progress = seen("PROGRESS", key);
        assertNotNull(progress);
        // TOTAL_BYTES matches the Content-Length the server declared, 40000.
        assertEquals(40000L, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        File file = new File(cache.getFilePath(key));
        // The stored file keeps the .mp3 extension of the URL.
        assertTrue(file.getName().endsWith(".mp3"));
        assertEquals(40000L, file.length());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(key).status);
        // Asked again, the cached file is served without a download, so the service stays out of the foreground.
        assertTrue(cache.downloadFile(key, false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        start(cache, cacheIntent("DELETE", key));
        // The file is gone from disk and isInCache turns false, while isCached below still reports
        // the key.
        assertTrue(pumpUntil(() -> !file.exists() && !cache.isInCache(key)));
        assertTrue(cache.isCached(key));
    }

    @Test
    public void htmlAnswerIsRefused() {
        String key = base + "/page.mp3";
        // The server labels this body text/html, so the download is expected to fail.
        start(cache, cacheIntent("DOWNLOAD", key));
        assertTrue(pumpUntil(() -> seen("FileDownloader.broadcast.ERROR", key) != null));
        // The error message names the refused content type.
        assertTrue(seen("ERROR", key).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(key).status);
        assertFalse(cache.isInCache(key));
        // No file is left at the path the download would have used.
        assertFalse(new File(cache.getFilePath(key)).exists());
    }

    @Test
    public void cancelMidDownloadLeavesNoFile() {
        String key = base + "/slow.mp3";
        start(cache, cacheIntent("DOWNLOAD", key));
        // The first 16 KiB arrive and a PROGRESS broadcast is sent while the server is held by the
        // latch.
        assertTrue(pumpUntil(() -> seen("PROGRESS", key) != null));
        // The partial file exists on disk mid-download.
        assertTrue(new File(cache.getFilePath(key)).exists());
        // CANCEL is sent directly to FileDownloader, with the key and the cache file the download
        // belongs to.
        start(service(FileDownloader.class), new Intent("com.example.player.FileDownloader.action.CANCEL")
            .putExtra(X + "FROM_URI", key).putExtra(X + "AUDIO_CACHE_FILENAME", cache.currentFile));
        // The latch opens only after the cancel has been delivered, so the download is still
        // running when it is cancelled.
        release.countDown();
        assertTrue(pumpUntil(() -> seen("CANCELLED", key) != null
            && cache.getCacheItem(key).status == CacheItem.CacheStatus.CANCELLED));
        // No DOWNLOADED broadcast follows a cancelled download.
        assertNull(seen("FileDownloader.broadcast.DOWNLOADED", key));
        assertFalse(new File(cache.getFilePath(key)).exists());
        assertFalse(cache.isInCache(key));
    }

    @Test
    public void aDownloadEndingAfterTheCacheFileChangedStillLeavesTheForeground() {
        String failing = base + "/page.mp3";
        start(cache, cacheIntent("DOWNLOAD", failing));
        // The current cache file changes right after the start, so the download ends under a file
        // other than the one it began with.
        cache.switchCurrentFile("mine.dat", false);
        assertTrue(pumpUntil(() -> seen("FileDownloader.broadcast.ERROR", failing) != null));
        // The failed download is no longer pending, and the service holds no foreground
        // notification.
        assertFalse(cache.isPending(failing));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        String cancelled = base + "/slow.mp3";
        start(cache, cacheIntent("DOWNLOAD", cancelled));
        assertTrue(pumpUntil(() -> seen("PROGRESS", cancelled) != null));
        // The cancel names the current file, which is switched away before the latch opens.
        start(service(FileDownloader.class), new Intent("com.example.player.FileDownloader.action.CANCEL")
            .putExtra(X + "FROM_URI", cancelled).putExtra(X + "AUDIO_CACHE_FILENAME", cache.currentFile));
        cache.switchCurrentFile("other.dat", false);
        release.countDown();
        assertTrue(pumpUntil(() -> seen("CANCELLED", cancelled) != null));
        assertFalse(cache.isPending(cancelled));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void saveCacheThenLoadCacheInNewServiceRestoresEntry() {
        String key = base + "/kept.mp3";
        // kept.mp3 is never requested from the server; the entry exists only through these
        // setters.
        cache.setStatus(key, CacheItem.CacheStatus.READY);
        cache.setPinned(key, true);
        cache.setProgress(key, 1234);
        // SAVE_CACHE writes the cache to the file named by the FILENAME extra.
        start(cache, new Intent("com.example.player.AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "saved.dat"));
        // Waits for the saver's SAVED broadcast, whatever key it carries.
        assertTrue(pumpUntil(() -> seen.stream().anyMatch(i -> i.getAction().endsWith("AudioCacheSaver.broadcast.SAVED"))));

        // A new process: nothing registered, a fresh service with the saved file current.
        cache.onDestroy();
        // Clearing the kept map for saved.dat forces the fresh service to read the file rather
        // than find the entry in memory.
        AudioCacheService.putCache("saved.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // Replacing the map entry routes pumped intents to the fresh service, and tearDown
        // destroys it.
        services.put(AudioCacheService.class, fresh);
        assertFalse(fresh.isCached(key));
        // LOAD_CACHE carries no file name, so the file to load is set on the service first.
        fresh.currentFile = "saved.dat";
        start(fresh, new Intent("com.example.player.AudioCache.action.LOAD_CACHE"));
        assertTrue(pumpUntil(() -> fresh.isCached(key)));
        CacheItem item = fresh.getCacheItem(key);
        assertTrue(item.downloaded);
        assertEquals(1234, item.progress);
        assertEquals(CacheItem.CacheStatus.READY, item.status);
    }

    @Test
    public void downloadStampedWithAnotherCacheFileIsRecordedThereByUpdater() {
        String key = base + "/song.mp3";
        // The download starts while other.dat is current, so it is stamped with that file.
        cache.switchCurrentFile("other.dat", false);
        start(cache, cacheIntent("DOWNLOAD", key));
        // The path is captured before the switch so it can be compared with what the updater
        // records.
        String path = cache.getFilePath(key);
        // mine.dat becomes current before the download ends, so the result has to be recorded in
        // other.dat instead.
        cache.switchCurrentFile("mine.dat", false);
        // other.dat is read only once it is whole and holds the download, so no read meets a write half done.
        AudioCacheMap[] other = new AudioCacheMap[1];
        assertTrue(pumpUntil(() -> seen("AudioCacheUpdater.broadcast.SAVED", key) != null
            && (other[0] = written("other.dat")) != null && other[0].isDownloaded(key)));
        assertEquals(path, seen("AudioCacheUpdater.broadcast.SAVED", key).getStringExtra(X + "PATH"));
        // The key is absent from the cache of the current file, mine.dat.
        assertFalse(cache.isInCache(key));
        assertEquals(path, other[0].getFilePath(key));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other[0].getStatus(key));
        assertTrue(new File(path).exists());
    }
}
