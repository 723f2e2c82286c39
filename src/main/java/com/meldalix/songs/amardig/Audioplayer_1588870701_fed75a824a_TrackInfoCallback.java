package com.meldalix.songs.amardig;

/**
 * A callback bound to one item. It removes dialog 3, fills the info fields from the item and
 * metadata, then shows dialog 2.
 */
final class Audioplayer_1588870701_fed75a824a_TrackInfoCallback implements DialogCallback {

	final AudioItem item;
	final Audioplayer_1588870701_fed75a824a this$0;

	Audioplayer_1588870701_fed75a824a_TrackInfoCallback(Audioplayer_1588870701_fed75a824a audioplayer_1588870701_fed75a824a,
			AudioItem audioitem) {
		this$0 = audioplayer_1588870701_fed75a824a;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this$0.removeDialog(3);
		this$0.finishTrackInfoLoading();

		// Fill the track info fields
		this$0.infoTitle = item.title;
		// Without metadata the fields become empty strings, so none of them is null afterwards.
		if (metadata != null) {
			this$0.infoArtist = metadata.artist;
			this$0.infoAlbum = metadata.album;
			this$0.infoYear = metadata.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = item.path;

		// All the fields are filled before showDialog, so the dialog shows this item's values.
		this$0.updateTrackInfo();

		// Show the track info dialog
		this$0.infoDialogRequested = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
