/*
 * Player variant that plugs its own track-info helpers and playlist service into
 * AudioplayerActivity. Each new...() factory returns a fresh helper bound to this activity and,
 * where given, the item. getTrackInfoText formats the trackInfo fields those helpers work with.
 * Playlist loading, the action prefix and the current playlist all go through the static methods
 * of Audioplayer_1588871610_972e3d6c7a_PlaylistManager.
 */
package com.meldalix.songs.amardig;

import android.content.Intent;

/**
 * The player of generation 1588871610_972e3d6c7a: its track-info helpers are
 * TrackInfoLoadCallback, TrackInfoDisplayCallback, ShowTrackInfoTask, TrackInfoErrorTask.
 */
public class Audioplayer_1588871610_972e3d6c7a extends AudioplayerActivity {

    // Set by its helpers.
    String trackInfoErrorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoDetails;
    String trackInfoWebpage;
    String trackInfoWebpageBlurb;
    String trackInfoDescription;
    boolean trackInfoShown;

    @Override
    TrackInfoLoader.TrackInfoListener newTrackInfoListener(AudioItem item) {
        // Each call builds a new listener holding this item, so a result stays tied to the item it
        // was made for.
        return new TrackInfoLoadCallback(this, item);
    }

    @Override
    DialogCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoDisplayCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable newTrackInfoErrorToast() {
        return new TrackInfoErrorTask(this);
    }

    @Override
    String getTrackInfoText() {
        // Labels and values pair by position, so the six ids must stay in the order of the six
        // fields; here the comment label is paired with trackInfoWebpageBlurb.
        return infoLines(new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_details, R.string.track_info_webpage,
                R.string.track_info_comment, R.string.track_info_description},
                trackInfoTitle, trackInfoArtist, trackInfoDetails, trackInfoWebpage,
                        trackInfoWebpageBlurb, trackInfoDescription);
    }

    // Its own playlist service, Audioplayer_1588871610_972e3d6c7a_PlaylistManager.

    @Override
    Intent newPlaylistLoadIntent() {
        return Audioplayer_1588871610_972e3d6c7a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    /**
     * There is no getPlaylistExtraPrefix override in this class, so AudioplayerActivity's own is
     * used.
     */
    @Override
    String getPlaylistActionPrefix() {
        return Audioplayer_1588871610_972e3d6c7a_PlaylistManager.getPackagePrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1588871610_972e3d6c7a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588871610_972e3d6c7a_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
