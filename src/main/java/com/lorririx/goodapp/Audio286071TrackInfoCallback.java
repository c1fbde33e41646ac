package com.lorririx.goodapp;

/**
 * InfoListener that fills Audio286071's track-info fields from the item and the returned
 * TrackInfo, refreshes the views, then opens the track-info dialog. Unlike the asset-error
 * runnable, it calls prepareTrackInfo after the fields are set and the views updated, just before
 * showDialog.
 */
final class Audio286071TrackInfoCallback implements InfoListener {
	final  Audio286071 audio;
	final AudioItem item;

	Audio286071TrackInfoCallback(Audio286071 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Runs even when trackInfo is null, so trackInfoDlg always opens once info is requested.
		this.audio.removeDialog(Audio286071.cancelLoadingDlg);
		Audio286071.clearTrackInfoState(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// With no TrackInfo, artist, album and year are set to empty strings, never left null.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio286071.updateTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		Audio286071.prepareTrackInfo(this.audio);
		this.audio.showDialog(Audio286071.trackInfoDlg);
	}
}
