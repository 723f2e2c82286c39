/*
 * Serves as the Runnable used in place of the metadata callback when there is no metadata. It
 * closes the progress dialog, ends loading, fills the activity's track fields from the item alone,
 * refreshes them and shows the info dialog.
 */
package com.meldalix.songs.amardig;

/**
 * Shows the track dialog with only title and location. Artist, album, genre and comment are
 * cleared so no values from an earlier track remain.
 */
final class Audioplayer_1588870851_a561462b07_TrackInfoFallback implements Runnable {
	final Audioplayer_1588870851_a561462b07 activity;
	final AudioItem item;
	
	Audioplayer_1588870851_a561462b07_TrackInfoFallback(Audioplayer_1588870851_a561462b07 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
		
	}
	
	
	@Override
	public void run() {
		activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		activity.finishTrackInfoLoading();
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		// The location is the item's path, the same source the metadata callback uses.
		activity.trackLocation = item.path;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);				
	}
}
