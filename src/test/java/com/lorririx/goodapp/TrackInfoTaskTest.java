/*
 * Tests MetadataTask, AssetTrackTask and RemoteInfoTask by running each task, waiting on its
 * future, then idling the main looper so its result reaches this class as listener, and each
 * callback adds an entry to calls. A local HttpServer serves a status page whose HTTP status and
 * body each test sets beforehand. Tags for assets and remote files are registered with
 * ShadowMediaMetadataRetriever under the exact data source each task is expected to open. A new
 * server is started before each test and stopped after it.
 */
package com.lorririx.goodapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The tasks run on AsyncTask's own executor; the main looper is paused, so idling it delivers
 * onPostExecute. A local server plays the Shoutcast server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest implements MetadataTask.PlaylistListener, InfoListener {
	/**
	 * The callbacks add entries in arrival order, so a test can compare the whole sequence, nulls
	 * included.
	 */
	private final List<Object> calls = new ArrayList<>();
	private HttpServer server;
	private int status;
	private String page;

	@Before
	public void startServer() throws Exception {
		// Port 0 makes the system pick a free port, which stream() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// status and page are read on each request, so a test may change them between tasks.
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Override
	public void onLoaded(ShoutcastInfo info) {
		calls.add(info);
	}

	@Override
	public void onError(String html, int code) {
		calls.add(code + " " + html);
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		// Tags are flattened to "artist/album/year", or null when no info came, so results compare
		// as strings.
		calls.add(info == null ? null : info.artist + "/" + info.album + "/" + info.year);
	}

	private String stream() {
		// The server answers only /7.html, so a task given this stream address must derive the
		// status page on the same host and port to get any data.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Waits up to 10 s for the background work, then idles the looper so the waiting
		// onPostExecute runs.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void metadataTaskReadsTheStatusPage() throws Exception {
		status = 200;
		// The six numbers come first and the song title follows; the title itself contains a
		// comma, so everything after the sixth field must stay together as "Band - Song, Part 2".
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Band - Song, Part 2</body></html>";
		finish(new MetadataTask(this).execute(stream()));
		assertEquals(1, calls.size());
		ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
		assertEquals("Band - Song, Part 2", info.getSongTitle());
		assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(info.currentListeners, info.serverStatus,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
	}

	@Test
	public void metadataFailuresGiveThePageAndACodeThenNoInfo() throws Exception {
		status = 404;
		page = "<html>Not here</html>";
		finish(new MetadataTask(this).execute(stream()));
		status = 200;
		page = "<html><body>Welcome, listener</body></html>";
		finish(new MetadataTask(this).execute(stream()));
		finish(new MetadataTask(this).execute("no uri"));
		// Each failure gives an error entry followed by a null: code -1 with the page for the 404,
		// -3 with the page for a body lacking the comma list, and -2 with a null page for the text
		// that is not a URI.
		assertEquals(Arrays.asList("-1 <html>Not here</html>", null, "-3 <html><body>Welcome, listener</body></html>", null,
				"-2 null", null), calls);
	}

	@Test
	public void cancelledMetadataTaskCallsNeither() throws Exception {
		status = 200;
		page = "<body>1,1,1,1,1,1,Song</body>";
		MetadataTask task = new MetadataTask(this);
		task.execute(stream()).get(10, TimeUnit.SECONDS);
		// The result waits on the paused main looper, as when the user cancels the dialog.
		task.cancel(true);
		shadowOf(getMainLooper()).idle();
		assertTrue(calls.isEmpty());
	}

	private AssetFileDescriptor asset(String... tags) throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		// The temporary file holds 64 zero bytes: the stretch from 16 to 64 stands in for the
		// asset, with 16 bytes in front of it.
		Files.write(file.toPath(), new byte[64]);
		// An asset is a stretch of the APK: it starts past the file's beginning.
		AssetFileDescriptor descriptor = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 48);
		// Tags are registered under the descriptor with offset 16 and length 48, so a task that
		// opens the whole file instead of that stretch finds none.
		tag(DataSource.toDataSource(descriptor.getFileDescriptor(), 16, 48), tags);
		return descriptor;
	}

	private static void tag(DataSource source, String... tags) {
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
				MediaMetadataRetriever.METADATA_KEY_YEAR };
		// Tags go to artist, album and year in that order; with fewer tags the remaining keys stay
		// unset, and asset() with none registers nothing.
		for (int i = 0; i < tags.length; i++) {
			ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
		}
	}

	@Test
	public void tasksDeliverTheTagsOfTheirSource() throws Exception {
		finish(new AssetTrackTask(this).execute(asset("Asset Band", "First", "1999")));
		String uri = "http://files.example.com/tagged.mp3";
		// The remote source is keyed by the URI with no headers, which is how the task is expected
		// to open it.
		tag(DataSource.toDataSource(uri, Collections.<String, String>emptyMap()), "Remote Band", "Second", "2005");
		finish(new RemoteInfoTask(this).execute(uri));
		assertEquals(Arrays.asList("Asset Band/First/1999", "Remote Band/Second/2005"), calls);
	}

	@Test
	public void sourceWithoutTagsOrUnreadableGivesNull() throws Exception {
		// This URI was never tagged, so the task is expected to deliver null.
		finish(new RemoteInfoTask(this).execute("http://files.example.com/untagged.mp3"));
		AssetFileDescriptor broken = asset();
		// A retriever given this source throws, and the task is expected to turn that failure into
		// a null result instead of crashing.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(), 16, 48),
				new IllegalArgumentException("not audio"));
		finish(new AssetTrackTask(this).execute(broken));
		assertEquals(Arrays.asList(null, null), calls);
	}
}
