package com.meldalix.songs.amardig;

    final class AudioplayerActivity$17 implements DialogCallback {

		private final AudioplayerActivity activity;
		private final AudioItem audioItem;

    	AudioplayerActivity$17(AudioplayerActivity ctxt, AudioItem audioItem) {
    		super();
    		this.activity = ctxt;
    		this.audioItem = audioItem;
    	}

    	@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
			activity.removeDialog(3);
			AudioplayerActivity.access$5300(activity);
        	activity.infoTitle = audioItem.title;

			if (metadata != null) {
				activity.infoArtist = metadata.artist;
				activity.infoAlbum = metadata.album;
				activity.infoGenre = metadata.genre;
			}
			else {   // show dummy metadata if unable to load properly
				// Null metadata is replaced with empty strings, so values from a previously shown
				// item never appear.
				activity.infoArtist = "";
				activity.infoAlbum = "";
				activity.infoGenre = "";
			}

			// The year is always cleared, even when metadata loaded.
			activity.infoYear = "";
			activity.infoDescription = audioItem.description;
			AudioplayerActivity.access$5100(activity);
			activity.showingInfo = true;
			AudioplayerActivity.access$5500(activity);
			activity.showDialog(2);
		}
	}
