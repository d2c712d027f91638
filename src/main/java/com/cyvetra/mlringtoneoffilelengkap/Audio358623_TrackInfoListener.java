package com.cyvetra.mlringtoneoffilelengkap;

/**
 * This callback is bound to one item and forwards its metadata to the outer object.
 */
final class Audio358623_TrackInfoListener implements StreamMetadataTask.ItemCallback 
{
    final Audio358623 outer;
    final AudioItem item;

    Audio358623_TrackInfoListener(Audio358623 paramAudio358622, AudioItem paramAudioItem) {
        outer = paramAudio358622;
        item = paramAudioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Audio358623.showTrackInfo(outer, item, metadata);
    }

    @Override
    public final void onError(String error, int status) {
        // only the statuses -3 and -1 record the message
        if (status != -3 && status != -1) {
            return;
        }
        outer.lastBadHtml = error;
    }
}
