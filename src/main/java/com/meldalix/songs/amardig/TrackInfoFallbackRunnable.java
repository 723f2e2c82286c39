package com.meldalix.songs.amardig;

/**
 * Runnable that displays the track info dialog for an audio item
 * using only the item's own data, with the metadata fields left empty.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1588870471_1b5b80351a player;
    final AudioItem item;

    /**
     * Creates a new runnable that displays the track info dialog for an
     * audio item without metadata.
     * @param player the audio player that shows the dialog
     * @param item the audio item for which to show track info
     */
    TrackInfoFallbackRunnable(Audioplayer_1588870471_1b5b80351a player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fills the player's track info from the item and shows the dialog.
     */
    @Override
    public final void run() {
        player.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
        player.finishTrackInfoLoading();
        player.prepareTrackInfoDialog();
        player.infoTitle = item.title;
        // Without metadata, artist, album, genre and comment are empty strings, not null. Only the
        // title and description come from the item.
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.updateTrackInfo();
        // Set only after updateTrackInfo, right before dialog 2 is shown.
        player.trackInfoReady = true;
        player.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
