package com.meldalix.songs.amardig;

/**
 * Track info loader callback that hands loaded track details to the
 * player, and keeps the reported message in the player for the codes
 * -3 and -1.
 */
final class TrackInfoResultCallback implements TrackInfoLoader.TrackInfoListener {
    final Audioplayer_1588870471_1b5b80351a player;
    final AudioItem item;

    /**
     * Creates a new track info load callback.
     * @param player the audio player that receives the results
     * @param item the audio item for which track info is loaded
     */
    TrackInfoResultCallback(Audioplayer_1588870471_1b5b80351a player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Called when the track details have been loaded; passes them to the player.
     * @param trackDetails the details of the track just loaded
     */
    @Override
    public final void onLoaded(TrackDetails trackDetails) {
        player.showTrackDetails(item, trackDetails);
    }

    /**
     * Called when the loader reports an error. The message is stored in the
     * player for the codes -3 and -1.
     * @param errorMsg the error message provided by the track info loader
     * @param code the code reported together with the message
     */
    @Override
    public final void onError(String errorMsg, int code) {
        // Messages with any other code are dropped and trackInfoError keeps its previous value.
        // The message is only stored here, not shown.
        if ((code == TrackInfoLoader.ERROR_HTTP) || (code == TrackInfoLoader.ERROR_IO)) {
            player.trackInfoError = errorMsg;
        }
    }
}
