/*
 * Binds one AudioItem to the activity that asked for its stream status, so a loaded result is
 * shown against that item and certain errors leave the failing uri on the activity.
 */
package com.cyvetra.mlringtoneoffilelengkap;

/**
 * Forwards load results and some status strings to the activity.
 */
final class TrackInfoResultCallback implements StreamMetadataTask.ItemCallback {

    final AudioItem item;
    final Audio358626 activity;

    TrackInfoResultCallback(Audio358626 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only a bad uri and a page that is no status page store the uri on the activity; every
        // other code is ignored.
        switch (errorCode) {
            case StreamMetadataTask.ERROR_BAD_URI:
            case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
                // Each such error overwrites the previous value, so lastBadHtml holds only the
                // most recent failing uri.
                this.activity.lastBadHtml = uri;
                return;
            default:
                return;

        }
    }
}
