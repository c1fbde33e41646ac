/*
 * Holds one cache entry's mutable state as public fields; a fresh item, from empty or new, is
 * uncached, with an empty file name, status NONE and position 0.
 */
package com.lorririx.goodapp;

// One entry of the audio cache index, keyed by the track's uri
public class CacheItem {
	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	// True while the downloaded file is kept in the cache directory
	public boolean cached;
	// Name of the cached file inside the cache directory
	public String fileName = "";
	public Status status = Status.NONE;
	// Stored playback position
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
