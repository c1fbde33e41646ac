/*
 * Closes dialog 3 and shows a long toast saying the track info is unavailable; no activity field
 * changes.
 */
package com.lorririx.goodapp;

import android.widget.Toast;

final class Audio286077NoTrackRunnable implements Runnable {
	final Audio286077 activity;
	
	Audio286077NoTrackRunnable(Audio286077 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
