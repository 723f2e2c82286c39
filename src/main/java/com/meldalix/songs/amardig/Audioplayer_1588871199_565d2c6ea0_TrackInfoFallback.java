/*
 * Serves as the Runnable that opens the track info dialog for one AudioItem on
 * Audioplayer_1588871199_565d2c6ea0 when there is no metadata result. It closes the progress
 * dialog, ends loading, fills the trackInfo fields, refreshes them, sets trackInfoRequested and
 * shows the info dialog.
 */
package com.meldalix.songs.amardig;

// Shows the track info dialog without any metadata.
final class Audioplayer_1588871199_565d2c6ea0_TrackInfoFallback implements Runnable {
	final Audioplayer_1588871199_565d2c6ea0 audioplayer;
	final AudioItem item;

	Audioplayer_1588871199_565d2c6ea0_TrackInfoFallback(Audioplayer_1588871199_565d2c6ea0 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when no metadata is available. Only the title and path come from the item, and the
		// other fields are cleared so no earlier track's values remain.
		audioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		this.audioplayer.finishTrackInfoLoading();
		this.audioplayer.prepareTrackInfoDialog();
		// Prepare a dialog for the user to view the track's metadata.
		this.audioplayer.trackInfoTitle = this.item.title;
		this.audioplayer.trackInfoArtist = "";
		this.audioplayer.trackInfoAlbum = "";
		// The year is blanked because its only source is the metadata, which this path lacks.
		this.audioplayer.trackInfoYear = "";
		this.audioplayer.trackInfoComment = "";
		this.audioplayer.trackInfoPath = this.item.path;

		this.audioplayer.updateTrackInfo();

		this.audioplayer.trackInfoRequested = true;
		this.audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
