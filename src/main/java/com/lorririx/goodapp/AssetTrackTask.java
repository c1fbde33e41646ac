package com.lorririx.goodapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, opened by the screen with AssetManager.openFd, and hands them to
 * the listener on the UI thread: null when the file has none or cannot be read. The task closes
 * the descriptor.
 */
public class AssetTrackTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final InfoListener listener;

	public AssetTrackTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset is a stretch of the APK file, so the offset and length are passed on.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
