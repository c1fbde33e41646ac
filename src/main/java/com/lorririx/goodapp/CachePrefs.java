/*
 * Derives both caching switches from the external storage state alone, read fresh on every call,
 * so the two methods always give the same answer.
 */
package com.lorririx.goodapp;

import android.os.Environment;

public class CachePrefs {
	// The cache directory is on external storage, so caching works only while it is mounted.
	public static boolean isCachingEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// No setting turns it off: a queued download is started again whenever caching works.
	public static boolean isAutoDownloadEnabled() {
		return isCachingEnabled();
	}
}
