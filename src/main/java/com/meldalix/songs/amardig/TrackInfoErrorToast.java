/*
 * Posted as a Runnable: it closes the track-info progress dialog and shows a long toast saying
 * track info could not be fetched, with the player as the context.
 */
package com.meldalix.songs.amardig;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audioplayer_1588871102_fd332d3244 audioplayer;

	TrackInfoErrorToast(Audioplayer_1588871102_fd332d3244 audioplayer) {
		super();
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(audioplayer, // context
				R.string.unable_to_get_track_info, // message
				Toast.LENGTH_LONG) // duration
						.show();
	}
}
