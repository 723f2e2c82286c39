/*
 * Supplies the track info and playlist hooks that AudioplayerActivity calls through overridable
 * methods. Each factory method returns an Audioplayer_1588871389_57be49bcc7 helper holding this
 * activity and, where given, the AudioItem. Those helpers fill the info fields and
 * showingTrackInfo, and getTrackInfoText reads the six fields back with label ids in matching
 * order. Playlist work goes to Audioplayer_1588871389_57be49bcc7_PlaylistManager, whose static
 * currentPlaylist is what getCurrentPlaylist and setCurrentPlaylist here read and write.
 */
package com.meldalix.songs.amardig;

import android.content.Intent;

/**
 * The player of generation 1588871389_57be49bcc7: its track-info helpers are
 * Audioplayer_1588871389_57be49bcc7_TrackInfoListener, _TrackInfoCallback, _TrackInfoFallback
 * and _TrackInfoErrorToast.
 */
public class Audioplayer_1588871389_57be49bcc7 extends AudioplayerActivity {

    // Set by its helpers.
    String trackInfoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    boolean showingTrackInfo;

    @Override
    TrackInfoLoader.TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588871389_57be49bcc7_TrackInfoListener(this, item);
    }

    @Override
    DialogCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1588871389_57be49bcc7_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1588871389_57be49bcc7_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newTrackInfoErrorToast() {
        return new Audioplayer_1588871389_57be49bcc7_TrackInfoErrorToast(this);
    }

    @Override
    String getTrackInfoText() {
        return infoLines(new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_year,
                R.string.track_info_comment, R.string.track_info_path},
                infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl);
    }

    // Its own playlist service, Audioplayer_1588871389_57be49bcc7_PlaylistManager.

    @Override
    Intent newPlaylistLoadIntent() {
        // createLoadIntent asks for a load of PLAYLIST_FILENAME with no age limit. The outcome
        // arrives later as a local broadcast from the service's worker thread, not as a return
        // value.
        return Audioplayer_1588871389_57be49bcc7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getPlaylistActionPrefix() {
        return Audioplayer_1588871389_57be49bcc7_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588871389_57be49bcc7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588871389_57be49bcc7_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
