package com.meldalix.songs.amardig;

// Callback for loading a track info request
// In the methods below, outerAudioplayer refers to the enclosing Audioplayer instance
final class TrackInfoLoadCallback implements TrackInfoLoader.TrackInfoListener {

	private final Audioplayer_1588871610_972e3d6c7a outerAudioplayer;
	private final AudioItem audioItem;
	
	TrackInfoLoadCallback(Audioplayer_1588871610_972e3d6c7a audioplayer,
            AudioItem audioItem) {
		outerAudioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackDetails loadedData) {
		// Passes the data along with the item this callback was built for.
		outerAudioplayer.showTrackDetails(audioItem, loadedData);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		// Remember the message for the error codes -3 and -1
		if (errorCode == TrackInfoLoader.ERROR_HTTP || errorCode == TrackInfoLoader.ERROR_IO) {
			outerAudioplayer.trackInfoErrorMessage = message;
		}
	}
}
