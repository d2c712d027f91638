/*
 * A Runnable that dismisses the outer activity's dialog 3 and then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.widget.Toast;

final class Audio358623_TrackInfoErrorToast implements Runnable 
{
    final Audio358623 outer;

    Audio358623_TrackInfoErrorToast(Audio358623 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
