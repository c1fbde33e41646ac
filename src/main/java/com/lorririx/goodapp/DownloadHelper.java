/*
 * Streams one HTTP response body into a local file, checking the status and the content type
 * before any byte is written. Data flows from the connection in 8 KB chunks to the file. The
 * listener is told the expected length once, then polled at its interval, where it can stop the
 * copy. The connection is always disconnected, and a copy that did not finish deletes the file.
 */
package com.lorririx.goodapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class DownloadHelper {
	public interface ProgressListener {
		void setTotalBytes(long totalBytes);

		// Returns true to stop the download
		boolean onProgress(long bytes);

		// Bytes between two onProgress calls; read after setTotalBytes
		int getProgressInterval();
	}

	/**
	 * Fetches fromUri into file over HTTP, asking for acceptedContentTypes in the Accept header.
	 * An answer other than 2xx, or one whose content type is in unacceptableContentTypes, throws
	 * an IOException before the file is written. Returns false when the listener stops the
	 * download; a stopped or failed download leaves no partial file behind.
	 */
	public static boolean download(String fromUri, File file, String acceptedContentTypes,
			Collection<String> unacceptableContentTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptedContentTypes != null) {
				connection.setRequestProperty("Accept", acceptedContentTypes);
			}
			int code = connection.getResponseCode();
			// Integer division keeps only the status class: 204 / 100 is 2 and passes, while 304
			// and 404 give 3 and 4 and throw.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			// Parameters such as "; charset=UTF-8" are not part of the type.
			String contentType = connection.getContentType();
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptableContentTypes != null && unacceptableContentTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
			}
			// getContentLength gives -1 when the server sends no length, so the listener may be
			// told -1 here.
			listener.setTotalBytes(connection.getContentLength());
			int interval = listener.getProgressInterval();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					// Reports once at least interval bytes have arrived since the last report:
					// with interval 10000 and every read filling the 8192-byte buffer, reports
					// fall at 16384, 32768 and so on.
					if (bytes - reported >= interval) {
						reported = bytes;
						if (listener.onProgress(bytes)) {
							return false;
						}
					}
				}
				complete = true;
			} finally {
				out.close();
				in.close();
				if (!complete) {
					file.delete();
				}
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}
}
