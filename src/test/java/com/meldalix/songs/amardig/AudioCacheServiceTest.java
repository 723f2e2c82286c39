/*
 * Runs AudioCacheService under Robolectric against a local HTTP server on a free port. The server
 * serves one 64 KiB song as audio, as HTML, slowly, or only after a latch opens. A receiver
 * records the service's local broadcasts, and for each progress broadcast it records a snapshot of
 * the download notification instead. Tests wait for broadcast names with await and clear the
 * record between phases, so an older broadcast cannot satisfy a later wait. The tests cover
 * downloading, cancelling, deleting, saving and loading caches, switching and merging them,
 * eviction and AudioCacheMap itself.
 */
package com.meldalix.songs.amardig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's actions and broadcasts; X is the prefix of its extras.
     */
    private static final String A = "com.meldalix.songs.amardig.AudioCache.";
    private static final String X = "com.meldalix.songs.amardig.extra.";
    private static final byte[] SONG = new byte[64 * 1024];

    static {
        for (int i = 0; i < SONG.length; i++) {
            // A varying pattern rather than zeros, so a short, shifted or reordered copy fails
            // assertArrayEquals.
            SONG[i] = (byte) (i * 31);
        }
    }

    private final ServiceRunner runner = new ServiceRunner();
    private final List<Intent> got = new ArrayList<>();
    private final List<Notification> progress = new ArrayList<>();
    /**
     * Holds back the slow and late handlers; it is opened once, by a test or by tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private String tmpdir;
    private ExecutorService executor;
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix, since the progress action carries the FileDownloader name rather
            // than the A prefix; the last snapshot then shows the final progress.
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                progress.add(shadowOf((NotificationManager) app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
            } else {
                got.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android gives the app's cache folder as java.io.tmpdir; the cache map puts songs below it
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a handler blocked on release run beside the others instead of
        // stalling the server.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/song.mp3", exchange -> serve(exchange, "audio/mpeg", false));
        server.createContext("/slow.mp3", exchange -> serve(exchange, "audio/mpeg", true));
        server.createContext("/page.html", exchange -> serve(exchange, "text/html", false));
        server.createContext("/late.html", exchange -> {
            try {
                // late.html answers only once release opens, which keeps its download pending
                // until then.
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            serve(exchange, "text/html", false);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        cache = startService();
        IntentFilter filter = new IntentFilter("com.meldalix.songs.amardig.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(A + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opening the latch first lets any blocked handler finish before the services and the
        // server stop.
        release.countDown();
        runner.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        executor.shutdownNow();
        // Restores the property set in setUp, so later tests see the usual temporary folder.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** The song; slow sends it 256 bytes each 20 ms, and the rest at once after release. */
    private void serve(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The fixed length tells the client the full size, 65536 bytes, even while a slow body
        // trickles.
        exchange.sendResponseHeaders(200, SONG.length);
        try (OutputStream out = exchange.getResponseBody()) {
            int sent = 0;
            // Sends 256 bytes per 20 ms wait until everything is sent or release opens.
            // Unreleased, the song takes 256 chunks, about five seconds. When release is already
            // open, the loop never runs.
            while (slow && sent < SONG.length && !release.await(20, TimeUnit.MILLISECONDS)) {
                out.write(SONG, sent, 256);
                out.flush();
                sent += 256;
            }
            out.write(SONG, sent, SONG.length - sent);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService startService() throws Exception {
        Intent start = action("START");
        return ((ServiceBinder<AudioCacheService>) runner.<AudioCacheService>start(start)
                .onBind(start)).getService();
    }

    private Intent action(String name) {
        return new Intent(app, AudioCacheService.class).setAction(A + "action." + name);
    }

    private Intent download(String uri) {
        return action("DOWNLOAD").putExtra(X + "FROM_URI", uri);
    }

    private Intent got(String name) {
        // Returns the first matching broadcast, which is why tests clear got before waiting again
        // for a name seen earlier.
        for (Intent intent : got) {
            if (intent.getAction().equals(A + "broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    private void await(String... names) throws Exception {
        // Polls through the runner until every named broadcast has been recorded at least once, in
        // any order.
        runner.until(() -> {
            for (String name : names) {
                if (got(name) == null) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Makes fileName the current cache; it has no file yet, so its load ends in ERROR. */
    private void select(String fileName) throws Exception {
        cache.selectCache(fileName);
        await("ERROR");
        got.clear();
    }

    private String downloaded(String uri) throws Exception {
        runner.start(download(uri));
        await("DOWNLOADED");
        return got("DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadCachesTheSongPlaysItAndSavesTheCache() throws Exception {
        select("t1.cache");
        String uri = base + "song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with a PendingIntent makes the service fire test.PLAY once the song is cached;
        // this is checked below as the first broadcast sent.
        runner.start(download(uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        await("DOWNLOADED", "SAVED");
        assertNotNull(got("DOWNLOADING"));
        String path = got("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.hasCachedFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        Notification last = progress.get(progress.size() - 1);
        // The last snapshot shows 65536 of 65536 bytes, so progress reached the whole song.
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        got.clear();
        // A second request for a cached uri reports the existing path, and the foreground
        // notification is stopped.
        runner.start(download(uri));
        await("ALREADY_IN_CACHE");
        assertEquals(path, got("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        String page = base + "page.html";
        runner.start(download(page));
        await("ERROR");
        // The page is served as text/html, so the service refuses it and names the type in the
        // FILE extra.
        assertTrue(got("ERROR").getStringExtra(X + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertFalse(cache.hasCachedFile(page));
    }

    @Test
    public void cancelStopsADownloadInFlight() throws Exception {
        String uri = base + "slow.mp3";
        runner.start(download(uri));
        // DOWNLOADING arrives while the server still trickles the song, since release is not open,
        // so the cancel lands mid-transfer.
        await("DOWNLOADING");
        cache.cancelDownload(uri);
        runner.until(() -> cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.hasCachedFile(uri));
        // Neither the cache flag nor a partial file at the cached path may remain.
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "song.mp3";
        String path = downloaded(uri);
        runner.start(action("DELETE").putExtra(X + "FROM_URI", uri));
        await("DELETED");
        assertEquals(path, got("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasCachedFile(uri));
    }

    @Test
    public void aSavedCacheLoadsInANewInstanceAndAMissingOneIsAnError() throws Exception {
        runner.start(action("LOAD_CACHE").putExtra(X + "FILENAME", "missing.cache"));
        await("ERROR");
        select("t4.cache");
        String uri = base + "song.mp3";
        // Flags the uri as cached without downloading it, so the saved file has an entry to find
        // later.
        cache.setItemFlag(uri, true);
        runner.start(action("SAVE_CACHE"));
        await("SAVED");

        // a new process: a new service and no open cache
        runner.destroy(AudioCacheService.class);
        // Drops the in-memory map for t4.cache, so the new service must read it from the file.
        AudioCacheService.putCacheMap("t4.cache", null);
        cache = startService();
        assertFalse(cache.hasCachedFile(uri));
        got.clear();
        // LOADED acts for the current cache only: selecting it starts its load
        cache.selectCache("t4.cache");
        await("LOADED");
        assertTrue(cache.hasCachedFile(uri));
    }

    @Test
    public void selectAndMergeAndDeleteJoinTheCaches() throws Exception {
        String one = base + "one.mp3";
        String two = base + "two.mp3";
        select("a5.cache");
        cache.setItemFlag(one, true);
        // Switching saves a5 (SAVED) and then fails to load b5, which has no file yet (ERROR).
        cache.selectCache("b5.cache");
        await("SAVED", "ERROR");
        assertFalse(cache.hasCachedFile(one));
        cache.setItemFlag(two, true);
        got.clear();
        // Switching back saves b5, which gives it a file, and brings back a5's flags without
        // two's.
        cache.selectCache("a5.cache");
        await("SAVED");
        assertTrue(cache.hasCachedFile(one));
        assertFalse(cache.hasCachedFile(two));

        File b5 = app.getFileStreamPath("b5.cache");
        assertTrue(b5.exists());
        // Merges b5's flags into the current a5 and removes b5's file; the wait covers both the
        // LOADED broadcast and the deletion.
        cache.mergeAndDelete("b5.cache");
        runner.until(() -> got("LOADED") != null && !b5.exists());
        assertEquals("b5.cache", got("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.hasCachedFile(one));
        assertTrue(cache.hasCachedFile(two));
        // With b5 gone, a second merge must start no service.
        cache.mergeAndDelete("b5.cache");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadIsMarkedInTheCacheThatStartedIt() throws Exception {
        String uri = base + "slow.mp3";
        // slow.mp3 starts while a6 is current; late.html is held by its handler until release.
        select("a6.cache");
        runner.start(download(uri));
        runner.start(download(base + "late.html"));
        await("DOWNLOADING");
        got.clear();
        // The current cache changes to b6 while both downloads are still open.
        cache.selectCache("b6.cache");
        await("SAVED", "ERROR");
        got.clear();
        // Opening release lets slow.mp3 send its rest at once and lets late.html answer with HTML,
        // which fails.
        release.countDown();
        await("DOWNLOADED");
        // late.html fails while b6 is current: its download is finished too
        runner.until(() -> shadowOf(cache).isForegroundStopped());
        // The finished song is not marked in b6, the cache that was current when it ended.
        assertFalse(cache.hasCachedFile(uri));
        // Reads a6's file into a separate map to show that the mark was saved there, not only held
        // in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app.getFileStreamPath("a6.cache"));
        assertTrue(saved.hasCache(uri));
        cache.selectCache("a6.cache");
        assertTrue(cache.hasCachedFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
    }

    @Test
    public void pastMaxSizeTheLeastRecentlyUsedSongIsDroppedWithItsFile() throws Exception {
        String uri = base + "song.mp3";
        String path = downloaded(uri);
        // Together with the song, this makes one entry more than the maximum, which forces out the
        // least recently used entry, the song, along with its file.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            cache.updateItem(base + i, 0, CacheItem.Status.READY);
        }
        await("DELETED");
        assertEquals(uri, got("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isLoaded(uri));
    }

    @Test
    public void aUseKeepsASongAndMergeKeepsTheCachedFlagsOfBothMaps() throws Exception {
        List<String> dropped = new ArrayList<>();
        // Capacity 2; the listener records each dropped key with whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> dropped.add(key + " " + deleted));
        File a = cachedFile(map, "a");
        File b = cachedFile(map, "b");
        // Using a makes b the least recently used, so adding c as a third entry drops b and
        // deletes its file.
        map.get("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(Collections.singletonList("b true"), dropped);
        assertFalse(b.exists());
        assertTrue(a.exists() && map.hasCache("a"));

        AudioCacheMap one = new AudioCacheMap(10, null);
        AudioCacheMap two = new AudioCacheMap(10, null);
        one.setPath("x", "/songs/x");
        one.setHasCache("x", true);
        two.setStatus("x", CacheItem.Status.ERROR);
        two.setHasCache("y", true);
        // two keeps y and gains x's cached flag and path from one, even though two already held x
        // with ERROR status.
        two.mergeFlags(one);
        assertTrue(two.hasCache("x") && two.hasCache("y"));
        assertEquals("/songs/x", two.getPath("x"));
    }

    private File cachedFile(AudioCacheMap map, String key) throws IOException {
        // Writes the song into the app's cache folder and marks key as cached at that path.
        File file = new File(app.getCacheDir(), key);
        Files.write(file.toPath(), SONG);
        map.setPath(key, file.getPath());
        map.setHasCache(key, true);
        return file;
    }
}
