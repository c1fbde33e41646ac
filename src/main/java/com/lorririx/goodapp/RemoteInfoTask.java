/*
 * Fetches the tags of one remote track off the UI thread with MediaMetadataRetriever, then passes
 * the result, or null, to the listener given at construction.
 */
package com.lorririx.goodapp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file given by its URI, e.g. an http URL, and hands them to the listener on
 * the UI thread: null when the file has none or cannot be read.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final InfoListener listener;

	public RemoteInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers opens network URIs too; setDataSource(String) takes only a
			// local path.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			// Only uris[0] is read. An unreadable source throws a RuntimeException such as
			// IllegalArgumentException, which yields null.
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The retriever is released on every path, including after a failed setDataSource.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
