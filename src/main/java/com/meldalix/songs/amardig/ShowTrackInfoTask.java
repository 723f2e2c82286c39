/*
 * Runnable that closes the track-info progress dialog on the given player, refreshes its display,
 * copies the audio item's title and description into its track-info fields, then prepares and
 * shows the track-info dialog.
 */
package com.meldalix.songs.amardig;

final class ShowTrackInfoTask implements Runnable {

	private final Audioplayer_1588871610_972e3d6c7a outerAudioplayer;
	private final AudioItem audioItem;

	ShowTrackInfoTask(Audioplayer_1588871610_972e3d6c7a audioplayer,
            AudioItem audioItem) {
		this.outerAudioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		outerAudioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		outerAudioplayer.finishTrackInfoLoading();
		// Unlike TrackInfoDisplayCallback, the display is updated before trackInfoShown is set.
		outerAudioplayer.updateTrackInfo();

		// Store the track information
		outerAudioplayer.trackInfoTitle = audioItem.title;
		// The item supplies only a title and description, so the other fields are cleared rather
		// than keeping values from an earlier track.
		outerAudioplayer.trackInfoArtist = "";
		outerAudioplayer.trackInfoDetails = "";
		outerAudioplayer.trackInfoWebpage = "";
		outerAudioplayer.trackInfoWebpageBlurb = "";
		outerAudioplayer.trackInfoDescription = audioItem.description;
		outerAudioplayer.prepareTrackInfoDialog();
		outerAudioplayer.trackInfoShown = true;

		outerAudioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
