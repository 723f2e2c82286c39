/*
 * Builds the error runnable returned by newTrackInfoErrorToast; it touches only the progress
 * dialog and the toast, leaving the info fields and the dialog flag unchanged.
 */
package com.meldalix.songs.amardig;

import android.widget.Toast;

/**
 * Failure path: dialog 3 is removed and a long toast is shown instead of the info dialog.
 */
final class Audioplayer_1588870701_fed75a824a_TrackInfoErrorToast implements Runnable {

	final Audioplayer_1588870701_fed75a824a activity;

	Audioplayer_1588870701_fed75a824a_TrackInfoErrorToast(
			Audioplayer_1588870701_fed75a824a activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
