package com.meldalix.songs.amardig;

/**
 * This follows the same steps as AudioplayerActivity$17 without metadata: every info field except
 * the title and URL is empty.
 */
final class AudioplayerActivity$18 implements Runnable {
  final AudioplayerActivity audioplayer;
  final AudioItem item;

  AudioplayerActivity$18(AudioplayerActivity activity,
                         AudioItem audioitem) {
    audioplayer = activity;
    item = audioitem;
  }

  @Override
  public final void run() {
    audioplayer.removeDialog(3);
    AudioplayerActivity.access$5300(audioplayer);
    AudioplayerActivity.access$5500(audioplayer);
    audioplayer.infoTitle = item.title;
    audioplayer.infoArtist = "";
    audioplayer.infoAlbum = "";
    audioplayer.infoGenre = "";
    audioplayer.infoComment = "";
    audioplayer.infoUrl = item.url;
    AudioplayerActivity.access$5100(audioplayer);
    audioplayer.trackInfoShown = true;
    audioplayer.showDialog(2);
  }
}
