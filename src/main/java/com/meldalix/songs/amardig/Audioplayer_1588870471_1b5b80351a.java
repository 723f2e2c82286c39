/*
 * Specialises AudioplayerActivity by overriding its track-info factories and its playlist hooks.
 * Each factory returns a new helper bound to this activity and, where given, to the item, and
 * those helpers write the info fields declared here. getTrackInfoText passes six string resource
 * ids followed by the six fields in the same order, so a new field needs its id at the matching
 * position. The playlist hooks only forward to static members of
 * Audioplayer_1588870471_1b5b80351a_PlaylistManager, so the current playlist is held by that
 * service class and not by the activity.
 */
package com.meldalix.songs.amardig;

import android.content.Intent;

/**
 * The player of generation 1588870471_1b5b80351a: its track-info helpers are
 * TrackInfoResultCallback, TrackInfoDialogCallback, TrackInfoFallbackRunnable,
 * TrackInfoErrorRunnable.
 */
public class Audioplayer_1588870471_1b5b80351a extends AudioplayerActivity {

    // Set by its helpers.
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;

    @Override
    TrackInfoLoader.TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoResultCallback(this, item);
    }

    @Override
    DialogCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallbackRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorToast() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String getTrackInfoText() {
        return infoLines(new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_comment, R.string.track_info_description},
                infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    // Its own playlist service, Audioplayer_1588870471_1b5b80351a_PlaylistManager.

    @Override
    Intent newPlaylistLoadIntent() {
        // The load intent sets a max age of zero, so a saved playlist is loaded however old it is.
        return Audioplayer_1588870471_1b5b80351a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getPlaylistActionPrefix() {
        return Audioplayer_1588870471_1b5b80351a_PlaylistManager.getKeyPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The playlist is a static field of the service class, so it outlives this activity
        // instance.
        return Audioplayer_1588870471_1b5b80351a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588870471_1b5b80351a_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
