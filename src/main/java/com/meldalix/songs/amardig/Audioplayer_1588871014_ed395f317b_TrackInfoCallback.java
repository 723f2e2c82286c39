/*
 * Turns a metadata lookup for one AudioItem into the track info dialog on
 * Audioplayer_1588871014_ed395f317b. onResult ends loading, writes the info fields that
 * getTrackInfoText reads, refreshes them and shows the info dialog. Title and path always come
 * from the item.
 */
package com.meldalix.songs.amardig;

final class Audioplayer_1588871014_ed395f317b_TrackInfoCallback implements DialogCallback
{
	final Audioplayer_1588871014_ed395f317b outer;
	final AudioItem item;
	
	Audioplayer_1588871014_ed395f317b_TrackInfoCallback(Audioplayer_1588871014_ed395f317b outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(AudioplayerActivity.DIALOG_TRACK_INFO_PROGRESS);
		this.outer.finishTrackInfoLoading();
		this.outer.infoTitle = this.item.title;
		if(metadata!=null){
			this.outer.infoArtist = metadata.artist;
			this.outer.infoAlbum = metadata.album;
			this.outer.infoGenre = metadata.genre;
			
		}else{
			// Null metadata blanks these fields so values from a previously shown track are not
			// kept.
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		// The comment is blanked on both branches, since no metadata field feeds it.
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		this.outer.updateTrackInfo();
		// All info fields are filled before showDialog(2), so the dialog is built from this item.
		this.outer.showingInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
