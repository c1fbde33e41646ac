/*
 * Fills the activity's track-info fields from the captured item alone, blanking artist, album,
 * year and Shoutcast text, then refreshes the list, sets showingTrackInfo and opens dialog 2 after
 * removing dialog 3.
 */
package com.lorririx.goodapp;

final class Audio286077AssetErrorRunnable implements Runnable {
	final Audio286077 activity;
	final AudioItem audioItem;
	
	Audio286077AssetErrorRunnable(Audio286077 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	/**
	 * Same result as a null info in onTrackInfo: only the title and description are kept and the
	 * other fields are blanked.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTitleBlink();
		activity.showRefreshMenu();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.refreshList();
		// The flag is set before showDialog, in the same order as the TrackInfo callback.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
