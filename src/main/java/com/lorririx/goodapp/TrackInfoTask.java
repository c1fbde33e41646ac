/*
 * Base for the background tasks that fetch track tags, with two shared helpers: one reads the tags
 * and one releases the retriever.
 */
package com.lorririx.goodapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The task behind the track-info dialog. A screen keeps the running one in trackInfoTask and
 * cancels it when the dialog is cancelled or the screen is destroyed; a cancelled task calls its
 * listener no more. Listeners are called on the UI thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Reads artist, album and year from a retriever whose data source is set. Returns null when
	 * the file has none of the three.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A file with only a year tag still yields an object, whose artist and album are null.
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// A failed release is only logged, so callers can call this from a finally block
			// without handling a checked exception.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
