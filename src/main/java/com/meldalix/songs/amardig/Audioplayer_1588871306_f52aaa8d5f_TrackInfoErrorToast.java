/*
 * Serves as the failure path of a track info lookup for Audioplayer_1588871306_f52aaa8d5f, built
 * by newTrackInfoErrorToast. It closes the progress dialog and shows the unable_to_get_track_info
 * string, leaving the track fields and trackInfoShown unchanged.
 */
package com.meldalix.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1588871306_f52aaa8d5f_TrackInfoErrorToast implements Runnable {
    final Audioplayer_1588871306_f52aaa8d5f activity;

    Audioplayer_1588871306_f52aaa8d5f_TrackInfoErrorToast(Audioplayer_1588871306_f52aaa8d5f activity) {
        this.activity = activity;
    }

    /**
     * Removes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
