/*
 * Shows the track-info dialog once a song's metadata has been read. onResult closes the progress
 * dialog and ends loading. It copies the captured item's title and path, and the metadata's
 * artist, album and year when there is metadata, into the player's info fields. It then refreshes
 * them, marks the info as showing and opens DIALOG_TRACK_INFO.
 */
package com.meldalix.songs.amardig;

final class Audioplayer_1588871389_57be49bcc7_TrackInfoCallback implements DialogCallback
{

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		outer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		outer.finishTrackInfoLoading();
		outer.infoTitle = item.title;
		// Without metadata, artist, album and year become empty strings rather than null.
		if (metadata != null)
		{
			outer.infoArtist = metadata.artist;
			outer.infoAlbum = metadata.album;
			outer.infoYear = metadata.year;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		// All info fields are set before showingTrackInfo and showDialog, so the dialog is built
		// from this track's values.
		outer.infoComment = "";
		outer.infoUrl = item.path;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}

	/**
	 * Fixed at construction, so a late result still fills in the item that was asked for.
	 */
	final Audioplayer_1588871389_57be49bcc7 outer;
	final AudioItem item;

	Audioplayer_1588871389_57be49bcc7_TrackInfoCallback(Audioplayer_1588871389_57be49bcc7 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
}
