/*
 * Carries one TrackInfoLoader request's outcome back to the player. onLoaded forwards the details,
 * with the captured item, to showTrackDetails. onError stores the message in the inherited
 * errorMessage only for the I/O and HTTP codes.
 */
package com.meldalix.songs.amardig;

/**
 * Bound to one AudioItem, so loaded data is reported for the item that was requested.
 */
final class Audioplayer_1588871726_98534592f1_TrackInfoListener
    implements TrackInfoLoader.TrackInfoListener
{

    final AudioItem item;
    final Audioplayer_1588871726_98534592f1 audioplayer;

    Audioplayer_1588871726_98534592f1_TrackInfoListener(Audioplayer_1588871726_98534592f1 activityPlayer, AudioItem audioitem)
    {
        audioplayer = activityPlayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackDetails details)
    {
        audioplayer.showTrackDetails(item, details);
    }

    @Override
    public final void onError(String message, int code)
    {
        switch (code)
        {
        // The default case is written first, but a switch still matches the named cases, so their
        // order does not matter.
        default:
            return;

        // Only codes -1 and -3 store the message in errorMessage. All other codes are ignored.
        case TrackInfoLoader.ERROR_IO: 
        case TrackInfoLoader.ERROR_HTTP: 
            audioplayer.errorMessage = message;
            break;
        }
    }
}
