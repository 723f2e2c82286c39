package com.meldalix.songs.amardig;

final class AudioplayerTrackInfoFallback
  implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;
  
  AudioplayerTrackInfoFallback(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayerActivity;
    this.val$item = paramAudioItem;
  }
  
  /**
   * Used when no metadata is available. Only the item's title and path are filled; the other
   * fields are reset to empty strings so values from an earlier track are not shown.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.finishTrackInfoLoading();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.val$item.path;
    this.this$0.updateTrackInfo();
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
