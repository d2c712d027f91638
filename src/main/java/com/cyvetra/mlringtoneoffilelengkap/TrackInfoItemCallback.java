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
		// Only a bad uri and a page that is no status page record the uri into lastBadHtml. All
		// other codes are ignored.
		switch (errorCode) {
		case StreamMetadataTask.ERROR_BAD_URI:
		case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
			break;
		default:
			return;
		}
		audio.lastBadHtml = uri;
	}
}
