/*
 * Runnable that closes dialog 3 on the given Audio286070, resets its track-info state, fills only
 * the title and description from the item with the other fields blank, refreshes the views and
 * opens dialog 2.
 */
package com.lorririx.goodapp;

final class AssetErrorRunnable implements Runnable {
	final Audio286070 audio;
	final AudioItem item;

	AssetErrorRunnable(Audio286070 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio286070.clearTrackInfoState(this.audio);
		Audio286070.prepareTrackInfo(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio286070.updateTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
    }
}
