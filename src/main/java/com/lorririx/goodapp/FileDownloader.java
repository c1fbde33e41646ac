/*
 * Downloads a file named by an intent's extras on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the extras. downloadFile resolves the target
 * file, holds a Wi-Fi lock and hands the transfer to DownloadHelper with a ProgressCallback. A
 * DOWNLOADED, ERROR or CANCELLED broadcast follows. A CANCEL intent is acted on at once in
 * onStartCommand on the main thread, which sets the shared volatile flags the worker reads. Every
 * broadcast copies the request's extras so receivers can match it to their request.
 */
package com.lorririx.goodapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * The callback of the running download; onStartCommand and onDestroy set its flag from the
	 * main thread.
	 */
	volatile ProgressCallback progressListener;

	LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled;

	/**
	 * The URI and timestamp of the current request, written by the worker and read in
	 * onStartCommand to decide whether a cancel applies.
	 */
	private volatile String fromUri;

	private volatile long timestamp;

	/**
	 * Turns DownloadHelper progress into PROGRESS broadcasts and carries the per-download cancel
	 * flag back to the helper.
	 */
	private final class ProgressCallback implements DownloadHelper.ProgressListener {
		volatile boolean cancelled;
		private Intent mIntent;
		private String mFromUri;
		private long mTotalBytes;

		ProgressCallback(String fromUri, Intent intent) {
			mFromUri = fromUri;
			mIntent = intent;
		}

		@Override
		public void setTotalBytes(long totalBytes) {
			mTotalBytes = totalBytes;
		}

		@Override
		public boolean onProgress(long bytes) {
			if (!cancelled) {
				broadcastProgress(mFromUri, bytes, mTotalBytes, mIntent);
			}
			// Returns the cancel flag to the helper; once it is set, no further progress broadcast
			// is sent.
			return cancelled;
		}

		// Bytes between progress reports: 5% of the total, at least 2 MiB
		@Override
		public int getProgressInterval() {
			// For a 100 MiB total this gives 5 MiB; for 10 MiB, 5% is 0.5 MiB, so the 2 MiB floor
			// wins, as it does for a total of 0.
			return Math.max((int) (mTotalBytes * 0.05), 1024 * 1024 * 2);
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns null when either argument is null or an IOException ends the download. An existing
	 * file with overwrite false is returned untouched, with no download or broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptedContentTypes,
			Collection<String> unacceptableContentTypes, boolean overwrite, Intent intent) {
		File file = null;
		if (fromUri != null && toPath != null) {
			file = new File(toPath);
			if (file.isDirectory()) {
				// A directory target gets a file name guessed from the URI; with no name the
				// IllegalArgumentException escapes onHandleIntent.
				String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
				if (guessedFileName != null)
					file = new File(file, guessedFileName);
				else
					throw new IllegalArgumentException(
							getString(R.string.unable_to_determine_filename));
			}
			if (overwrite || !file.exists()) {
				WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(
						Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
						"Andromo-FileDownloader");
				try {
					if (lock != null) {
						// Not counted, so the one release in finally frees the lock.
						lock.setReferenceCounted(false);
						try {
							lock.acquire();
						} catch (UnsupportedOperationException e) {
							// Failing to take the lock is only logged, and the download goes ahead
							// without it.
							e.printStackTrace();
						}
					}
					String absoluteToPath = file.getAbsolutePath();
					broadcastDownloading(fromUri, absoluteToPath, intent);

					// Do the download
					progressListener = new ProgressCallback(fromUri, new Intent(intent));
					DownloadHelper.download(fromUri, file, acceptedContentTypes, unacceptableContentTypes,
							progressListener);
				} catch (IOException e) {
					e.printStackTrace();
					// Null stops onHandleIntent from sending DOWNLOADED; the error broadcast
					// carries the exception message.
					file = null;
					broadcastError(fromUri, e.getMessage(), intent);
				} finally {
					// isHeld avoids releasing a lock that acquire failed to take.
					if (lock != null && lock.isHeld())
						lock.release();
				}
			}
		}
		return file;
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.lorririx.goodapp.FileDownloader.broadcast.CANCELLED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			resultIntent.putExtras(intent);
		resultIntent.putExtra("com.lorririx.goodapp.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(resultIntent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.lorririx.goodapp.FileDownloader.broadcast.DOWNLOADING");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			resultIntent.putExtras(intent.getExtras());
		resultIntent.putExtra("com.lorririx.goodapp.extra.FROM_URI", fromUri);
		resultIntent.putExtra("com.lorririx.goodapp.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(resultIntent);
	}

	private void broadcastError(String fromUri, String message, Intent intent) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.lorririx.goodapp.FileDownloader.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			resultIntent.putExtras(intent.getExtras());
		resultIntent.putExtra("com.lorririx.goodapp.extra.FROM_URI", fromUri);
		resultIntent.putExtra("com.lorririx.goodapp.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(resultIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
			Intent intent) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.lorririx.goodapp.FileDownloader.broadcast.PROGRESS");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			resultIntent.putExtras(intent.getExtras());
		resultIntent.putExtra("com.lorririx.goodapp.extra.FROM_URI", fromUri);
		resultIntent.putExtra("com.lorririx.goodapp.extra.PROGRESS_BYTES", progressBytes);
		resultIntent.putExtra("com.lorririx.goodapp.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(resultIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Destroying the service mid-download sets both flags, so the transfer is told to stop and
		// onHandleIntent reports CANCELLED.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand; its queued copy downloads nothing.
		if ("com.lorririx.goodapp.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra("com.lorririx.goodapp.extra.FROM_URI");
		// A missing timestamp becomes 0, which onStartCommand treats as matching any cancel.
		timestamp = intent.getLongExtra("com.lorririx.goodapp.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.lorririx.goodapp.extra.TO_PATH");
		String acceptedContentTypes = intent.getStringExtra("com.lorririx.goodapp.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableContentTypes = intent
				.getStringArrayListExtra("com.lorririx.goodapp.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.lorririx.goodapp.extra.OVERWRITE", true);
		if (fromUri != null && toPath != null) {
			File result = downloadFile(fromUri, toPath, acceptedContentTypes,
					unacceptableContentTypes, overwrite, intent);
			// Checked after the download returns, so a cancelled request reports CANCELLED even if
			// a file came back.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
				return;
			}
			if (result != null)
				broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
		} else
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.lorririx.goodapp.FileDownloader.broadcast.DOWNLOADED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			resultIntent.putExtras(intent.getExtras());
		resultIntent.putExtra("com.lorririx.goodapp.extra.FROM_URI", fromUri);
		resultIntent.putExtra("com.lorririx.goodapp.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(resultIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.lorririx.goodapp.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.lorririx.goodapp.extra.FROM_URI");
				long timestampParam = intent.getLongExtra("com.lorririx.goodapp.extra.TIMESTAMP", 0);
				// A cancel applies unless both timestamps are set and it is older: for a running
				// timestamp of 1000, a cancel stamped 900 is ignored, while 0, 1000 or 1200 match.
				boolean matchesTimestamp = ((timestampParam == 0) || (timestamp == 0) || (timestampParam >= timestamp));
				// A null URI cancels whatever is running, an empty one cancels nothing, and any
				// other must equal the current URI.
				if (fromUri == null
						|| (fromUri.length() > 0 && fromUri.equals(this.fromUri)
								&& matchesTimestamp)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(this.fromUri, intent);
					// Stopping the service leads to onDestroy, which sets the same flags again.
					stopSelf();
				}
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent later discards it.
		return super.onStartCommand(intent, flags, startId);
	}
}
