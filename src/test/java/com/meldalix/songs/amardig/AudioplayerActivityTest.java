package com.meldalix.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher as the app starts it: the song grid from the playlist service, tap and long press. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner host = new ServiceRunner();
    private RecyclerView grid;

    @Before
    public void setUp() {
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.destroyAll();
    }

    private AudioplayerActivity start(int songs) throws Exception {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        grid = (RecyclerView) activity.findViewById(R.id.song_grid);
        host.until(() -> grid.getChildCount() == songs
                && AudioplayerPlaylistManager.getStatus(app) != PlaylistStatus.SAVING);
        return activity;
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartShowsTheArraysSongsAndSavesThePlaylist() throws Exception {
        app.deleteFile(AudioplayerActivity.PLAYLIST_FILENAME);
        start(3);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.titles)), shownTitles());
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
    }

    @Test
    public void aSecondStartLoadsTheSavedPlaylist() throws Exception {
        Playlist saved = new Playlist("saved", "Saved");
        saved.tracks.add(new AudioItem("http://localhost:8080/saved.wav", "Saved Song", "", "audio"));
        new Playlist.PlaylistLoader(saved).save(app, AudioplayerActivity.PLAYLIST_FILENAME);
        start(1);
        assertEquals(Arrays.asList("Saved Song"), shownTitles());
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(app));
    }

    @Test
    public void aTapDownloadsTheSongThroughTheAudioCache() throws Exception {
        app.deleteFile(AudioplayerActivity.PLAYLIST_FILENAME);
        start(3);
        grid.getChildAt(1).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("com.meldalix.songs.amardig.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(AudioCacheService.class.getName(), download.getComponent().getClassName());
        assertEquals(app.getResources().getStringArray(R.array.files)[1],
                download.getStringExtra("com.meldalix.songs.amardig.extra.FROM_URI"));
    }

    @Test
    public void aLongPressShowsTheSongsTrackInfoProgress() throws Exception {
        app.deleteFile(AudioplayerActivity.PLAYLIST_FILENAME);
        AudioplayerActivity activity = start(3);
        grid.getChildAt(0).performLongClick();
        assertNotNull(shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS));
    }
}
