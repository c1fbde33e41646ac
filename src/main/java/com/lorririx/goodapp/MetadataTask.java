/*
 * Fetches a status page on the AsyncTask worker thread, parses it there, and reports on the main
 * thread through one listener. The page text and the error code are fields written in
 * doInBackground and read in onPostExecute, the only state the two steps share. AsyncTask runs
 * onPostExecute after doInBackground returns, so both fields are set by then.
 */
package com.lorririx.goodapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's server, into a
 * ShoutcastInfo. The page body is a comma list: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate and song title; the title may itself hold commas.
 * <p>
 * The listener is called on the UI thread, and not at all once the task is cancelled. A failure
 * calls onError with the page and a code, then onLoaded with null, so that the screen still
 * replaces its progress dialog with the stream's info (title only). The codes:
 * <ul>
 * <li>-1: the server answered with an HTTP error, e.g. 404; the page is its error page, or null
 * when it sent none.</li>
 * <li>-2: no page could be read (a bad URI, no connection); the page is null.</li>
 * <li>-3: the page is not a status list.</li>
 * </ul>
 * The screens keep the page for -1 and -3, the codes that come with one.
 */
public class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {
	/**
	 * Takes the text between the first body tags, across lines and in any letter case; the lazy
	 * group stops at the first closing tag, and with no match parse uses the whole page.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public interface PlaylistListener {
		void onLoaded(ShoutcastInfo info);

		void onError(String html, int code);
	}

	private final PlaylistListener listener;
	// Set on the worker thread for onPostExecute when the page gives no info.
	private String html;
	/**
	 * Stays 0 unless a failure sets -1, -2 or -3; it is read only when the result is null.
	 */
	private int errorCode;

	public MetadataTask(PlaylistListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		try {
			// The page sits at the root of the stream's server: http://host:8000/;stream.mp3 gives
			// http://host:8000/7.html.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// A Shoutcast server sends the page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any status other than 200, even another 2xx such as 204, is handled as an HTTP
				// error with code -1.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					InputStream error = connection.getErrorStream();
					html = error != null ? read(error) : null;
					errorCode = -1;
					return null;
				}
				html = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			html = null;
			errorCode = -2;
			return null;
		}
		// Parsing happens here on the worker thread, so onPostExecute only hands the result on.
		ShoutcastInfo info = parse(html);
		if (info == null) {
			errorCode = -3;
		}
		return info;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onError(html, errorCode);
		}
		// onLoaded runs for every result, so a listener sees null there only right after onError.
		listener.onLoaded(info);
	}

	/**
	 * Drains the stream into memory and decodes it as UTF-8, whatever charset the server names;
	 * the stream is closed even when a read throws.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Returns null when the body is not seven comma-separated values with six numbers first.
	 */
	private static ShoutcastInfo parse(String page) {
		Matcher body = BODY.matcher(page);
		// The limit 7 makes split stop after six commas, so the page "5,1,9,32,5,128,A, B" gives
		// the title "A, B"; fewer than six commas gives fewer than 7 values and null.
		String[] values = (body.find() ? body.group(1) : page).trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			// The title is kept untrimmed; only the six numbers are trimmed before parsing.
			ShoutcastInfo info = new ShoutcastInfo(values[6]);
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.serverStatus = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
