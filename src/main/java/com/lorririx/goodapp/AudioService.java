package com.lorririx.goodapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of whichever screen asked. The playlist managers tell it about loaded and
 * expanded playlists through the static hooks below.
 */
public class AudioService extends Service {

	/**
	 * The player state. Its name travels in the STATE extra and is read back with valueOf.
	 */
	public enum State {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	/**
	 * Called on a manager's worker thread after a fresh playlist was loaded, before the broadcast.
	 * The player (issue 3) updates a running service here.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
	}

	/**
	 * Called on a manager's worker thread after an expansion, with the playlist from before the
	 * expansion. The player (issue 3) updates a running service here.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
