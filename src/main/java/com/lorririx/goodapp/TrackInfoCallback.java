/*
 * Fills the activity's track-info fields from a TrackInfo lookup for one AudioItem and shows
 * dialog 2; title and description always come from the item, and artist, album and year come from
 * the lookup.
 */
package com.lorririx.goodapp;

final class TrackInfoCallback implements InfoListener {
	final Audio286073 activity;
	final AudioItem item;

	TrackInfoCallback (Audio286073 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title; 
		// A null TrackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist; 
			activity.trackInfoAlbum = trackInfo.album; 
			activity.trackInfoYear = trackInfo.year; 
		} else {
			activity.trackInfoArtist = ""; 
			activity.trackInfoAlbum = ""; 
			activity.trackInfoYear = ""; 
		} // else
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description; 
		activity.startRefreshAnimation();
		activity.showingTrackInfo = true; 
		activity.refreshRecyclerAdapter();
		activity.showDialog(2);
	} // onTrackInfo(TrackInfo trackInfo)

}
