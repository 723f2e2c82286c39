package com.meldalix.songs.amardig;

final class AudioplayerTrackInfoCallback
  implements DialogCallback
{
  final AudioplayerActivity this$0;
  final AudioItem val$item;
  
  AudioplayerTrackInfoCallback(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayerActivity;
    this.val$item = paramAudioItem;
  }
  
  /**
   * When metadata is null, artist, album and genre are set to empty strings, and the comment is
   * always cleared, so no values from the previous track are left behind.
   */
  @Override
  public final void onResult(TrackMetadata paramTrackMetadata)
  {
    this.this$0.removeDialog(3);
    this.this$0.finishTrackInfoLoading();
    this.this$0.trackTitle = this.val$item.title;
    if (paramTrackMetadata != null)
    {
      this.this$0.trackArtist = paramTrackMetadata.artist;
      this.this$0.trackAlbum = paramTrackMetadata.album;
      this.this$0.trackGenre = paramTrackMetadata.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackPath = this.val$item.path;
    this.this$0.updateTrackInfo();
    // Every field and trackInfoLoaded is set before showDialog(2), so anything that dialog reads
    // sees this track.
    this.this$0.trackInfoLoaded = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
