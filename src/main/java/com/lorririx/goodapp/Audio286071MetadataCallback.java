/*
 * Listener that passes the fetched ShoutcastInfo and the item to Audio286071.showTrackInfo; on
 * error code -3 or -1 it keeps the returned html in lastFetchedHtml and ignores other codes.
 */
package com.lorririx.goodapp;

final class Audio286071MetadataCallback implements MetadataTask.PlaylistListener {
	final Audio286071 audio;
	final AudioItem item;

	Audio286071MetadataCallback(Audio286071 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1))
			this.audio.lastFetchedHtml = html;
	}
}
