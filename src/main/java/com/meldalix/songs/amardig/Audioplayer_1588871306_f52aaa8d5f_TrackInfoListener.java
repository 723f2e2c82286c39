/*
 * Created by newTrackInfoListener for one AudioItem, it turns TrackInfoLoader callbacks into calls
 * on Audioplayer_1588871306_f52aaa8d5f. onLoaded passes the details and the bound item to
 * showTrackDetails, and onError may only record the message in trackDataError. Neither method
 * shows a dialog or toast itself.
 */
package com.meldalix.songs.amardig;

/**
 * Receives track data for one audio item and hands it to the activity.
 */
final class Audioplayer_1588871306_f52aaa8d5f_TrackInfoListener implements TrackInfoLoader.TrackInfoListener {
    final Audioplayer_1588871306_f52aaa8d5f activity;
    final AudioItem audioItem;

    Audioplayer_1588871306_f52aaa8d5f_TrackInfoListener(Audioplayer_1588871306_f52aaa8d5f activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackDetails loadedData) {
        this.activity.showTrackDetails(this.audioItem, loadedData);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 record the message; other codes leave trackDataError
        // unchanged.
        if (errorCode == TrackInfoLoader.ERROR_HTTP || errorCode == TrackInfoLoader.ERROR_IO) {
            this.activity.trackDataError = errorMessage;
        }
    }
}
