package com.cyvetra.mlringtoneoffilelengkap;

final class TrackInfoItemCallback implements StreamMetadataTask.ItemCallback {
	final Audio358625 audio;
	final AudioItem item;
	
	TrackInfoItemCallback(
	final Audio358625 audio,
	final AudioItem item
	) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final StreamMetadata result) {
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String uri, final int errorCode) {
		// Only failure codes -3 and -1 record the uri into lastBadHtml. All other codes are
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			break;
		default:
			return;
		}
		audio.lastBadHtml = uri;
	}
}
