/*
 * Receives a stream metadata lookup's outcome for one item. A result, empty or not, goes with the
 * item to Audio358623.showTrackInfo. A failure records the uri in lastBadHtml only for the bad-uri
 * and not-a-status-page codes, and every other code leaves it as it was.
 */
package com.cyvetra.mlringtoneoffilelengkap;

/**
 * This callback is bound to one item and forwards its metadata to the outer object.
 */
final class Audio358623_TrackInfoListener implements StreamMetadataTask.ItemCallback 
{
    final Audio358623 outer;
    final AudioItem item;

    Audio358623_TrackInfoListener(Audio358623 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Audio358623.showTrackInfo(outer, item, metadata);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // only a bad uri and a page that is no status page record the uri
        if (errorCode != StreamMetadataTask.ERROR_BAD_URI
                && errorCode != StreamMetadataTask.ERROR_NOT_STATUS_PAGE) {
            return;
        }
        outer.lastBadHtml = uri;
    }
}
