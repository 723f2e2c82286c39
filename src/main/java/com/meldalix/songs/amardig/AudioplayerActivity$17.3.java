package com.meldalix.songs.amardig;

final class AudioplayerActivity$17 implements DialogCallback {
  final AudioplayerActivity audioplayer;
  final AudioItem item;

  AudioplayerActivity$17(AudioplayerActivity activity,
                         AudioItem audioitem) {
    audioplayer = activity;
    item = audioitem;
  }

  @Override
  public final void onMetadataReady(TrackMetadata trackmetadata) {
    // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    audioplayer.removeDialog(3);
    AudioplayerActivity.access$5300(audioplayer);
    audioplayer.infoTitle = item.title;
    if (trackmetadata != null) {
      audioplayer.infoArtist = trackmetadata.artist;
      audioplayer.infoAlbum = trackmetadata.album;
      audioplayer.infoGenre = trackmetadata.genre;
    } else {
      audioplayer.infoArtist = "";
      audioplayer.infoAlbum = "";
      audioplayer.infoGenre = "";
    }
    audioplayer.infoComment = "";
    audioplayer.infoUrl = item.url;
    AudioplayerActivity.access$5100(audioplayer);
    audioplayer.trackInfoShown = true;
    AudioplayerActivity.access$5500(audioplayer);
    audioplayer.showDialog(2);
  }
}
