/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.lorririx.goodapp;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio286073 activity; 

	UnableToGetTrackInfoRunnable (Audio286073 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}

}
