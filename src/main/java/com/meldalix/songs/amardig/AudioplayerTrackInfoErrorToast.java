/*
 * Runs when track info cannot be obtained: it removes the progress dialog and shows a long toast
 * in place of the track info dialog.
 */
package com.meldalix.songs.amardig;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorToast
  implements Runnable
{
  final AudioplayerActivity activity;
  
  AudioplayerTrackInfoErrorToast(AudioplayerActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
