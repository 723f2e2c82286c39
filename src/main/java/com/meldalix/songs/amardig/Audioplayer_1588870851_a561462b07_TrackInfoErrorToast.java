/*
 * Serves as the failure path of a track info lookup: it closes the progress dialog and shows the
 * unable_to_get_track_info string as a long toast, leaving the activity's track fields as they
 * were.
 */
package com.meldalix.songs.amardig;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched; no track dialog follows.
 */
final class Audioplayer_1588870851_a561462b07_TrackInfoErrorToast implements Runnable {
	final Audioplayer_1588870851_a561462b07 activity;
	
	Audioplayer_1588870851_a561462b07_TrackInfoErrorToast(Audioplayer_1588870851_a561462b07 activity)
	{
		this.activity = activity;
		
	}
	
	
	@Override
	public void run() {
		activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();						
	}
}
