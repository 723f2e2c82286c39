/*
 * Binds one AudioItem to a TrackInfoLoader callback. A successful load hands the details and that
 * item to the activity's showTrackDetails. A failure can only store a message on the activity and
 * shows nothing itself.
 */
package com.meldalix.songs.amardig;

/**
 * Receives track info results for one item.
 */
final class Audioplayer_1588870851_a561462b07_TrackInfoListener implements TrackInfoLoader.TrackInfoListener {
	final Audioplayer_1588870851_a561462b07 activity;
	final AudioItem item;
	
	Audioplayer_1588870851_a561462b07_TrackInfoListener(Audioplayer_1588870851_a561462b07 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
		
	}
	
	
	@Override
	public void onLoaded(TrackDetails trackDetails)
	{
		activity.showTrackDetails(item, trackDetails);
	}
	
	
	@Override
	public void onError(String message, int code) {
		// Only error codes -3 and -1 keep their message on the activity; other errors are dropped.
		if(code == TrackInfoLoader.ERROR_HTTP
				|| code == TrackInfoLoader.ERROR_IO)
			activity.trackInfoErrorMessage = message;
	}
}
