/*
 * Serves as the failure path of a track info lookup for Audioplayer_1588871014_ed395f317b: it
 * closes the progress dialog and shows the unable_to_get_track_info string, without touching the
 * info fields or opening the info dialog.
 */
package com.meldalix.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1588871014_ed395f317b_TrackInfoErrorToast
  implements Runnable
{
  final Audioplayer_1588871014_ed395f317b outer;

  Audioplayer_1588871014_ed395f317b_TrackInfoErrorToast(Audioplayer_1588871014_ed395f317b outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
    // Dialog 3 is removed before the toast is shown.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
