package com.cyvetra.mlringtoneoffilelengkap;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    TrackInfoErrorToast(final Audio358627 outerInstance) {
        outer = outerInstance;
    }

    @Override public void run() {
        // The progress dialog is removed first so it does not stay open under the long toast.
        outer.removeDialog(Audio358627.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio358627 outer;
}
