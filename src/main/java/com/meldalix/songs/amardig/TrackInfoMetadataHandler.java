/*
 * Takes the metadata result for one item, closes the progress dialog, ends loading and fills the
 * player's info fields, then shows the track-info dialog. A null result blanks name, description
 * and genre. Title and location always come from the item, notes are always cleared, and infoReady
 * is set only after updateTrackInfo has run.
 */
package com.meldalix.songs.amardig;

final class TrackInfoMetadataHandler implements DialogCallback {
	final Audioplayer_1588871102_fd332d3244 audioplayer;
	final AudioItem item;

	TrackInfoMetadataHandler(Audioplayer_1588871102_fd332d3244 audioplayer, AudioItem item) {
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata data) {
		audioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		audioplayer.finishTrackInfoLoading();
		audioplayer.infoTitle = item.title;
		if (data != null) {
			audioplayer.infoName = data.name;
			audioplayer.infoDescription = data.description;
			audioplayer.infoGenre = data.genre;
		} else {
			audioplayer.infoName = "";
			audioplayer.infoDescription = "";
			audioplayer.infoGenre = "";
		}
		audioplayer.infoNotes = "";
		audioplayer.infoLocation = item.path;
		audioplayer.updateTrackInfo();
		audioplayer.infoReady = true;
		audioplayer.prepareTrackInfoDialog();
		audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
