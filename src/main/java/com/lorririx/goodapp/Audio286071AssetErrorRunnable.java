/*
 * Runnable for Audio286071 that dismisses the loading dialog and resets track-info state, shows
 * only the item's title and description with artist, album, year and shoutcast left blank, then
 * opens the track-info dialog.
 */
package com.lorririx.goodapp;

final class Audio286071AssetErrorRunnable implements Runnable {
	final Audio286071 audio;
	final AudioItem item;

	Audio286071AssetErrorRunnable(Audio286071 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio286071.cancelLoadingDlg);
		Audio286071.clearTrackInfoState(this.audio);
		Audio286071.prepareTrackInfo(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio286071.updateTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio286071.trackInfoDlg);
	}
}
