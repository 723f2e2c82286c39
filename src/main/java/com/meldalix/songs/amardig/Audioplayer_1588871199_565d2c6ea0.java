/*
 * Supplies the track info and playlist hooks that AudioplayerActivity calls through overridable
 * methods. Each factory method returns an Audioplayer_1588871199_565d2c6ea0 helper holding this
 * activity and, where given, the AudioItem. Those helpers fill the trackInfo fields and the
 * trackInfoRequested flag, and getTrackInfoText reads the fields back with their label ids.
 * Playlist calls go through the static methods of
 * Audioplayer_1588871199_565d2c6ea0_PlaylistManager, whose current-playlist accessors here are
 * getPlaylist and setPlaylist.
 */
package com.meldalix.songs.amardig;

import android.content.Intent;

/**
 * The player of generation 1588871199_565d2c6ea0: its track-info helpers are
 * Audioplayer_1588871199_565d2c6ea0_TrackInfoListener, _TrackInfoCallback, _TrackInfoFallback
 * and _TrackInfoErrorToast.
 */
public class Audioplayer_1588871199_565d2c6ea0 extends AudioplayerActivity {

    // Set by its helpers.
    String trackInfoError;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoPath;
    boolean trackInfoRequested;

    @Override
    TrackInfoLoader.TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588871199_565d2c6ea0_TrackInfoListener(this, item);
    }

    @Override
    DialogCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1588871199_565d2c6ea0_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1588871199_565d2c6ea0_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newTrackInfoErrorToast() {
        return new Audioplayer_1588871199_565d2c6ea0_TrackInfoErrorToast(this);
    }

    @Override
    String getTrackInfoText() {
        // This player shows a year line in the fourth place; the callback sets trackInfoYear from
        // the metadata's year field.
        return infoLines(new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_year,
                R.string.track_info_comment, R.string.track_info_path},
                trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
                        trackInfoComment, trackInfoPath);
    }

    // Its own playlist service, Audioplayer_1588871199_565d2c6ea0_PlaylistManager.

    @Override
    Intent newPlaylistLoadIntent() {
        return Audioplayer_1588871199_565d2c6ea0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getPlaylistActionPrefix() {
        return Audioplayer_1588871199_565d2c6ea0_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588871199_565d2c6ea0_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588871199_565d2c6ea0_PlaylistManager.setPlaylist(playlist);
    }
}
