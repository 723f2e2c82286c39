/*
 * Handles the result of a metadata lookup for one AudioItem on Audioplayer_1588871199_565d2c6ea0.
 * onResult ends loading, fills title, artist, album, year, comment and path, refreshes them
 * through updateTrackInfo, sets trackInfoRequested and shows the info dialog. Title and path
 * always come from the item.
 */
package com.meldalix.songs.amardig;

// Shows the track info dialog once the track's metadata has been read.
final class Audioplayer_1588871199_565d2c6ea0_TrackInfoCallback implements DialogCallback {
	final Audioplayer_1588871199_565d2c6ea0 audioplayer;
	final AudioItem item;

	Audioplayer_1588871199_565d2c6ea0_TrackInfoCallback(Audioplayer_1588871199_565d2c6ea0 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown. removeDialog also discards its saved
		// state.
		audioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		this.audioplayer.finishTrackInfoLoading();
		// Prepare a dialog for the user to view the track's metadata.
		this.audioplayer.trackInfoTitle = this.item.title;
		// With no metadata the fields are set to empty strings rather than left null or holding an
		// earlier track's values.
		if (trackMetadata != null) {
			this.audioplayer.trackInfoArtist = trackMetadata.artist;
			this.audioplayer.trackInfoAlbum = trackMetadata.album;
			this.audioplayer.trackInfoYear = trackMetadata.year;
		} else {
			this.audioplayer.trackInfoArtist = "";
			this.audioplayer.trackInfoAlbum = "";
			this.audioplayer.trackInfoYear = "";
		}
		// The comment is blank on both branches, since the metadata supplies no comment here.
		this.audioplayer.trackInfoComment = "";
		this.audioplayer.trackInfoPath = this.item.path;

		// updateTrackInfo runs only after all six fields are assigned, on either metadata branch.
		this.audioplayer.updateTrackInfo();

		// Every trackInfo field is assigned before showDialog(2), so dialog 2 shows this item's
		// values.
		this.audioplayer.trackInfoRequested = true;
		this.audioplayer.prepareTrackInfoDialog();
		this.audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
