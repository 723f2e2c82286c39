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
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
