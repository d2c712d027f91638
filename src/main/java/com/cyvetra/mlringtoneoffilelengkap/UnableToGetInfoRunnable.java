/*
 * Closes dialog 3 on the activity and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.cyvetra.mlringtoneoffilelengkap;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio358626 activity;

    UnableToGetInfoRunnable(Audio358626 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
