/*
 * Runnable returned by newTrackInfoFallback for one item. It works only on the activity's fields
 * and dialogs, in a fixed order: close progress, end loading, prepare the dialog, write the
 * fields, update, flag and show.
 */
package com.meldalix.songs.amardig;

/**
 * The same flow as the metadata callback but with no metadata: only the title and path are filled,
 * and the rest are blank.
 */
final class Audioplayer_1588870701_fed75a824a_TrackInfoFallback implements Runnable {

	final AudioItem item;
	final Audioplayer_1588870701_fed75a824a activity;

	Audioplayer_1588870701_fed75a824a_TrackInfoFallback(Audioplayer_1588870701_fed75a824a activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		activity.finishTrackInfoLoading();
		activity.prepareTrackInfoDialog();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		activity.updateTrackInfo();
		// The flag is set before showDialog, as in the metadata callback.
		activity.infoDialogRequested = true;
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
