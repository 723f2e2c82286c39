package com.meldalix.songs.amardig;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorToast
  implements Runnable
{
  final AudioplayerActivity this$0;
  
  AudioplayerTrackInfoErrorToast(AudioplayerActivity paramAudioplayerActivity)
  {
    this.this$0 = paramAudioplayerActivity;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
