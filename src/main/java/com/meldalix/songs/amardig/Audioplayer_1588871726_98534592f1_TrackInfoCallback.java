/*
 * Fills the player's info fields from a song's metadata and opens its track-info dialog. onResult
 * closes the progress dialog and ends loading. It copies title and path from the captured item and
 * takes artist, album and genre from the metadata, then refreshes the fields and shows
 * DIALOG_TRACK_INFO.
 */
package com.meldalix.songs.amardig;

final class Audioplayer_1588871726_98534592f1_TrackInfoCallback
    implements DialogCallback
{

    /**
     * The item whose title and path are shown, fixed when the callback is made.
     */
    final AudioItem item;
    final Audioplayer_1588871726_98534592f1 audioplayer;

    Audioplayer_1588871726_98534592f1_TrackInfoCallback(Audioplayer_1588871726_98534592f1 activityPlayer, AudioItem audioitem)
    {
        audioplayer = activityPlayer;
        item = audioitem;
    }

    /**
     * With null metadata, artist, album and genre are blanked rather than keeping the previous
     * track's values. Dialog 2 is shown only after infoLoaded is set and the dialog refreshed.
     */
    @Override
    public final void onResult(TrackMetadata metadata)
    {
        audioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
        audioplayer.finishTrackInfoLoading();
        audioplayer.infoTitle = item.title;
        if (metadata != null)
        {
            audioplayer.infoArtist = metadata.artist;
            audioplayer.infoAlbum = metadata.album;
            audioplayer.infoGenre = metadata.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        // The comment is always blank on this path.
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.path;
        audioplayer.updateTrackInfo();
        audioplayer.infoLoaded = true;
        audioplayer.prepareTrackInfoDialog();
        audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
