/*
 * Serves as the Runnable built by newTrackInfoFallback on Audioplayer_1588871306_f52aaa8d5f to
 * show the track info dialog for one AudioItem without metadata. It ends loading, prepares the
 * dialog, overwrites every track field, refreshes them, sets trackInfoShown and shows the dialog.
 */
package com.meldalix.songs.amardig;

final class Audioplayer_1588871306_f52aaa8d5f_TrackInfoFallback implements Runnable {
    final Audioplayer_1588871306_f52aaa8d5f activity;
    final AudioItem audioItem;

    Audioplayer_1588871306_f52aaa8d5f_TrackInfoFallback(Audioplayer_1588871306_f52aaa8d5f activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Shows the track info dialog with only the item's title and URL, leaving artist, album, genre
     * and comment blank. Dialog 3 is removed first.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
        this.activity.finishTrackInfoLoading();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        // trackUrl takes the item's path, matching the metadata callback.
        this.activity.trackUrl = this.audioItem.path;
        this.activity.updateTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
