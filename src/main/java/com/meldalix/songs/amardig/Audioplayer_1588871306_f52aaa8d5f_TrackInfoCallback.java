/*
 * Receives the metadata lookup result for one AudioItem and turns it into the track info dialog on
 * Audioplayer_1588871306_f52aaa8d5f. It writes the inherited track fields and trackUrl, then
 * refreshes them, sets trackInfoShown, and prepares and shows the dialog. The activity's
 * newTrackInfoCallback creates it with the item the lookup was for.
 */
package com.meldalix.songs.amardig;

final class Audioplayer_1588871306_f52aaa8d5f_TrackInfoCallback implements DialogCallback {
    final Audioplayer_1588871306_f52aaa8d5f activity;
    final AudioItem audioItem;

    Audioplayer_1588871306_f52aaa8d5f_TrackInfoCallback(Audioplayer_1588871306_f52aaa8d5f activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Fills the track info dialog from the item and its looked-up metadata. Dialog 3 is removed
     * before dialog 2 is shown. Null metadata leaves artist, album and genre blank; title and URL
     * always come from the item.
     */
    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
        this.activity.finishTrackInfoLoading();
        this.activity.trackTitle = this.audioItem.title;
        if (trackMetadata != null) {
            this.activity.trackArtist = trackMetadata.artist;
            this.activity.trackAlbum = trackMetadata.album;
            this.activity.trackGenre = trackMetadata.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment is blanked on both branches, since no metadata field feeds it.
        this.activity.trackComment = "";
        this.activity.trackUrl = this.audioItem.path;
        // updateTrackInfo is called only after all six fields hold this item's values.
        this.activity.updateTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
