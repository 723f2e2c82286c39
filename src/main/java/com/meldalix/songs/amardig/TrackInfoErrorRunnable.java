package com.meldalix.songs.amardig;

import android.widget.Toast;

/**
 * Runnable that displays a toast indicating that track info could not
 * be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1588870471_1b5b80351a player;

    /**
     * Creates a new runnable that displays a toast indicating that track
     * info could not be retrieved.
     * @param player the audio player whose dialog is removed and over which
     *        the toast is shown
     */
    TrackInfoErrorRunnable(Audioplayer_1588870471_1b5b80351a player) {
        this.player = player;
    }

    /**
     * Removes the dialog and displays the error toast.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed first, as on the other track info paths. No track info fields are
        // changed on this path.
        player.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
        // The player serves as the Context for the toast.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
