/*
 * Builds the track info dialog from an item alone, with no metadata. It writes straight into
 * AudioplayerActivity's track fields and calls its dialog helpers in a fixed order.
 */
package com.meldalix.songs.amardig;

final class AudioplayerTrackInfoFallback
  implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerTrackInfoFallback(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Used when no metadata is available. Only the item's title and path are filled; the other
   * fields are reset to empty strings so values from an earlier track are not shown.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
    this.activity.finishTrackInfoLoading();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    // All six fields are set before updateTrackInfo and showDialog run, so both see this item's
    // values and not leftovers from the previous track.
    this.activity.updateTrackInfo();
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}
