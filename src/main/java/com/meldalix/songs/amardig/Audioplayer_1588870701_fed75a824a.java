/*
 * Adapts AudioplayerActivity for this player by overriding its track-info factories and playlist
 * hooks. Each factory returns a new helper bound to this activity and, where given, to the item,
 * and those helpers fill the info fields and the dialog flag declared here. getTrackInfoText
 * passes six string resource ids followed by the six fields in the same order, with year and path
 * among them. All playlist state is delegated to static methods of
 * Audioplayer_1588870701_fed75a824a_PlaylistManager, so the activity keeps no playlist of its own.
 */
package com.meldalix.songs.amardig;

import android.content.Intent;

/**
 * The player of generation 1588870701_fed75a824a: its track-info helpers are
 * Audioplayer_1588870701_fed75a824a_TrackInfoListener, _TrackInfoCallback, _TrackInfoFallback
 * and _TrackInfoErrorToast.
 */
public class Audioplayer_1588870701_fed75a824a extends AudioplayerActivity {

    // Set by its helpers.
    String trackInfoMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * The callback and the fallback set this to true just before showing the track info dialog.
     */
    boolean infoDialogRequested;

    @Override
    TrackInfoLoader.TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588870701_fed75a824a_TrackInfoListener(this, item);
    }

    @Override
    DialogCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1588870701_fed75a824a_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1588870701_fed75a824a_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newTrackInfoErrorToast() {
        return new Audioplayer_1588870701_fed75a824a_TrackInfoErrorToast(this);
    }

    @Override
    String getTrackInfoText() {
        return infoLines(new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_year,
                R.string.track_info_comment, R.string.track_info_path},
                infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    // Its own playlist service, Audioplayer_1588870701_fed75a824a_PlaylistManager.

    @Override
    Intent newPlaylistLoadIntent() {
        return Audioplayer_1588870701_fed75a824a_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getPlaylistActionPrefix() {
        return Audioplayer_1588870701_fed75a824a_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588870701_fed75a824a_PlaylistManager.getCurrent();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588870701_fed75a824a_PlaylistManager.setCurrent(playlist);
    }
}
