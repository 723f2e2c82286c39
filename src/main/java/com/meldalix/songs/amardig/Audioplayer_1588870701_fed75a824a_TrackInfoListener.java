/*
 * Connects a TrackInfoLoader to this player for one item. Success goes to showTrackDetails with
 * the bound item, while failure at most stores the message in trackInfoMessage and shows nothing.
 */
package com.meldalix.songs.amardig;

/**
 * A listener bound to one item; loaded details are passed back to the player together with that
 * item.
 */
final class Audioplayer_1588870701_fed75a824a_TrackInfoListener
	implements TrackInfoLoader.TrackInfoListener {
	
	final Audioplayer_1588870701_fed75a824a activity;
	final AudioItem item;
	
	Audioplayer_1588870701_fed75a824a_TrackInfoListener(
		Audioplayer_1588870701_fed75a824a activity
		, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackDetails details) {
		// The item captured at construction is passed, so the details stay paired with the track
		// they were requested for.
		activity.showTrackDetails(item, details);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Keep the message only for these error codes
		if ((errorCode == TrackInfoLoader.ERROR_HTTP)
				|| (errorCode == TrackInfoLoader.ERROR_IO)) {
			// Any other error code leaves trackInfoMessage unchanged.
			activity.trackInfoMessage = message;
		}
	}
}
