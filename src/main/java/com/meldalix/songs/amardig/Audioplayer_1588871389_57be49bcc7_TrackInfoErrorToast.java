/*
 * Runs when track info cannot be fetched: it closes the progress dialog and shows the
 * unable_to_get_track_info text as a long toast, leaving the info fields and the track-info dialog
 * untouched.
 */
package com.meldalix.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1588871389_57be49bcc7_TrackInfoErrorToast
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1588871389_57be49bcc7 outer;

	Audioplayer_1588871389_57be49bcc7_TrackInfoErrorToast(Audioplayer_1588871389_57be49bcc7 outer)
	{
		this.outer = outer;
	}
}
