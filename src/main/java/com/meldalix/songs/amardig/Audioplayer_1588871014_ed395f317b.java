/*
 * Supplies the track info and playlist hooks that AudioplayerActivity calls through overridable
 * factory and accessor methods. Each factory method builds a helper bound to this activity and,
 * where given, an AudioItem. Those helpers write the info fields below, and getTrackInfoText later
 * reads them back. Playlist loading, the action prefix and the current playlist all go through the
 * static methods of Audioplayer_1588871014_ed395f317b_PlaylistManager, so the current playlist is
 * read and written only through that class here.
 */
package com.meldalix.songs.amardig;

import android.content.Intent;

/**
 * The player of generation 1588871014_ed395f317b: its track-info helpers are
 * Audioplayer_1588871014_ed395f317b_TrackInfoListener, _TrackInfoCallback, _TrackInfoFallback
 * and _TrackInfoErrorToast.
 */
public class Audioplayer_1588871014_ed395f317b extends AudioplayerActivity {

    // Set by its helpers.
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showingInfo;

    @Override
    TrackInfoLoader.TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588871014_ed395f317b_TrackInfoListener(this, item);
    }

    @Override
    DialogCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1588871014_ed395f317b_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1588871014_ed395f317b_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newTrackInfoErrorToast() {
        return new Audioplayer_1588871014_ed395f317b_TrackInfoErrorToast(this);
    }

    @Override
    String getTrackInfoText() {
        // The six label ids are listed in the same order as the six field values after them, so a
        // new field needs an entry at the same position in both lists.
        return infoLines(new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_genre,
                R.string.track_info_comment, R.string.track_info_path},
                infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    // Its own playlist service, Audioplayer_1588871014_ed395f317b_PlaylistManager.

    @Override
    Intent newPlaylistLoadIntent() {
        return Audioplayer_1588871014_ed395f317b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getPlaylistActionPrefix() {
        return Audioplayer_1588871014_ed395f317b_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588871014_ed395f317b_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588871014_ed395f317b_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
