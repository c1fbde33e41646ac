/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.lorririx.goodapp;

import android.widget.Toast;

final class Audio286074NoTrackRunnable
    implements Runnable {

    final Audio286074 activity;

    Audio286074NoTrackRunnable(Audio286074 audioActivity) {
        activity = audioActivity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
