package com.meldalix.songs.amardig;

/**
 * The same flow as the metadata callback but with no metadata: only the title and path are filled,
 * and the rest are blank.
 */
final class Audioplayer_1588870701_fed75a824a_TrackInfoFallback implements Runnable {

	final AudioItem item;
	final Audioplayer_1588870701_fed75a824a this$0;

	Audioplayer_1588870701_fed75a824a_TrackInfoFallback(Audioplayer_1588870701_fed75a824a audioplayer_1588870701_fed75a824a,
			AudioItem audioitem) {
		this$0 = audioplayer_1588870701_fed75a824a;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.finishTrackInfoLoading();
		this$0.prepareTrackInfoDialog();
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoPath = item.path;
		this$0.updateTrackInfo();
		this$0.infoDialogRequested = true;
		this$0.showDialog(2);
	}
}
