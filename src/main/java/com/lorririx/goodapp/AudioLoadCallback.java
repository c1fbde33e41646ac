/*
 * Receives the outcome of a MetadataTask lookup for one AudioItem and passes it to the Audio286073
 * activity: a result goes to showTrackInfo, while an error only records the returned HTML.
 */
package com.lorririx.goodapp;

final class AudioLoadCallback implements MetadataTask.PlaylistListener {
	final Audio286073 activity;
	final AudioItem item;

	AudioLoadCallback (Audio286073 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String metadataHtml, int responseCode) {
		// Only codes -3 and -1 store the HTML in lastMetadataHtml; any other code is ignored.
		switch (responseCode) {
			case -3 :
			case -1 :
			{
				activity.lastMetadataHtml = metadataHtml;
			}
			break;
		default :
			break;
		}
	}

}
