package com.cyvetra.mlringtoneoffilelengkap;

final class ShowTrackInfoTask implements Runnable {
	final Audio358625 audio;
	final AudioItem item;
	
	ShowTrackInfoTask(
	final Audio358625 audio,
	final AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio358625.clearTrackInfo(audio);
		// The dialog is prepared before the fields are filled here. PlaylistInfoCallback does it
		// after refreshing instead.
		Audio358625.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		// Only the item's own title and description are shown; every other field is left empty.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio358625.refreshTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
