/*
 * Connects a TrackInfoLoader to the activity for one item. A successful load hands the details and
 * the bound item to showTrackDetails, while an error at most stores a message on the activity.
 */
package com.meldalix.songs.amardig;

final class AudioplayerTrackInfoListener
  implements TrackInfoLoader.TrackInfoListener
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerTrackInfoListener(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackDetails details)
  {
    this.activity.showTrackDetails(this.item, details);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record a message; every other error code is ignored here.
    if ((code == TrackInfoLoader.ERROR_HTTP) || (code == TrackInfoLoader.ERROR_IO)) {
      this.activity.errorMessage = message;
    }
  }
}
