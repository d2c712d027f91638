package com.cyvetra.mlringtoneoffilelengkap;

final class TrackInfoListener implements StreamMetadataTask.ItemCallback {
    TrackInfoListener(final Audio358627 outerInstance, final AudioItem selection) {
        outer = outerInstance;
        this.item = selection;
    }

    /** {@inheritDoc} */
    @Override public void onMetadataLoaded(final StreamMetadata streamMetadata) {
        Audio358627.showTrackInfo(this.outer, this.item, streamMetadata);
    }

    /** {@inheritDoc} */
    @Override
    public void onError(final String uri, final int errorCode) {
        // Only a bad uri and a page that is no status page keep the uri on the activity; every
        // other code is ignored.
        switch (errorCode) {
        case StreamMetadataTask.ERROR_BAD_URI:
        case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
            outer.lastBadHtml = uri;
            break;
        }
    }

    private final Audio358627 outer;
    private final AudioItem item;
}
