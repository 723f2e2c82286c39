/*
 * Adapts TrackInfoLoader callbacks for a single AudioItem to Audioplayer_1588871014_ed395f317b. A
 * load passes the details on to showTrackDetails, and an error at most records its message in
 * trackInfoError, showing nothing itself.
 */
package com.meldalix.songs.amardig;

final class Audioplayer_1588871014_ed395f317b_TrackInfoListener
  implements TrackInfoLoader.TrackInfoListener
{
  final Audioplayer_1588871014_ed395f317b outer;
  final AudioItem item;

  Audioplayer_1588871014_ed395f317b_TrackInfoListener(Audioplayer_1588871014_ed395f317b outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackDetails details)
  {
    // Details go to the outer player along with the item this listener was created for.
    this.outer.showTrackDetails(this.item, details);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 keep the message
    if ((code == TrackInfoLoader.ERROR_HTTP) || (code == TrackInfoLoader.ERROR_IO))
    {
      // Other codes leave any earlier message in trackInfoError untouched.
      this.outer.trackInfoError = message;
    }
  }
}
