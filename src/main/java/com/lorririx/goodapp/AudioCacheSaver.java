/*
 * Persists a map that AudioCacheService already holds under the FILENAME extra. A missing map and
 * a failed write both produce ERROR. Unlike the loader, the answer carries only FILENAME rather
 * than every request extra.
 */
package com.lorririx.goodapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * private files, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it enters the foreground at once.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.lorririx.goodapp.extra.FILENAME");
		// Only a registered map can be saved; the file is never read here.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String action = "com.lorririx.goodapp.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			try {
				// save holds the map's lock while writing, so concurrent changes wait until the
				// file is complete.
				map.save(getFileStreamPath(filename));
				action = "com.lorririx.goodapp.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME is the only extra on the answer; receivers must match requests by it.
		resultIntent.putExtra("com.lorririx.goodapp.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
