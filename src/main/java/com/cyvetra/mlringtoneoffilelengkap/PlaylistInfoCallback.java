/*
 * Fills the track-info fields of an Audio358625 from one item and its loaded metadata, then swaps
 * the progress dialog for the track-info dialog.
 */
package com.cyvetra.mlringtoneoffilelengkap;

final class PlaylistInfoCallback implements MetadataTaskCallback {
	final Audio358625 audio;
	final AudioItem item;
	
	PlaylistInfoCallback(
	final Audio358625 audio,
	final AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final MediaMetadata result) {
		// The progress dialog is removed before the track info is shown, so the two never appear
		// together.
		audio.removeDialog(Audio358625.DIALOG_GETTING_TRACK_INFO);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			// Null metadata leaves artist, album and year as empty strings, so the dialog still
			// opens with the item's title and description.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(Audio358625.DIALOG_TRACK_INFO);
	}
}
