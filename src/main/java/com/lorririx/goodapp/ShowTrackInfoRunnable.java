/*
 * Shows dialog 2 for one AudioItem using only the item's title and description. Before that, it
 * removes dialog 3, stops blinking and refreshes the list, and it blanks the artist, album, year
 * and shoutcast fields.
 */
package com.lorririx.goodapp;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio286073 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable (Audio286073 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.refreshRecyclerAdapter();
		activity.trackInfoTitle = item.title; 
		activity.trackInfoArtist = ""; 
		activity.trackInfoAlbum = ""; 
		activity.trackInfoYear = ""; 
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description; 
		activity.startRefreshAnimation();
		activity.showingTrackInfo = true; 
		activity.showDialog(2);
	}

}
