package com.meldalix.songs.amardig;

import android.widget.Toast;

    final class AudioplayerActivity$19 implements Runnable {

		private final AudioplayerActivity activity;

    	AudioplayerActivity$19(AudioplayerActivity ctxt) {
    		super();
    		this.activity = ctxt;
    	}

    	@Override
		public final void run() {
			// Only dialog 3 is removed; no info dialog is shown after the error.
			activity.removeDialog(3);
			// show error toast
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
