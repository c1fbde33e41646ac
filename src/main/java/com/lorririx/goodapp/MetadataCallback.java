/*
 * Ties one MetadataTask result to the screen and the item it was started for; a loaded result,
 * null included, goes to showTrackInfo with that item.
 */
package com.lorririx.goodapp;

final class MetadataCallback implements MetadataTask.PlaylistListener {
	final Audio286070 audio;
	final AudioItem item;

	MetadataCallback(Audio286070 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		this.audio.showTrackInfo(this.item, result);
    }

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the activity; every other error is
		// dropped.
		if ((errorCode == -3) || (errorCode == -1))
			this.audio.lastHtml = html;
    }
}
