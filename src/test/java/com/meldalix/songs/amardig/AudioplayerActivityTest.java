/*
 * Drives the launcher activity under Robolectric and checks what it shows and what it starts. On a
 * first start the song grid is filled from the resource arrays and the playlist is saved; on a
 * later start it is filled from the saved file. A tap starts a download through AudioCacheService,
 * and a long press opens the track info dialog. Each test opens activities through host, waits
 * until the grid holds the expected number of children and a playlist status is reached, then
 * reads the titles back. The grid field is set by shown and read by shownTitles, so shown must run
 * first.
 */
package com.meldalix.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher as the app starts it: the song grid from the playlist service, tap and long press. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * Robolectric's application, used as the Context for files, resources, status queries and
     * broadcast registration in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opens activities and waits on conditions for all tests; whatever it opened is passed to
     * destroyAll after each test.
     */
    private final ServiceRunner host = new ServiceRunner();
    /**
     * Set by shown to the current activity's song_grid and read by shownTitles and the tap tests,
     * so it always refers to the activity shown most recently.
     */
    private RecyclerView grid;

    @Before
    public void setUp() {
        // The current playlist is static, so a playlist left by one test would still be there when
        // the next test starts; one test also checks that it is still null at its end.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Runs even after a failed test, so everything opened through host is passed to
        // destroyAll.
        host.destroyAll();
    }

    /**
     * Accepts SAVED or FRESH because either one ends the launcher's start. SAVED comes after the
     * arrays were expanded and written on a first start, and FRESH after an existing file was read
     * back, as the first-start and second-start tests assert.
     */
    private AudioplayerActivity start(int songs) throws Exception {
        return start(AudioplayerActivity.class, songs, () -> {
            PlaylistStatus status = AudioplayerPlaylistManager.getStatus(app);
            return status == PlaylistStatus.SAVED || status == PlaylistStatus.FRESH;
        });
    }

    /** Starts the launcher entry as the host does, until its grid shows the songs and done holds. */
    private AudioplayerActivity start(Class<? extends AudioplayerActivity> type, int songs,
            BooleanSupplier done) throws Exception {
        // open returns a controller, and get gives its activity, which shown then waits on.
        return shown(host.open(type).get(), songs, done);
    }

    private AudioplayerActivity shown(AudioplayerActivity activity, int songs, BooleanSupplier done)
            throws Exception {
        // Kept in the field so later taps and shownTitles use this activity's grid; after a
        // restart, shown must be called again to point it at the new activity.
        grid = (RecyclerView) activity.findViewById(R.id.song_grid);
        // Counting children works because the few test songs all fit on screen, giving one
        // laid-out child per song; with 3 songs the wait ends only when 3 cells exist and done is
        // true.
        host.until(() -> grid.getChildCount() == songs && done.getAsBoolean());
        return activity;
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Reads each cell's song_title in child order, which for these short lists is playlist
            // order, so the result can be compared with the titles array as a whole.
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartShowsTheArraysSongsAndSavesThePlaylist() throws Exception {
        // With no saved file the launcher has nothing to load, so it expands the resource arrays
        // and then saves them; the three asserts check the titles, the SAVED status and the
        // written file.
        app.deleteFile(AudioplayerActivity.PLAYLIST_FILENAME);
        start(3);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.titles)), shownTitles());
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
    }

    /** A generation's player, its playlist service's current playlist and status. */
    private record Player(Class<? extends AudioplayerActivity> type, Supplier<Playlist> current,
            Function<ContextWrapper, PlaylistStatus> status) {
    }

    @Test
    public void eachGenerationsPlayerRunsThroughItsOwnPlaylistService() throws Exception {
        // Each entry pairs a launcher subclass with its own playlist manager's getters; the
        // managers name these differently, so method references bring them to one shape.
        List<Player> players = Arrays.asList(
                new Player(Audioplayer_1588870471_1b5b80351a.class,
                        Audioplayer_1588870471_1b5b80351a_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588870471_1b5b80351a_PlaylistManager::readStatus),
                new Player(Audioplayer_1588870701_fed75a824a.class,
                        Audioplayer_1588870701_fed75a824a_PlaylistManager::getCurrent,
                        Audioplayer_1588870701_fed75a824a_PlaylistManager::getStatus),
                new Player(Audioplayer_1588870851_a561462b07.class,
                        Audioplayer_1588870851_a561462b07_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1588870851_a561462b07_PlaylistManager::readStatus),
                new Player(Audioplayer_1588871014_ed395f317b.class,
                        Audioplayer_1588871014_ed395f317b_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588871014_ed395f317b_PlaylistManager::getStatus),
                new Player(Audioplayer_1588871102_fd332d3244.class,
                        Audioplayer_1588871102_fd332d3244_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588871102_fd332d3244_PlaylistManager::getStatus),
                new Player(Audioplayer_1588871199_565d2c6ea0.class,
                        Audioplayer_1588871199_565d2c6ea0_PlaylistManager::getPlaylist,
                        Audioplayer_1588871199_565d2c6ea0_PlaylistManager::getStatus),
                new Player(Audioplayer_1588871306_f52aaa8d5f.class,
                        Audioplayer_1588871306_f52aaa8d5f_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588871306_f52aaa8d5f_PlaylistManager::readStatus),
                new Player(Audioplayer_1588871389_57be49bcc7.class,
                        Audioplayer_1588871389_57be49bcc7_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588871389_57be49bcc7_PlaylistManager::getStatus),
                new Player(Audioplayer_1588871610_972e3d6c7a.class,
                        Audioplayer_1588871610_972e3d6c7a_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588871610_972e3d6c7a_PlaylistManager::readStatus),
                new Player(Audioplayer_1588871726_98534592f1.class,
                        Audioplayer_1588871726_98534592f1_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588871726_98534592f1_PlaylistManager::readStatus));
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.titles));
        for (Player player : players) {
            String name = player.type().getSimpleName();
            // The file is deleted before each player, so every player starts with nothing saved
            // and must expand and save; that is why done waits for SAVED alone.
            app.deleteFile(AudioplayerActivity.PLAYLIST_FILENAME);
            start(player.type(), 3, () -> player.status().apply(app) == PlaylistStatus.SAVED);
            // The player's name is the assert message, so a failure shows which player it came
            // from.
            assertEquals(name, titles, shownTitles());
            List<String> current = new ArrayList<>();
            // Checks that the player's own manager holds the expanded tracks, not only that the
            // grid shows them.
            for (AudioItem song : player.current().get().tracks) {
                current.add(song.title);
            }
            assertEquals(name, titles, current);
        }
        // After all players have run, the base manager still has no playlist and an UNKNOWN
        // status, so none of the players went through it.
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.UNKNOWN, AudioplayerPlaylistManager.getStatus(app));
    }

    @Test
    public void aSecondStartLoadsTheSavedPlaylist() throws Exception {
        // A one-song playlist is written in advance under the launcher's filename, so start finds
        // and loads it instead of expanding the three-song arrays.
        Playlist saved = new Playlist("saved", "Saved");
        saved.tracks.add(new AudioItem("http://localhost:8080/saved.wav", "Saved Song", "", "audio"));
        new Playlist.PlaylistLoader(saved).save(app, AudioplayerActivity.PLAYLIST_FILENAME);
        start(1);
        assertEquals(Arrays.asList("Saved Song"), shownTitles());
        // FRESH rather than SAVED shows that the file was read back and not rewritten.
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(app));
    }

    @Test
    public void aTapDownloadsTheSongThroughTheAudioCache() throws Exception {
        app.deleteFile(AudioplayerActivity.PLAYLIST_FILENAME);
        start(3);
        // Taps the second cell, index 1, so the expected source is files[1]; the cache service is
        // only started, never run, and Robolectric records the intent that started it.
        grid.getChildAt(1).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("com.meldalix.songs.amardig.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(AudioCacheService.class.getName(), download.getComponent().getClassName());
        assertEquals(app.getResources().getStringArray(R.array.files)[1],
                download.getStringExtra("com.meldalix.songs.amardig.extra.FROM_URI"));
    }

    @Test
    public void theAudioCacheIsKeptAcrossStarts() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back when the song path
        // is built; the context always answers with 4 zero bytes and a matching length of 4.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4]);
            }
        });
        server.start();
        // Kept so the finally block can restore it, since the property is global to the whole JVM.
        String tmpdir = System.getProperty("java.io.tmpdir");
        // as Android does for an app: java.io.tmpdir is its cache folder, where the songs go
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        List<Intent> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The cache reports each step as a local broadcast with this prefix, and the receiver
        // keeps every one in arrival order.
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            filter.addAction("com.meldalix.songs.amardig.AudioCache.broadcast." + event);
        }
        // Added so broadcasts that carry CATEGORY_DEFAULT still match, since every category of an
        // intent must be listed in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        // Returns the latest event whose action ends with the given step name, or null before one
        // has arrived; reduce keeps the second of each pair, so the last match wins.
        Function<String, Intent> last = name -> events.stream()
                .filter(event -> event.getAction().endsWith("." + name)).reduce((a, b) -> b).orElse(null);
        String toPath = "com.meldalix.songs.amardig.extra.TO_PATH";
        try {
            Playlist saved = new Playlist("saved", "Saved");
            saved.tracks.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort()
                    + "/song.wav", "Song", "", "audio"));
            new Playlist.PlaylistLoader(saved).save(app, AudioplayerActivity.PLAYLIST_FILENAME);
            ActivityController<AudioplayerActivity> player = host.open(AudioplayerActivity.class);
            // The saved file has one song and the done check is always true, so this only waits
            // for that single cell.
            shown(player.get(), 1, () -> true);
            grid.getChildAt(0).performClick();
            // Waits for SAVED and only then reads DOWNLOADED, relying on the download being
            // reported before the cache is saved; its TO_PATH is kept to compare with the second
            // run.
            host.until(() -> last.apply("SAVED") != null);
            String path = last.apply("DOWNLOADED").getStringExtra(toPath);

            // restart returns a new controller for a fresh launcher, and the cache file written by
            // the first one must still exist afterwards.
            player = host.restart(player);
            assertTrue(app.getFileStreamPath(AudioplayerActivity.AUDIO_CACHE_FILENAME).exists());
            // shown runs again to point grid at the new activity, and waits for LOADED so the tap
            // below sees the cache as read back from the file.
            shown(player.get(), 1, () -> last.apply("LOADED") != null);
            grid.getChildAt(0).performClick();
            host.until(() -> last.apply("ALREADY_IN_CACHE") != null);
            // ALREADY_IN_CACHE with the first run's path shows that the second tap reused the
            // downloaded file instead of fetching it again.
            assertEquals(path, last.apply("ALREADY_IN_CACHE").getStringExtra(toPath));
        } finally {
            // Runs even when an assertion fails; stop(0) gives open exchanges no time to finish.
            server.stop(0);
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }

    @Test
    public void aLongPressShowsTheSongsTrackInfoProgress() throws Exception {
        app.deleteFile(AudioplayerActivity.PLAYLIST_FILENAME);
        AudioplayerActivity activity = start(3);
        // Long-pressing the first cell must open the dialog registered under
        // DIALOG_TRACK_INFO_PROGRESS, which getDialogById looks up by that id.
        grid.getChildAt(0).performLongClick();
        assertNotNull(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS));
    }
}
