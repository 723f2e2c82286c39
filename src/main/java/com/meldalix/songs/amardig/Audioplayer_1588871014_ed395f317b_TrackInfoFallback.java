/*
 * Serves as the Runnable that shows the track info dialog for one AudioItem on
 * Audioplayer_1588871014_ed395f317b without a metadata result. It closes the progress dialog, ends
 * loading, sets the info fields, refreshes them, marks showingInfo and opens the dialog.
 */
package com.meldalix.songs.amardig;

final class Audioplayer_1588871014_ed395f317b_TrackInfoFallback
  implements Runnable
{
  final Audioplayer_1588871014_ed395f317b outer;
  final AudioItem item;

  Audioplayer_1588871014_ed395f317b_TrackInfoFallback(Audioplayer_1588871014_ed395f317b outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Used when no metadata is available. It fills the same info fields as the metadata callback,
    // with artist, album, genre and comment left blank.
    this.outer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
    this.outer.finishTrackInfoLoading();
    this.outer.prepareTrackInfoDialog();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    // The path comes from the item, as in the metadata callback.
    this.outer.infoPath = this.item.path;
    this.outer.updateTrackInfo();
    this.outer.showingInfo = true;
    this.outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}
