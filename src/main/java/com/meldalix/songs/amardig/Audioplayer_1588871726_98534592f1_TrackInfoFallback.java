/*
 * Shows track info for an item from its own fields only. run closes the progress dialog, ends
 * loading and prepares the dialog. It then blanks artist, album, genre and comment, takes title
 * and location from the item, sets infoLoaded and opens DIALOG_TRACK_INFO.
 */
package com.meldalix.songs.amardig;

final class Audioplayer_1588871726_98534592f1_TrackInfoFallback
    implements Runnable
{

    final AudioItem item;
    final Audioplayer_1588871726_98534592f1 audioplayer;

    Audioplayer_1588871726_98534592f1_TrackInfoFallback(Audioplayer_1588871726_98534592f1 activityPlayer, AudioItem audioitem)
    {
        audioplayer = activityPlayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Path taken without metadata: only title and location are filled in, then dialog 2 is
        // shown as in the metadata path.
        audioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
        audioplayer.finishTrackInfoLoading();
        // Prepared before the fields change, the reverse of the callback's order.
        audioplayer.prepareTrackInfoDialog();
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoLocation = item.path;
        audioplayer.updateTrackInfo();
        audioplayer.infoLoaded = true;
        audioplayer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
