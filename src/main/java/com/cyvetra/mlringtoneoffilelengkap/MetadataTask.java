package com.cyvetra.mlringtoneoffilelengkap;

import android.os.AsyncTask;

/**
 * A background lookup for the track-info dialog. The screens hold the running one so they can
 * cancel it with interruption.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
