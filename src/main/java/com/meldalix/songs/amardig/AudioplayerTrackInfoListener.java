package com.meldalix.songs.amardig;

final class AudioplayerTrackInfoListener
  implements TrackInfoLoader.TrackInfoListener
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;
  
  AudioplayerTrackInfoListener(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayerActivity;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackDetails paramLoadedData)
  {
    this.this$0.showTrackDetails(this.val$item, paramLoadedData);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record a message; every other error code is ignored here.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.errorMessage = paramString;
    }
  }
}
