/*
 * Supplies the track info and playlist hooks that AudioplayerActivity calls through overridable
 * methods. Each of the four factory methods returns a helper built with this activity and, where
 * given, the AudioItem. The info fields below are what getTrackInfoText passes on, pairing title,
 * name, description, genre, notes and location with their label ids in list order. Playlist
 * loading, the action prefix and the current playlist go through the static methods of
 * Audioplayer_1588871102_fd332d3244_PlaylistManager.
 */
package com.meldalix.songs.amardig;

import android.content.Intent;

/**
 * The player of generation 1588871102_fd332d3244: its track-info helpers are
 * AudioItemTrackInfoListener, TrackInfoMetadataHandler, TrackInfoResetTask, TrackInfoErrorToast.
 */
public class Audioplayer_1588871102_fd332d3244 extends AudioplayerActivity {

    // Set by its helpers.
    String trackInfoError;
    String infoTitle;
    String infoName;
    String infoDescription;
    String infoGenre;
    String infoNotes;
    String infoLocation;
    boolean infoReady;

    @Override
    TrackInfoLoader.TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new AudioItemTrackInfoListener(this, item);
    }

    @Override
    DialogCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoMetadataHandler(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new TrackInfoResetTask(this, item);
    }

    @Override
    Runnable newTrackInfoErrorToast() {
        return new TrackInfoErrorToast(this);
    }

    @Override
    String getTrackInfoText() {
        // The labels here include track_info_name and track_info_description, while infoNotes and
        // infoLocation sit under the comment and path labels.
        return infoLines(new int[] {R.string.track_info_title, R.string.track_info_name,
                R.string.track_info_description, R.string.track_info_genre,
                R.string.track_info_comment, R.string.track_info_path},
                infoTitle, infoName, infoDescription, infoGenre, infoNotes, infoLocation);
    }

    // Its own playlist service, Audioplayer_1588871102_fd332d3244_PlaylistManager.

    @Override
    Intent newPlaylistLoadIntent() {
        return Audioplayer_1588871102_fd332d3244_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getPlaylistActionPrefix() {
        return Audioplayer_1588871102_fd332d3244_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588871102_fd332d3244_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588871102_fd332d3244_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
