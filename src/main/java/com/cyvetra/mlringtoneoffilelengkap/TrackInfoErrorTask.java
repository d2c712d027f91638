package com.cyvetra.mlringtoneoffilelengkap;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio358625 audio;
	
	TrackInfoErrorTask(final Audio358625 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// The progress dialog is dismissed before the error toast is shown.
		audio.removeDialog(Audio358625.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
