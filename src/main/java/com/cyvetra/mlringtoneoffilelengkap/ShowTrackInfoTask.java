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
		audio.removeDialog(Audio358625.DIALOG_GETTING_TRACK_INFO);
		audio.metadataTask = null;
		// The pending item is cleared before the fields are filled here. PlaylistInfoCallback clears
		// it after showingTrackInfo is set instead.
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Only the item's own title and description are shown; every other field is left empty.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio358625.DIALOG_TRACK_INFO);
	}
}
