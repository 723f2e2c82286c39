/*
 * Sends AudioplayerPlaylistManager its save, load, expand and cancel requests and checks the local
 * broadcasts and stored status each one produces, then repeats expand, save and load on every
 * listed Audioplayer_*_PlaylistManager class. Most tests call onHandleIntent directly through
 * handle and then idle the main looper, so the work runs on the test thread and broadcasts arrive
 * before the asserts. The last test goes through onStartCommand and polls instead. A receiver
 * registered for each action prefix appends every broadcast to received, which broadcasts shortens
 * to plain names.
 */
package com.meldalix.songs.amardig;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix of AudioplayerPlaylistManager: requests append action.NAME and broadcasts
     * append broadcast.NAME. Its SharedPreferences file carries the same name without the trailing
     * dot.
     */
    private static final String ACTION =
            "com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.";
    /**
     * Extra-key prefix shared by most managers; the variants list passes other prefixes for the
     * two that differ.
     */
    private static final String EXTRA = "com.meldalix.songs.amardig.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught by any registered receiver, in delivery order; it keeps growing
     * across the handle calls of one test.
     */
    private final List<Intent> received = new ArrayList<>();
    private AudioplayerPlaylistManager manager;

    @Before
    public void setUp() {
        listen(ACTION);
        // The service is created but never started, so its requests run only when handle calls
        // onHandleIntent.
        manager = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
        // The current playlist is static and must start empty, since some steps expect an
        // operation on a null playlist to fail.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    private void listen(String actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Covers the five reply broadcasts under one prefix; receivers stay registered, so each
        // call adds another receiver rather than replacing one.
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(actions + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs the request as the worker thread would, then delivers its broadcasts. */
    private Intent handle(Intent request) {
        manager.onHandleIntent(request);
        // LocalBroadcastManager posts its deliveries to the main looper, so they reach received
        // only after idling; the last one is returned, and an empty list would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the text after the last dot, so an action ending in broadcast.PLAYLIST_SAVED
            // becomes PLAYLIST_SAVED.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private static Intent expandIntent(String actions, String extras, String filename) {
        // Entry i of each of the four resource arrays describes song i; SAVE_AFTER_EXPANDING makes
        // the manager also write the result under filename.
        return new Intent(actions + "action.EXPAND")
                .putExtra(extras + "FILES_RES_ID", R.array.files)
                .putExtra(extras + "TITLES_RES_ID", R.array.titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extras + "SAVE_AFTER_EXPANDING", true)
                .putExtra(extras + "FILENAME", filename);
    }

    private static void assertSongs(Playlist playlist) {
        // The second song's path, title, description and track type must match index 1 of the
        // resource arrays.
        assertEquals(3, playlist.tracks.size());
        AudioItem song = playlist.tracks.get(1);
        assertEquals("http://localhost:8080/song2.wav", song.path);
        assertEquals("Song Two", song.title);
        assertEquals("Second test song", song.description);
        assertEquals("audio", song.trackType);
    }

    @Test
    public void savedPlaylistLoadsBackUnlessStaleOrMissing() throws Exception {
        // Title and artist are set so the load below can prove they survive the round trip through
        // the file.
        Playlist playlist = new Playlist("mix", "Mix");
        playlist.title = "Evening";
        playlist.artist = "The Band";
        playlist.tracks.add(new AudioItem("song.wav", "Song", "A song", "audio"));
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        // SAVE writes the current playlist, which is then cleared so the load below must rebuild
        // it from the file.
        handle(new Intent(ACTION + "action.SAVE").putExtra(EXTRA + "FILENAME", "mix.list"));
        AudioplayerPlaylistManager.setCurrentPlaylist(null);

        Intent loaded = handle(AudioplayerPlaylistManager.createLoadIntent(app, "mix.list"));
        // received still holds the save's broadcast, so the list shows both requests in order.
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", current.name);
        assertEquals("Evening", current.title);
        assertEquals("The Band", current.artist);
        assertEquals("song.wav", current.tracks.get(0).path);
        assertEquals("A song", current.tracks.get(0).description);

        // Sleeping 10 ms makes the file older than the 1 ms maximum age below, so the load reports
        // STALE instead of loading.
        Thread.sleep(10);
        Intent stale = handle(new Intent(ACTION + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", "mix.list")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A missing file reports NOT_FOUND; neither failed load replaces the playlist loaded
        // earlier, which assertSame checks by identity.
        Intent missing = handle(AudioplayerPlaylistManager.createLoadIntent(app, "none.list"));
        assertEquals(ACTION + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertSame(current, AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBack() {
        // Expanding fills this current playlist's tracks from the arrays and keeps its artist and
        // album, which the load below reads back.
        Playlist playlist = new Playlist("songs", "Songs");
        playlist.artist = "The Band";
        playlist.album = "First";
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        handle(expandIntent(ACTION, EXTRA, "songs.list"));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        // The expanded playlist is also handed to AudioService as the very same object.
        assertSame(AudioplayerPlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        handle(AudioplayerPlaylistManager.createLoadIntent(app, "songs.list"));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("songs", loaded.id);
        assertEquals("Songs", loaded.name);
        assertEquals("The Band", loaded.artist);
        assertEquals("First", loaded.album);
        assertSongs(loaded);

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand into, so the same request now ends
        // in ERROR with ERROR_EXPANDING.
        Intent error = handle(expandIntent(ACTION, EXTRA, "songs.list"));
        assertEquals(ACTION + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringLoadReportsCancelledAndKeepsTheCurrentPlaylist() {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("mix", "Mix"));
        // A file now exists to load, and before becomes current so the test can see that a
        // cancelled load leaves it in place.
        handle(new Intent(ACTION + "action.SAVE").putExtra(EXTRA + "FILENAME", "mix.list"));
        Playlist before = new Playlist("other", "Other");
        AudioplayerPlaylistManager.setCurrentPlaylist(before);
        // FRESH is stored once the file has been read, before the load is reported: the CANCEL
        // arrives from the main thread at that point
        SharedPreferences prefs = app.getSharedPreferences(
                "com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager", 0);
        // Fires on any stored value equal to FRESH, which the load writes once the file has been
        // read; the CANCEL goes through onStartCommand with startId 2.
        SharedPreferences.OnSharedPreferenceChangeListener cancelWhenRead = (p, key) -> {
            if ("FRESH".equals(p.getString(key, null))) {
                manager.onStartCommand(new Intent(ACTION + "action.CANCEL"), 0, 2);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(cancelWhenRead);

        // The load reports ERROR with CANCELLED_LOADING instead of PLAYLIST_LOADED.
        Intent error = handle(AudioplayerPlaylistManager.createLoadIntent(app, "mix.list"));
        assertEquals(asList("PLAYLIST_SAVED", "ERROR"), broadcasts());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertSame(before, AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, AudioplayerPlaylistManager.getStatus(app));
        List<String> seen = new ArrayList<>();
        // Called on each status write, so seen gets one entry per stored status, holding the
        // status and the two busy flags as read at that moment.
        SharedPreferences.OnSharedPreferenceChangeListener record = (p, key) -> seen.add(
                AudioplayerPlaylistManager.getStatus(app) + " "
                        + AudioplayerPlaylistManager.isLoadingOrExpanding(app) + " "
                        + AudioplayerPlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences(
                "com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener(record);

        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("songs", "Songs"));
        handle(expandIntent(ACTION, EXTRA, "songs.list"));
        handle(AudioplayerPlaylistManager.createLoadIntent(app, "songs.list"));
        // EXPANDING counts as both loading and saving. SAVING follows EXPANDED because
        // SAVE_AFTER_EXPANDING is set, and LOADING then FRESH come from the load.
        assertEquals(asList("EXPANDING true true", "EXPANDED false false", "SAVING false true",
                "SAVED false false", "LOADING true false", "FRESH false false"), seen);
    }

    /**
     * Describes one manager class: its action and extra prefixes, and how to set and get its
     * static current playlist, whose accessors are named differently per class.
     */
    private static final class Variant {
        final Class<? extends IntentService> type;
        final String actions;
        final String extras;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Variant(Class<? extends IntentService> type, String domain, String extras,
                Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            String name = type.getSimpleName();
            this.type = type;
            // Builds the action prefix from the class name after cutting the 16-character suffix.
            // For example, Audioplayer_1588870471_1b5b80351a_PlaylistManager gives
            // com.<domain>.songs.amardig.Audioplayer_1588870471_1b5b80351a.PlaylistManager.
            this.actions = "com." + domain + ".songs.amardig."
                    + name.substring(0, name.length() - "_PlaylistManager".length())
                    + ".PlaylistManager.";
            this.extras = extras;
            this.setCurrent = setCurrent;
            this.current = current;
        }
    }

    private void awaitBroadcasts(int count) throws InterruptedException {
        // Polls at most 2000 times with 5 ms sleeps, about 10 seconds, idling the main looper each
        // time so posted broadcasts land. On timeout it returns without failing and leaves the
        // asserts to report it.
        for (int i = 0; i < 2000 && received.size() < count; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void everyGenerationExpandsSavesAndLoadsOnItsWorkerThread() throws Exception {
        String x = EXTRA;
        // Two entries differ from the rest: one uses the example domain with its own extra prefix,
        // and the last uses an extra prefix without the extra. part.
        List<Variant> variants = asList(
                new Variant(Audioplayer_1588870275_bef01cb980_PlaylistManager.class, "meldalix", x,
                        Audioplayer_1588870275_bef01cb980_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588870275_bef01cb980_PlaylistManager::getCurrentPlaylist),
                new Variant(Audioplayer_1588870471_1b5b80351a_PlaylistManager.class, "meldalix", x,
                        Audioplayer_1588870471_1b5b80351a_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588870471_1b5b80351a_PlaylistManager::getCurrentPlaylist),
                new Variant(Audioplayer_1588870603_e86f1b7ac0_PlaylistManager.class, "meldalix", x,
                        Audioplayer_1588870603_e86f1b7ac0_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588870603_e86f1b7ac0_PlaylistManager::getCurrentPlaylist),
                new Variant(Audioplayer_1588870701_fed75a824a_PlaylistManager.class, "meldalix", x,
                        Audioplayer_1588870701_fed75a824a_PlaylistManager::setCurrent,
                        Audioplayer_1588870701_fed75a824a_PlaylistManager::getCurrent),
                new Variant(Audioplayer_1588870851_a561462b07_PlaylistManager.class, "meldalix", x,
                        Audioplayer_1588870851_a561462b07_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1588870851_a561462b07_PlaylistManager::getLoadedPlaylist),
                new Variant(Audioplayer_1588871014_ed395f317b_PlaylistManager.class, "meldalix", x,
                        Audioplayer_1588871014_ed395f317b_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588871014_ed395f317b_PlaylistManager::getCurrentPlaylist),
                new Variant(Audioplayer_1588871102_fd332d3244_PlaylistManager.class, "meldalix", x,
                        Audioplayer_1588871102_fd332d3244_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588871102_fd332d3244_PlaylistManager::getCurrentPlaylist),
                new Variant(Audioplayer_1588871199_565d2c6ea0_PlaylistManager.class, "meldalix", x,
                        Audioplayer_1588871199_565d2c6ea0_PlaylistManager::setPlaylist,
                        Audioplayer_1588871199_565d2c6ea0_PlaylistManager::getPlaylist),
                new Variant(Audioplayer_1588871306_f52aaa8d5f_PlaylistManager.class, "meldalix", x,
                        Audioplayer_1588871306_f52aaa8d5f_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588871306_f52aaa8d5f_PlaylistManager::getCurrentPlaylist),
                new Variant(Audioplayer_1588871389_57be49bcc7_PlaylistManager.class, "meldalix", x,
                        Audioplayer_1588871389_57be49bcc7_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588871389_57be49bcc7_PlaylistManager::getCurrentPlaylist),
                new Variant(Audioplayer_1588871487_b1a2433448_PlaylistManager.class, "example",
                        "com.example.songs.amardig.PlaylistManager.extra.",
                        Audioplayer_1588871487_b1a2433448_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1588871487_b1a2433448_PlaylistManager::getLoadedPlaylist),
                new Variant(Audioplayer_1588871610_972e3d6c7a_PlaylistManager.class, "meldalix", x,
                        Audioplayer_1588871610_972e3d6c7a_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588871610_972e3d6c7a_PlaylistManager::getCurrentPlaylist),
                new Variant(Audioplayer_1588871726_98534592f1_PlaylistManager.class, "meldalix",
                        "com.meldalix.songs.amardig.PlaylistManager.",
                        Audioplayer_1588871726_98534592f1_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588871726_98534592f1_PlaylistManager::getCurrentPlaylist));

        for (Variant variant : variants) {
            String name = variant.type.getSimpleName();
            received.clear();
            // Each variant's action prefix is distinct, so receivers left from earlier variants
            // add nothing to the freshly cleared list.
            listen(variant.actions);
            // Unlike handle, onStartCommand queues the intent for the IntentService's worker
            // thread, so replies arrive asynchronously and are awaited by count.
            IntentService service = Robolectric.buildService(variant.type).create().get();
            variant.setCurrent.accept(new Playlist("songs", "Songs"));
            // The class name doubles as the filename, so every variant saves to its own file.
            service.onStartCommand(expandIntent(variant.actions, variant.extras, name), 0, 1);
            awaitBroadcasts(2);
            assertEquals(name, asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertSame(name, variant.current.get(), AudioService.playlist);

            variant.setCurrent.accept(null);
            // A maximum age of 0 still loads here, unlike the 1 ms case earlier, which reported
            // STALE.
            service.onStartCommand(new Intent(variant.actions + "action.LOAD")
                    .putExtra(variant.extras + "FILENAME", name)
                    .putExtra(variant.extras + "MAX_AGE_MILLISECS", 0L), 0, 2);
            awaitBroadcasts(3);
            // Index 2 is the load's reply, after the two broadcasts from the expand.
            Intent loaded = received.get(2);
            assertEquals(name, variant.actions + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            assertEquals(name, "songs", loaded.getStringExtra(variant.extras + "PLAYLIST_ID"));
            assertSongs(variant.current.get());
        }
    }
}
