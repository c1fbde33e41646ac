package com.lorririx.goodapp;

/**
 * Receives the tags read by AssetTrackTask or RemoteInfoTask, on the UI thread.
 */
public interface InfoListener {
	/**
	 * @param trackInfo the file's tags, or null when it has none or cannot be read
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
