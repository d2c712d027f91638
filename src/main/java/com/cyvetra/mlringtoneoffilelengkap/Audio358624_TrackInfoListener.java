package com.cyvetra.mlringtoneoffilelengkap;

final class Audio358624_TrackInfoListener implements StreamMetadataTask.ItemCallback {
    final Audio358624 audio;
    final AudioItem item;

    Audio358624_TrackInfoListener(Audio358624 audio, AudioItem audioitem) {
        super();
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata loadResult) {
        Audio358624.showTrackInfo(audio, item, loadResult);
    }

    @Override
    public final void onError(String html, int httpResponse) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. All other failure codes are
        // ignored.
        switch (httpResponse) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
