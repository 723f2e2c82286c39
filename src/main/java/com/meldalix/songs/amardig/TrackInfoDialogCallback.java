package com.meldalix.songs.amardig;

/**
 * Metadata loader callback that displays a track info dialog when
 * the metadata loading process finishes (whether it succeeds or fails).
 */
final class TrackInfoDialogCallback implements DialogCallback {
    final Audioplayer_1588870471_1b5b80351a player;
    final AudioItem item;

    /**
     * Creates a new metadata-loading callback that displays a track info
     * dialog when the metadata loading process finishes.
     * @param player the audio player that shows the dialog
     * @param item the audio item whose metadata is being loaded
     */
    TrackInfoDialogCallback(Audioplayer_1588870471_1b5b80351a player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fills the player's track info from the item and the metadata and
     * shows the track info dialog.
     * @param metadata the loaded metadata, or null if none could be loaded
     */
    @Override
    public final void onResult(TrackMetadata metadata) {
        // Runs on both outcomes: dialog 3 is removed and loading is finished whether or not
        // metadata arrived.
        player.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
        player.finishTrackInfoLoading();
        player.infoTitle = item.title;
        if (metadata != null) {
            player.infoArtist = metadata.artist;
            player.infoAlbum = metadata.album;
            player.infoGenre = metadata.genre;
        } else {
            // With no metadata these fields become empty strings, not null. The comment is always
            // cleared.
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        player.updateTrackInfo();
        // Set only after updateTrackInfo has filled the fields, just before dialog 2 is prepared
        // and shown.
        player.trackInfoReady = true;
        player.prepareTrackInfoDialog();
        player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
