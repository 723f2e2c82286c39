/*
 * Supplies the track info and playlist hooks that AudioplayerActivity calls through overridable
 * methods. The factory methods return Audioplayer_1588871306_f52aaa8d5f helpers holding this
 * activity and, where given, the AudioItem. They write the inherited title, artist, album, genre
 * and comment fields plus trackUrl here, and getTrackInfoText reads those six back with their
 * label ids in the same order. Playlist calls go through the static methods of
 * Audioplayer_1588871306_f52aaa8d5f_PlaylistManager.
 */
package com.meldalix.songs.amardig;

import android.content.Intent;

/**
 * The player of generation 1588871306_f52aaa8d5f: its track-info helpers are
 * Audioplayer_1588871306_f52aaa8d5f_TrackInfoListener, _TrackInfoCallback, _TrackInfoFallback
 * and _TrackInfoErrorToast.
 */
public class Audioplayer_1588871306_f52aaa8d5f extends AudioplayerActivity {

    // Set by its helpers (trackTitle, trackArtist, trackAlbum, trackGenre, trackComment are
    // AudioplayerActivity's).
    String trackDataError;
    /**
     * trackUrl holds the item's path and is shown under the path label.
     */
    String trackUrl;
    boolean trackInfoShown;

    @Override
    TrackInfoLoader.TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588871306_f52aaa8d5f_TrackInfoListener(this, item);
    }

    @Override
    DialogCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1588871306_f52aaa8d5f_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1588871306_f52aaa8d5f_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newTrackInfoErrorToast() {
        return new Audioplayer_1588871306_f52aaa8d5f_TrackInfoErrorToast(this);
    }

    @Override
    String getTrackInfoText() {
        // The last value is trackUrl rather than an inherited field, so it is the one the helpers
        // must set on this class.
        return infoLines(new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_comment, R.string.track_info_path},
                trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
    }

    // Its own playlist service, Audioplayer_1588871306_f52aaa8d5f_PlaylistManager.

    @Override
    Intent newPlaylistLoadIntent() {
        return Audioplayer_1588871306_f52aaa8d5f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getPlaylistActionPrefix() {
        return Audioplayer_1588871306_f52aaa8d5f_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588871306_f52aaa8d5f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588871306_f52aaa8d5f_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
