/*
 * Answers a load request with exactly one of three local broadcasts: FILE_NOT_FOUND when the index
 * file is absent, LOADED once the parsed map is registered, and ERROR when reading or parsing
 * fails.
 */
package com.lorririx.goodapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file from the app's private files into a new map and registers it with
 * AudioCacheService under the file name before it broadcasts LOADED. Every answer echoes the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.lorririx.goodapp.extra.FILENAME");
		// The name is resolved inside the app's private files directory.
		File file = getFileStreamPath(filename);
		String action = "com.lorririx.goodapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		if (file.exists()) {
			// The map has no delete listener. It is registered only after a complete read, so a
			// half-read file never replaces a registered map.
			AudioCacheMap map = new AudioCacheMap(null);
			try {
				map.load(file);
				AudioCacheService.registerCache(filename, map);
				action = "com.lorririx.goodapp.AudioCacheLoader.broadcast.LOADED";
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
				action = "com.lorririx.goodapp.AudioCacheLoader.broadcast.ERROR";
			}
		}
		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra is what lets a receiver match the answer to its own request.
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
