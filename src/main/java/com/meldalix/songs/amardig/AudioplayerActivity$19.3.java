package com.meldalix.songs.amardig;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
  final AudioplayerActivity audioplayer;

  AudioplayerActivity$19(AudioplayerActivity audioplayer) {
    this.audioplayer = audioplayer;
  }

  @Override
  public final void run() {
    audioplayer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
    Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
  }
}
