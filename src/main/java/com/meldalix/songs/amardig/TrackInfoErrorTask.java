/*
 * Runnable that closes the track-info progress dialog on the given player, then tells the user in
 * a long toast that track info was unavailable.
 */
package com.meldalix.songs.amardig;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	private final Audioplayer_1588871610_972e3d6c7a outerAudioplayer;

	TrackInfoErrorTask(Audioplayer_1588871610_972e3d6c7a audioplayer) {
		this.outerAudioplayer = audioplayer;
	}

	@Override
	public final void run() {
		outerAudioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outerAudioplayer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
