package com.meldalix.songs.amardig;

    final class AudioplayerActivity$18 implements Runnable {

		private final AudioplayerActivity activity;
		private final AudioItem audioItem;

    	AudioplayerActivity$18(AudioplayerActivity ctxt, AudioItem audioItem) {
    		super();
    		this.activity = ctxt;
    		this.audioItem = audioItem;
    	}

    	@Override
		public final void run() {
			// Same flow as the null-metadata case in AudioplayerActivity$17; only the title and
			// description come from audioItem.
			activity.removeDialog(3);
			AudioplayerActivity.access$5300(activity);
        	AudioplayerActivity.access$5500(activity);
        	activity.infoTitle = audioItem.title;

			// show dummy metadata
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
			activity.infoYear = "";
			activity.infoDescription = audioItem.description;
			AudioplayerActivity.access$5100(activity);
			activity.showingInfo = true;
			activity.showDialog(2);
		}
	}
