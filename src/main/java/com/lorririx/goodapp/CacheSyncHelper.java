/*
 * Declares the calls a screen uses to update the cache index, each addressed by an item key, and a
 * callback type that reports a key with its new status.
 */
package com.lorririx.goodapp;

// What the screens keep in sync with the audio cache: the index file, and each item's flag, status and position
public interface CacheSyncHelper {
	interface CacheStatusCallback {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setCurrentFile(String filename);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemProgress(String key, int progress);

	void setItemFlag(String key, boolean flag);

	boolean startDownload(String uri);

	boolean isTracked(String key);

	boolean isCached(String key);
}
