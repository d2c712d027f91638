package com.cyvetra.mlringtoneoffilelengkap;

import android.widget.Toast;

final class Audio358623_TrackInfoErrorToast implements Runnable 
{
    final Audio358623 outer;

    Audio358623_TrackInfoErrorToast(Audio358623 paramAudio358622) {
        outer = paramAudio358622;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
