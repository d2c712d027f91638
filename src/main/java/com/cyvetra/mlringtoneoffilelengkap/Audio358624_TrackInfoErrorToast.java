/*
 * A Runnable for an Audio358624 activity that clears dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.widget.Toast;

final class Audio358624_TrackInfoErrorToast implements Runnable {
    final Audio358624 audio;

    Audio358624_TrackInfoErrorToast(Audio358624 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the long toast so the two do not overlap.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
