/*
 * Shows the track-info dialog for an item whose metadata is not read. run closes the progress
 * dialog, ends loading and prepares the dialog. It fills title and url from the item and blanks
 * the other fields, then sets showingTrackInfo and opens DIALOG_TRACK_INFO.
 */
package com.meldalix.songs.amardig;

/**
 * Fallback path without metadata: only title and url are set, and the other fields are left empty.
 */
final class Audioplayer_1588871389_57be49bcc7_TrackInfoFallback
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		outer.finishTrackInfoLoading();
		outer.prepareTrackInfoDialog();
		// prepareTrackInfoDialog runs here before the fields are filled, unlike in the metadata path.
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoUrl = item.path;
		// Called only after every field has been assigned.
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}

	final Audioplayer_1588871389_57be49bcc7 outer;
	final AudioItem item;

	Audioplayer_1588871389_57be49bcc7_TrackInfoFallback(Audioplayer_1588871389_57be49bcc7 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
