/*
 * Tests the track info flow against a loopback HTTP server that returns the same body and icy
 * headers for an audio and a text path, differing only in content type. Robolectric's metadata
 * retriever shadow is given tags for both URLs. Activity tests open an activity through the
 * runner, call showTrackInfo and poll the main looper until dialog 2 or a toast appears. The
 * loader test calls TrackInfoLoader.run directly and records the listener calls. After each test
 * the runner closes everything and the server stops.
 */
package com.meldalix.songs.amardig;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String TITLE = "A song title";
    private static final String ARTIST = "Tag artist";
    private static final String ALBUM = "Tag album";
    private static final String GENRE = "Tag genre";
    private static final String YEAR = "1999";
    private static final String ICY_NAME = "Icy name";
    private static final String ICY_DESCRIPTION = "Icy description";

    /**
     * Built per test instance, so binds made during the test go to this runner.
     */
    private final ServiceRunner runner = new ServiceRunner();
    private HttpServer server;
    private String host;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any other path, such as /missing.mp3, has no context, so the server answers 404.
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg"));
        server.createContext("/notes.txt", exchange -> respond(exchange, "text/plain"));
        server.start();
        // Uses the port actually bound, so these URLs match the keys given to the shadow below.
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String path : new String[] {"/song.mp3", "/notes.txt"}) {
            // Tags are registered for the text path too, so a test that finds them absent there
            // shows they were left out, not missing.
            ShadowMediaMetadataRetriever.addMetadata(host + path, METADATA_KEY_ARTIST, ARTIST);
            ShadowMediaMetadataRetriever.addMetadata(host + path, METADATA_KEY_ALBUM, ALBUM);
            ShadowMediaMetadataRetriever.addMetadata(host + path, METADATA_KEY_GENRE, GENRE);
            ShadowMediaMetadataRetriever.addMetadata(host + path, METADATA_KEY_YEAR, YEAR);
        }
    }

    @After
    public void stopServer() {
        // Activities and services are closed first, so none is left for the next test; delay 0
        // stops the server at once.
        runner.destroyAll();
        server.stop(0);
    }

    private void respond(HttpExchange exchange, String contentType) throws IOException {
        // 10 bytes, sent with that length as a fixed Content-Length.
        byte[] body = "some bytes".getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.getResponseHeaders().add("icy-name", ICY_NAME);
        exchange.getResponseHeaders().add("icy-description", ICY_DESCRIPTION);
        // /page has no context, so the header's value is only ever read as text.
        exchange.getResponseHeaders().add("icy-url", host + "/page");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private AudioItem item(String path) {
        return new AudioItem(path, TITLE, "A song description", "audio");
    }

    /**
     * The socket closes on return, leaving nothing listening, so a connection to this address
     * fails without any HTTP status.
     */
    private static String deadAddress() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/song.mp3";
        }
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, and idling after it runs main-thread work
        // posted by background loaders before the next check.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for dialog 2 and returns its text. */
    private static String trackInfoShown() throws InterruptedException {
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog; without that exclusion the showing progress
            // dialog 3 would end the wait.
            return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Waits for the error toast; dialog 3 is removed and no dialog 2 came. */
    private static void errorToastShown(AudioplayerActivity activity, int toastsBefore)
            throws InterruptedException {
        // Waits for any new toast, then requires that its text is the track info error.
        waitUntil(() -> ShadowToast.shownToastCount() > toastsBefore);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void audioWithTagsShowsProgressThenTitleAndTags() throws Exception {
        AudioplayerActivity activity = runner.open(AudioplayerActivity.class).get();
        activity.showTrackInfo(item(host + "/song.mp3"));
        Dialog progress = shadowOf(activity).getDialogById(3);
        // Checked before the looper is idled, so dialog 3 must be shown inside showTrackInfo
        // itself.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        String text = trackInfoShown();
        // Once dialog 2 shows, dialog 3 must have been removed, not merely hidden.
        assertNull(shadowOf(activity).getDialogById(3));
        for (String shown : new String[] {TITLE, ARTIST, ALBUM, GENRE}) {
            assertTrue(text, text.contains(shown));
        }
    }

    @Test
    public void itemThatIsNotAudioShowsOnlyItsOwnFields() throws Exception {
        AudioplayerActivity activity = runner.open(AudioplayerActivity.class).get();
        String path = host + "/notes.txt";
        activity.showTrackInfo(item(path));

        // An exact match: the title line and the path line joined by one newline, with none of the
        // tags the shadow holds.
        assertEquals(activity.getString(R.string.track_info_title, TITLE) + "\n"
                + activity.getString(R.string.track_info_path, path), trackInfoShown());
    }

    @Test
    public void failingAddressShowsTheToastAndKeepsTheMessage() throws Exception {
        // Two kinds of failure: a path the server answers with 404, and an address nothing listens
        // on.
        for (String path : new String[] {host + "/missing.mp3", deadAddress()}) {
            AudioplayerActivity activity = runner.open(AudioplayerActivity.class).get();
            int toasts = ShadowToast.shownToastCount();
            activity.showTrackInfo(item(path));
            errorToastShown(activity, toasts);
            // The message stays set after the toast.
            assertNotNull(path, activity.errorMessage);
        }
    }

    @Test
    public void loaderReportsOneFailureThenNoDetails() throws Exception {
        File song = File.createTempFile("song", ".mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            // 12 zero bytes; the last case expects this length back.
            out.write(new byte[12]);
        }
        // Each row is the address and then the expected calls in order: -3 for the 404, -1 for the
        // refused connection and the missing file, each followed by onLoaded(null); the readable
        // file expects one onLoaded with audio/mpeg and 12.
        String[][] cases = {{host + "/missing.mp3", "error -3", "loaded null"},
                {deadAddress(), "error -1", "loaded null"},
                {song.getPath() + ".gone", "error -1", "loaded null"},
                {song.getPath(), "loaded audio/mpeg 12"}};
        for (String[] expected : cases) {
            List<String> calls = new ArrayList<>();
            new TrackInfoLoader(expected[0], new TrackInfoLoader.TrackInfoListener() {
                @Override
                public void onLoaded(TrackDetails details) {
                    calls.add(details == null ? "loaded null"
                            : "loaded " + details.contentType + " " + details.contentLength);
                }

                @Override
                public void onError(String message, int code) {
                    assertNotNull(message);
                    calls.add("error " + code);
                }
            }).run();
            // The whole list is compared, so an extra, missing or reordered call fails.
            assertEquals(Arrays.asList(expected).subList(1, expected.length), calls);
        }
        song.delete();
    }

    @Test
    public void eachGenerationKeepsItsErrorShowsItsFieldsAndClearsThem() throws Exception {
        // activity, the field its error helper keeps, what its dialog 2 shows of the audio item
        Object[][] generations = {
                {Audioplayer_1588870471_1b5b80351a.class, "trackInfoError", ARTIST, ALBUM, GENRE},
                {Audioplayer_1588870701_fed75a824a.class, "trackInfoMessage", ARTIST, ALBUM, YEAR},
                {Audioplayer_1588870851_a561462b07.class, "trackInfoErrorMessage", ARTIST, ALBUM, GENRE},
                {Audioplayer_1588871014_ed395f317b.class, "trackInfoError", ARTIST, ALBUM, GENRE},
                {Audioplayer_1588871102_fd332d3244.class, "trackInfoError", ICY_NAME, ICY_DESCRIPTION, GENRE},
                {Audioplayer_1588871199_565d2c6ea0.class, "trackInfoError", ARTIST, ALBUM, YEAR},
                {Audioplayer_1588871306_f52aaa8d5f.class, "trackDataError", ARTIST, ALBUM, GENRE},
                {Audioplayer_1588871389_57be49bcc7.class, "trackInfoError", ARTIST, ALBUM, YEAR},
                {Audioplayer_1588871610_972e3d6c7a.class, "trackInfoErrorMessage", ARTIST, host + "/page", "audio/mpeg"},
                {Audioplayer_1588871726_98534592f1.class, "errorMessage", ARTIST, ALBUM, GENRE}};
        // Every generation is opened in the same test; the runner keeps them all until stopServer
        // closes them.
        for (Object[] generation : generations) {
            @SuppressWarnings("unchecked")
            Class<? extends AudioplayerActivity> type = (Class<? extends AudioplayerActivity>) generation[0];
            AudioplayerActivity activity = runner.open(type).get();
            List<Object> tags = Arrays.asList(generation).subList(2, generation.length);

            // The error field may be declared in the generation or in a superclass, which fieldOf
            // also searches.
            Field error = fieldOf(type, (String) generation[1]);
            // Null before any failure.
            assertNull(error.get(activity));
            int toasts = ShadowToast.shownToastCount();
            activity.showTrackInfo(item(host + "/missing.mp3"));
            errorToastShown(activity, toasts);
            // The kept message must carry the server's 404 status.
            assertTrue(type.getName(), ((String) error.get(activity)).contains("404"));

            activity.showTrackInfo(item(host + "/song.mp3"));
            String text = trackInfoShown();
            assertTrue(type + ": " + text, text.contains(TITLE));
            for (Object tag : tags) {
                assertTrue(type + ": " + text, text.contains((String) tag));
            }

            // The server sends the icy headers for the text path too, yet every expected string,
            // even icy or content type entries, must be absent while the title stays.
            activity.showTrackInfo(item(host + "/notes.txt"));
            text = trackInfoShown();
            assertTrue(type + ": " + text, text.contains(TITLE));
            for (Object tag : tags) {
                assertFalse(type + ": " + text, text.contains((String) tag));
            }
        }
    }

    private static Field fieldOf(Class<?> type, String name) throws NoSuchFieldException {
        // Walks from type up to Object, so a field in a subclass hides one of the same name higher
        // up; setAccessible lets private fields be read.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }
}
