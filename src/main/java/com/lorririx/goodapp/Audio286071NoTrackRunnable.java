package com.lorririx.goodapp;

import android.widget.Toast;

/**
 * Runnable that dismisses Audio286071's loading dialog and shows the unable_to_get_track_info
 * string as a long toast.
 */
final class Audio286071NoTrackRunnable implements Runnable {
	final Audio286071 audio;

	Audio286071NoTrackRunnable(Audio286071 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio286071.cancelLoadingDlg);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
