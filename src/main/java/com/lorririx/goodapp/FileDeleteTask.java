/*
 * Only the first path passed to execute is deleted, and File.delete's result, false for a missing
 * file or a failed delete, reaches the callback unchanged.
 */
package com.lorririx.goodapp;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and reports the result back on it
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected final void onPostExecute(Boolean success) {
		callback.onDeleteResult(success);
	}
}
