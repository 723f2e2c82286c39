package com.meldalix.songs.amardig;

final class Audioplayer_1588871014_ed395f317b_TrackInfoListener
  implements TrackInfoLoader.TrackInfoListener
{
  final Audioplayer_1588871014_ed395f317b outer;
  final AudioItem item;

  Audioplayer_1588871014_ed395f317b_TrackInfoListener(Audioplayer_1588871014_ed395f317b paramAudioplayer_1588871014_ed395f317b, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1588871014_ed395f317b;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackDetails paramTrackDetails)
  {
    // Details go to the outer player along with the item this listener was created for.
    this.outer.showTrackDetails(this.item, paramTrackDetails);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the message
    if ((paramInt == -3) || (paramInt == -1))
    {
      // Other codes leave any earlier message in trackInfoError untouched.
      this.outer.trackInfoError = paramString;
    }
  }
}
