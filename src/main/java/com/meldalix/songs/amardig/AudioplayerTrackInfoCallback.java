/*
 * Runs on the UI thread with the metadata that showTrackDetails read. It takes down the progress
 * dialog and copies the metadata, together with the song's title and path, into the activity's
 * track fields. It then replaces any dialog 2 with a new one built for this song.
 */
package com.meldalix.songs.amardig;

final class AudioplayerTrackInfoCallback
  implements DialogCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerTrackInfoCallback(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * When metadata is null, artist, album and genre are set to empty strings, and the comment is
   * always cleared, so no values from the previous track are left behind.
   */
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.activity.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
    this.activity.finishTrackInfoLoading();
    // Title and path come from the playlist item, not from the tags.
    this.activity.trackTitle = this.item.title;
    if (metadata != null)
    {
      this.activity.trackArtist = metadata.artist;
      this.activity.trackAlbum = metadata.album;
      this.activity.trackGenre = metadata.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    // The comment is cleared even when metadata was found, since TrackMetadata's fields do not
    // include one.
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    this.activity.updateTrackInfo();
    // Every field and trackInfoLoaded is set before showDialog(2), so anything that dialog reads
    // sees this track.
    this.activity.trackInfoLoaded = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}
