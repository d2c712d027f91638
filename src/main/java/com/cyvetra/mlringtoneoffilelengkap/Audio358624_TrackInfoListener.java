/*
 * Passes one item's stream metadata to Audio358624.showTrackInfo. On failure it keeps the uri for
 * the two codes that describe the uri itself. Beyond the activity and item it was built with, the
 * listener holds no state.
 */
package com.cyvetra.mlringtoneoffilelengkap;

final class Audio358624_TrackInfoListener implements StreamMetadataTask.ItemCallback {
    final Audio358624 audio;
    final AudioItem item;

    Audio358624_TrackInfoListener(Audio358624 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Audio358624.showTrackInfo(audio, item, metadata);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only a bad uri and a page that is no status page keep the uri in lastBadHtml. All other
        // failure codes are ignored.
        switch (errorCode) {
            case StreamMetadataTask.ERROR_BAD_URI:
            case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
                audio.lastBadHtml = uri;
                break;
        }
    }
}
