/*
 * Connects TrackInfoLoader results for one AudioItem to Audioplayer_1588871199_565d2c6ea0.
 * onLoaded forwards to showTrackDetails, and onError can only store a message in trackInfoError,
 * so the listener never shows anything itself and never clears an earlier message.
 */
package com.meldalix.songs.amardig;

// Receives the result of loading a track's info.
final class Audioplayer_1588871199_565d2c6ea0_TrackInfoListener implements TrackInfoLoader.TrackInfoListener {
	final Audioplayer_1588871199_565d2c6ea0 audioplayer;
	final AudioItem item;

	Audioplayer_1588871199_565d2c6ea0_TrackInfoListener(Audioplayer_1588871199_565d2c6ea0 audioplayer,
			AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackDetails trackDetails) {
		// Passes the loaded details along with the item this listener was created for.
		this.audioplayer.showTrackDetails(this.item, trackDetails);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message as the track info error. All other codes are
		// ignored.
		if (code == TrackInfoLoader.ERROR_HTTP || code == TrackInfoLoader.ERROR_IO) {
			audioplayer.trackInfoError = message;
		}
	}
}
