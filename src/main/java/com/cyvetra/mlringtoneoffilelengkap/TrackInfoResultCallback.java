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
    public final void onMetadataLoaded(StreamMetadata loadResult) {
        activity.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only error codes -3 and -1 store the uri on the activity; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = uri;
                return;
            default:
                return;

        }
    }
}
