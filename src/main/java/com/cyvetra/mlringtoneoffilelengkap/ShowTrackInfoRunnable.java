/*
 * Closes dialog 3, clears the activity's pending track-info lookup, copies one AudioItem's title
 * and description into its track-info fields and opens dialog 2.
 */
package com.cyvetra.mlringtoneoffilelengkap;

final class ShowTrackInfoRunnable implements Runnable {

    AudioItem item;
    Audio358626 activity;

    ShowTrackInfoRunnable(Audio358626 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        // The other fields are blanked so that values from an earlier track don't show for this
        // item.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scrolling starts again at the top before the dialog opens.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
