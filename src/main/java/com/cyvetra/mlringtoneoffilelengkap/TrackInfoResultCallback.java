package com.cyvetra.mlringtoneoffilelengkap;

/**
 * Forwards load results and some status strings to the activity.
 */
final class TrackInfoResultCallback implements StreamMetadataTask.ItemCallback {

    final AudioItem item;
    final Audio358626 activity;

    TrackInfoResultCallback(Audio358626 audio358626, AudioItem audioItem) {
        this.activity = audio358626;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata loadResult) {
        activity.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String badHtml, int type) {
        // Only types -3 and -1 store badHtml on the activity; every other type is ignored.
        switch (type) {
            case -3:
            case -1:
                this.activity.lastBadHtml = badHtml;
                return;
            default:
                return;

        }
    }
}
