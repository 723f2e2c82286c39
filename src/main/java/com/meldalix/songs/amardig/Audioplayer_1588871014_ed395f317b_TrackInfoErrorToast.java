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
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
