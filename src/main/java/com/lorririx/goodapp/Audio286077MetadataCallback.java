/*
 * Receives a MetadataTask's outcome for one item. A load forwards that item and the ShoutcastInfo
 * to the activity's showTrackInfo, while an error may only overwrite the activity's lastBadHtml.
 */
package com.lorririx.goodapp;

/**
 * Shows metadata for the given item on the given activity. Errors change nothing but the stored
 * text.
 */
final class Audio286077MetadataCallback implements MetadataTask.PlaylistListener {
	final Audio286077 activity;
	final AudioItem audioItem;
	
	Audio286077MetadataCallback(Audio286077 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo info) {
		// The item captured at construction is shown, not whatever is current now.
		activity.showTrackInfo(audioItem, info);
	}

	@Override
	public final void onError(String badHtml, int code) {
		// the response text is kept only for error codes -3 and -1
		if (code != -3 && code != -1)
			return;
		// A later qualifying error replaces any text stored earlier.
		activity.lastBadHtml = badHtml;
	}


}
