/*
 * Runs as a foreground IntentService. Each request resolves one cache map, either the registered
 * map or a private map read from the file, and applies three updates in order: downloaded flag,
 * file name, then status. The map is then saved to the same file. Any read, parse or write failure
 * leaves the action at ERROR.
 */
package com.lorririx.goodapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than the current one: KEY is marked
 * downloaded at PATH in the map for AUDIO_CACHE_FILENAME (the registered one, else the one read
 * from its file), and that map is written to the file. SAVED or ERROR echoes every request extra.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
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
		String filename = intent.getStringExtra("com.lorririx.goodapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.lorririx.goodapp.extra.KEY");
		String path = intent.getStringExtra("com.lorririx.goodapp.extra.PATH");
		String action = "com.lorririx.goodapp.AudioCacheUpdater.broadcast.ERROR";
		try {
			File file = getFileStreamPath(filename);
			// The registered map is preferred, so that its other entries and its status callback
			// see the update at once.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				// The private map is not registered and is dropped after the save. A missing file
				// starts from an empty index.
				map = new AudioCacheMap(null);
				if (file.exists()) {
					map.load(file);
				}
			}
			map.setDownloaded(key, true);
			// Only the last path component is stored; AudioCacheMap.getPath rebuilds the full path
			// under its own directory.
			map.setFileName(key, new File(path).getName());
			// The status goes last, so a status callback fires only once the flag and the file
			// name are already in place.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(file);
			action = "com.lorririx.goodapp.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
