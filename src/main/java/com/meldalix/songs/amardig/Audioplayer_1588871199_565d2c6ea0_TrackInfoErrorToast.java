/*
 * Serves as the failure path for a track info lookup on Audioplayer_1588871199_565d2c6ea0: the
 * progress dialog is closed and the unable_to_get_track_info string is shown as a long toast, with
 * no change to the trackInfo fields.
 */
package com.meldalix.songs.amardig;

import android.widget.Toast;

// Reports that the track's info could not be obtained.
final class Audioplayer_1588871199_565d2c6ea0_TrackInfoErrorToast implements Runnable {
	final Audioplayer_1588871199_565d2c6ea0 audioplayer;

	Audioplayer_1588871199_565d2c6ea0_TrackInfoErrorToast(Audioplayer_1588871199_565d2c6ea0 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so it does not stay open once the failure toast appears.
		audioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
