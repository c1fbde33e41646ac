package com.lorririx.goodapp;

import android.widget.Toast;

/**
 * {@link Runnable} that reports a failure to get the track info.
 */
final class Audio286075ErrorTask implements Runnable {
    final Audio286075 owner;
    Audio286075ErrorTask(Audio286075 owner) {
        this.owner = owner;
    }
    /**
     * Only the fetching dialog is removed; no track-info fields or flags change.
     */
    @Override
    public final void run() {
        // Dialog 3 is the "fetching track info" dialog:
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
