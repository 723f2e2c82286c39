package com.meldalix.songs.amardig;

final class AudioplayerActivity$16 implements TrackInfoLoader.TrackInfoListener {
  final AudioplayerActivity audioplayer;
  final AudioItem item;

  AudioplayerActivity$16(AudioplayerActivity activity,
                         AudioItem audioitem) {
    this.audioplayer = activity;
    this.item = audioitem;
  }

  @Override
  public final void onTrackResolved(TrackDetails trackdetails) {
    AudioplayerActivity.access$3300(audioplayer, item, trackdetails);
  }

  @Override
  public final void onTrackError(String errorMessage, int errorCode) {
    // Only error codes -3 and -1 record the message in trackInfoError; any other code is ignored.
    if (errorCode == -3)
    {
      audioplayer.trackInfoError = errorMessage;
    } else if (errorCode == -1)
    {
      audioplayer.trackInfoError = errorMessage;
    }
  }
}
