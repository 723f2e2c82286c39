/*
 * Shows the track-info dialog with only the item's title and path filled in, after blanking name,
 * description, genre and notes. Unlike TrackInfoMetadataHandler, it calls prepareTrackInfoDialog
 * before the fields are set rather than after.
 */
package com.meldalix.songs.amardig;

final class TrackInfoResetTask implements Runnable {
	final Audioplayer_1588871102_fd332d3244 audioplayer;
	final AudioItem item;

	TrackInfoResetTask(Audioplayer_1588871102_fd332d3244 audioplayer, AudioItem item) {
		super();
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		audioplayer.finishTrackInfoLoading();
		audioplayer.prepareTrackInfoDialog();
		audioplayer.infoTitle = item.title;
		audioplayer.infoName = "";
		audioplayer.infoDescription = "";
		audioplayer.infoGenre = "";
		audioplayer.infoNotes = "";
		audioplayer.infoLocation = item.path;
		audioplayer.updateTrackInfo();
		audioplayer.infoReady = true;
		audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
