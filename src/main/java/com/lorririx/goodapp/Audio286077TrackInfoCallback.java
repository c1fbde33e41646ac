/*
 * Turns a fetched TrackInfo, which may be null, into the activity's track-info fields. The title
 * and description always come from the item captured at construction, never from the info. The
 * list is then refreshed and showingTrackInfo is set before the dialog opens.
 */
package com.lorririx.goodapp;

final class Audio286077TrackInfoCallback implements InfoListener {
	final Audio286077 activity;
	final AudioItem audioItem;
	
	Audio286077TrackInfoCallback(Audio286077 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null info clears artist, album and year to
	 * empty strings instead of leaving the previous values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.stopTitleBlink();
		activity.trackInfoTitle = audioItem.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path never carries Shoutcast text, so the field is reset and a value left from an
		// earlier lookup is not shown.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		activity.showRefreshMenu();
		activity.showDialog(2);
	}

}
