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
        // Only error codes -3 and -1 keep the uri on the activity; every other code is
        // ignored.
        switch (errorCode) {
        case -3:
        case -1:
            outer.lastBadHtml = uri;
            break;
        }
    }

    private final Audio358627 outer;
    private final AudioItem item;
}
