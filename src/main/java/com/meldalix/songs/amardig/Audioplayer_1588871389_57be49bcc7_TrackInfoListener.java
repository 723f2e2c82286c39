/*
 * Receives TrackInfoLoader results for one item. onLoaded hands the details, with the captured
 * item, to the player's showTrackDetails. onError keeps the message in trackInfoError only for
 * HTTP and I/O errors.
 */
package com.meldalix.songs.amardig;

/**
 * Callback bound to one outer instance and the item captured when it was created.
 */
final class Audioplayer_1588871389_57be49bcc7_TrackInfoListener implements TrackInfoLoader.TrackInfoListener
{

	@Override
	public final void onLoaded(TrackDetails details)
	{
		outer.showTrackDetails(item, details);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only these two codes record the message; all other codes are ignored.
		if (code == TrackInfoLoader.ERROR_HTTP || code == TrackInfoLoader.ERROR_IO)
		{
			// A later error overwrites the earlier one.
			outer.trackInfoError = message;
		}
	}

	final Audioplayer_1588871389_57be49bcc7 outer;
	final AudioItem item;

	Audioplayer_1588871389_57be49bcc7_TrackInfoListener(Audioplayer_1588871389_57be49bcc7 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
