/*
 * Holds one stream's listener counts, bitrate and song title, with one shared empty instance.
 */
package com.lorririx.goodapp;

/**
 * A live stream's Shoutcast status, as MetadataTask reads it from the server's status page.
 * empty() is a sentinel that the screens compare by identity: it stands for a stream whose status
 * was not fetched, and they show no status for it.
 */
public class ShoutcastInfo {
	/**
	 * Its title is the empty string, so getSongTitle never returns null, even for the sentinel.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	public int currentListeners;
	// 1 while the server has a source on air, 0 otherwise.
	public int serverStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private final String songTitle;

	public ShoutcastInfo(String songTitle) {
		this.songTitle = songTitle;
	}

	/**
	 * Never null; empty when the server names no song.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}
}
