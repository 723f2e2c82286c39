/*
 * Turns a metadata lookup result into the track info dialog on the
 * Audioplayer_1588870851_a561462b07 activity. onResult ends loading, writes the track fields,
 * refreshes them and shows the info dialog. Title and location always come from the item given at
 * construction, and the rest come from the metadata when it is present.
 */
package com.meldalix.songs.amardig;

final class Audioplayer_1588870851_a561462b07_TrackInfoCallback implements DialogCallback {
	final Audioplayer_1588870851_a561462b07 activity;
	final AudioItem item;
	
	Audioplayer_1588870851_a561462b07_TrackInfoCallback(Audioplayer_1588870851_a561462b07 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
		
	}
	
	
	/**
	 * Dialog 3 is removed before dialog 2 is shown with the new track fields.
	 */
	@Override
	public void onResult(TrackMetadata metadata) {
		activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		activity.finishTrackInfoLoading();
		activity.trackTitle = item.title;
		
		if(metadata != null) {
			activity.trackArtist = metadata.artist;
			activity.trackAlbum = metadata.album;
			activity.trackGenre = metadata.genre;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}					
		
		// The comment is blanked on both branches, since no metadata field feeds it.
		activity.trackComment = "";
		activity.trackLocation = item.path;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
	
	
}
