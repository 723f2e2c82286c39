/*
 * Passes the result of one track-info request for an item to the player: details go to
 * showTrackDetails, and errors set trackInfoError only for ERROR_HTTP or ERROR_IO codes.
 */
package com.meldalix.songs.amardig;

final class AudioItemTrackInfoListener implements
		TrackInfoLoader.TrackInfoListener {
	final Audioplayer_1588871102_fd332d3244 audioplayer;
	final AudioItem item;

	AudioItemTrackInfoListener(Audioplayer_1588871102_fd332d3244 audioplayer, AudioItem item) {
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackDetails details) {
		audioplayer.showTrackDetails(item, details);
	}

	@Override
	public final void onError(String msg, int err) {
		if (err == TrackInfoLoader.ERROR_HTTP || err == TrackInfoLoader.ERROR_IO) {
		audioplayer.trackInfoError = msg;
		}
	}
}
