/*
 * Receives the result of a track info request and turns it into the track info dialog. It closes
 * the progress dialog and ends the loading. It then writes the title, the description and any
 * artist, details and web page into the player's fields, and prepares, updates and shows the
 * dialog.
 */
package com.meldalix.songs.amardig;

// In the methods below, outerAudioplayer refers to the enclosing Audioplayer instance
final class TrackInfoDisplayCallback implements DialogCallback {

	private final Audioplayer_1588871610_972e3d6c7a outerAudioplayer;
	private final AudioItem audioItem;
	
	TrackInfoDisplayCallback(Audioplayer_1588871610_972e3d6c7a audioplayer,
            AudioItem audioItem) {
		outerAudioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata trackInfo) {
		// The progress dialog goes first, so it is already gone when the info dialog opens at the
		// end.
		outerAudioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		outerAudioplayer.finishTrackInfoLoading();
		
		// Store the track information
		outerAudioplayer.trackInfoTitle = audioItem.title;
		// A null trackInfo clears artist, details and webpage, so values from an earlier track are
		// not shown.
		if (trackInfo != null) {
			outerAudioplayer.trackInfoArtist = trackInfo.artist;
			outerAudioplayer.trackInfoDetails = trackInfo.details;
			outerAudioplayer.trackInfoWebpage = trackInfo.webpage;
		}
		else {
			outerAudioplayer.trackInfoArtist = "";
			outerAudioplayer.trackInfoDetails = "";
			outerAudioplayer.trackInfoWebpage = "";
		}
		// The blurb is always cleared, even when trackInfo is present.
		outerAudioplayer.trackInfoWebpageBlurb = "";
		// The description comes from the item, not from trackInfo, even though TrackMetadata has
		// its own description field.
		outerAudioplayer.trackInfoDescription = audioItem.description;
		// All fields are set before prepareTrackInfoDialog() and showDialog() run.
		outerAudioplayer.prepareTrackInfoDialog();
		outerAudioplayer.trackInfoShown = true;
		outerAudioplayer.updateTrackInfo();
		
		outerAudioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}

}
