/*
 * Turns the metadata result for one item into the track info dialog. It first ends the progress
 * state, then writes every info field on the activity, then refreshes the info, and only then sets
 * the flag and shows the dialog.
 */
package com.meldalix.songs.amardig;

/**
 * A callback bound to one item. It removes dialog 3, fills the info fields from the item and
 * metadata, then shows dialog 2.
 */
final class Audioplayer_1588870701_fed75a824a_TrackInfoCallback implements DialogCallback {

	final AudioItem item;
	final Audioplayer_1588870701_fed75a824a activity;

	Audioplayer_1588870701_fed75a824a_TrackInfoCallback(Audioplayer_1588870701_fed75a824a activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		activity.finishTrackInfoLoading();

		// Fill the track info fields
		activity.infoTitle = item.title;
		// Without metadata the fields become empty strings, so none of them is null afterwards.
		if (metadata != null) {
			activity.infoArtist = metadata.artist;
			activity.infoAlbum = metadata.album;
			activity.infoYear = metadata.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// Metadata supplies no comment here, so the comment line is always blank.
		activity.infoComment = "";
		activity.infoPath = item.path;

		// All the fields are filled before showDialog, so the dialog shows this item's values.
		activity.updateTrackInfo();

		// Show the track info dialog
		activity.infoDialogRequested = true;
		// Here the dialog is prepared after the fields are filled, whereas the fallback prepares
		// it before filling them.
		activity.prepareTrackInfoDialog();
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
