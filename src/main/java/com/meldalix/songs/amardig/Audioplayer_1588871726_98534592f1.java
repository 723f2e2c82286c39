/*
 * Player variant wired like the other generation: its factory methods hand AudioplayerActivity
 * fresh Audioplayer_1588871726_98534592f1 helpers bound to this activity. Those helpers fill the
 * info fields that getTrackInfoText formats. Its playlist hooks forward to the static methods of
 * Audioplayer_1588871726_98534592f1_PlaylistManager, and unlike the other generation it also
 * overrides the playlist extra prefix.
 */
package com.meldalix.songs.amardig;

import android.content.Intent;

/**
 * The player of generation 1588871726_98534592f1: its track-info helpers are
 * Audioplayer_1588871726_98534592f1_TrackInfoListener, _TrackInfoCallback, _TrackInfoFallback
 * and _TrackInfoErrorToast.
 */
public class Audioplayer_1588871726_98534592f1 extends AudioplayerActivity {

    // Set by its helpers (errorMessage are AudioplayerActivity's).
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    /**
     * Takes the metadata's genre, where the other generation keeps a year.
     */
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Set true by the callback and the fallback just before the dialog is shown.
     */
    boolean infoLoaded;

    @Override
    TrackInfoLoader.TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588871726_98534592f1_TrackInfoListener(this, item);
    }

    @Override
    DialogCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1588871726_98534592f1_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1588871726_98534592f1_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newTrackInfoErrorToast() {
        return new Audioplayer_1588871726_98534592f1_TrackInfoErrorToast(this);
    }

    @Override
    String getTrackInfoText() {
        // Six labels and six values pair by position; the path label shows infoLocation, which the
        // helpers take from the item's path.
        return infoLines(new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_comment, R.string.track_info_path},
                infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }

    // Its own playlist service, Audioplayer_1588871726_98534592f1_PlaylistManager.

    @Override
    Intent newPlaylistLoadIntent() {
        return Audioplayer_1588871726_98534592f1_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getPlaylistActionPrefix() {
        // Action names come from the manager, while the extra prefix below is a fixed string.
        return Audioplayer_1588871726_98534592f1_PlaylistManager.getActionPrefix();
    }

    /** Its extras have no "extra." in their names. */
    @Override
    String getPlaylistExtraPrefix() {
        return "com.meldalix.songs.amardig.PlaylistManager.";
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588871726_98534592f1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588871726_98534592f1_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
