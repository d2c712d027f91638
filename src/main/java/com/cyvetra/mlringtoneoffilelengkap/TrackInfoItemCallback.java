package com.cyvetra.mlringtoneoffilelengkap;

final class TrackInfoItemCallback implements ItemCallback {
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
	public final void onTrackInfoLoaded(final LoadResult result) {
		Audio358625.showTrackInfo(audio, item, result);
	}
	
	@Override
	public final void onTrackInfoFailed(final String html, final int loadTrackInfoFailure) {
		// Only failure codes -3 and -1 record the HTML into lastBadHtml. All other codes are
		// ignored.
		switch (loadTrackInfoFailure) {
		case -3:
		case -1:
			break;
		default:
			return;
		}
		audio.lastBadHtml = html;
	}
}
