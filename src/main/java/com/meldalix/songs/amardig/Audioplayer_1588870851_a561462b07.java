/*
 * Adapts AudioplayerActivity for this player, reusing the base class's track fields and adding
 * only a message, a location and a flag. Each factory returns a new helper bound to this activity
 * and, where given, to the item. getTrackInfoText passes six string ids and then the base fields
 * plus trackLocation in the same order, so the path line shows trackLocation. The playlist hooks
 * only forward to static methods of Audioplayer_1588870851_a561462b07_PlaylistManager, so that
 * class holds the current playlist.
 */
package com.meldalix.songs.amardig;

import android.content.Intent;

/**
 * The player of generation 1588870851_a561462b07: its track-info helpers are
 * Audioplayer_1588870851_a561462b07_TrackInfoListener, _TrackInfoCallback, _TrackInfoFallback
 * and _TrackInfoErrorToast.
 */
public class Audioplayer_1588870851_a561462b07 extends AudioplayerActivity {

    // Set by its helpers (trackTitle, trackArtist, trackAlbum, trackGenre, trackComment are
    // AudioplayerActivity's).
    String trackInfoErrorMessage;
    String trackLocation;
    /**
     * Declared here for the helpers to set; nothing in this class reads it.
     */
    boolean showingTrackInfo;

    @Override
    TrackInfoLoader.TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588870851_a561462b07_TrackInfoListener(this, item);
    }

    @Override
    DialogCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1588870851_a561462b07_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1588870851_a561462b07_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newTrackInfoErrorToast() {
        return new Audioplayer_1588870851_a561462b07_TrackInfoErrorToast(this);
    }

    @Override
    String getTrackInfoText() {
        return infoLines(new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_comment, R.string.track_info_path},
                trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }

    // Its own playlist service, Audioplayer_1588870851_a561462b07_PlaylistManager.

    @Override
    Intent newPlaylistLoadIntent() {
        return Audioplayer_1588870851_a561462b07_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getPlaylistActionPrefix() {
        return Audioplayer_1588870851_a561462b07_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The playlist is read from the service class on every call, so the activity never holds a
        // copy that could go out of date.
        return Audioplayer_1588870851_a561462b07_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588870851_a561462b07_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
