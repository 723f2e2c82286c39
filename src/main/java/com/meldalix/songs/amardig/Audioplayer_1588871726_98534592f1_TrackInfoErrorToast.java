/*
 * Runs when track info cannot be had: it closes the progress dialog and shows the
 * unable_to_get_track_info text as a long toast on the player, which serves as the Context.
 */
package com.meldalix.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1588871726_98534592f1_TrackInfoErrorToast
    implements Runnable
{

    final Audioplayer_1588871726_98534592f1 audioplayer;

    Audioplayer_1588871726_98534592f1_TrackInfoErrorToast(Audioplayer_1588871726_98534592f1 activityPlayer)
    {
        audioplayer = activityPlayer;
    }

    @Override
    public final void run()
    {
        // Dialog 2 is not shown here.
        audioplayer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
