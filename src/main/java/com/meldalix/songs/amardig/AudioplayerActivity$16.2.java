package com.meldalix.songs.amardig;

    /**
     * Receives track info for one audio item and passes the result back to the activity.
     */
    final class AudioplayerActivity$16 implements TrackInfoLoader.TrackInfoListener {

		private final AudioplayerActivity activity;
		private final AudioItem audioItem;

    	AudioplayerActivity$16(AudioplayerActivity ctxt, AudioItem audioItem) {
    		super();
    		this.activity = ctxt;
    		this.audioItem = audioItem;
    	}

    	@Override
		public final void onTrackInfoLoaded(TrackDetails trackDetails) {
    		AudioplayerActivity.access$3300(activity, audioItem, trackDetails);
		}

		@Override
		public final void onError(String url, int errorType) {
			// remember the URL only for these error types
			if (errorType == -3 || errorType == -1) {
				activity.trackInfoErrorUrl = url;
			}
		}
	}
