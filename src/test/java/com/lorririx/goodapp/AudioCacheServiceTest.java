/*
 * Runs AudioCacheService and FileDownloader the way the screens do, against an HttpServer on the
 * loopback address that serves a song, a 404, an HTML page and a response held back halfway.
 * Services are started with app.startService, and pump() then creates and starts them by hand
 * through Robolectric controllers kept in running. Their local broadcasts land in received, and
 * await() polls for them. cache() reaches the live service through its binder for direct method
 * calls and state checks. Cases cover downloads, cache hits, deletes, errors, cancels, and saving,
 * loading and merging the index files.
 */
package com.lorririx.goodapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// The audio cache as the screens use it: intents and public methods of AudioCacheService against a local file host
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every action and extra name the services use.
	 */
	private static final String X = "com.lorririx.goodapp.";
	/**
	 * 20000 bytes, filled in setUp from a fixed seed, so every run serves the same song and the
	 * byte-for-byte compare means something.
	 */
	private static final byte[] SONG = new byte[20000];
	/**
	 * One mebibyte, 1048576 bytes, used to size the slow response.
	 */
	private static final int MIB = 1024 * 1024;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, so a second start of the same class reuses the instance
	 * the first start created.
	 */
	private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
	/**
	 * Broadcasts not yet consumed, in arrival order. await() removes each match it returns.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Holds the slow response partway until a case, or tearDown, counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counts hits on the song path, so a cache hit can be shown to make no second request.
	 */
	private final AtomicInteger songRequests = new AtomicInteger();
	/**
	 * Written on a server thread and read on the test thread, so it is volatile.
	 */
	private volatile String acceptHeader;
	private HttpServer server;
	/**
	 * Grows with each start command, giving every start its own id as the system would.
	 */
	private int startId;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException {
		// External storage is reported as mounted before any service starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new java.util.Random(7).nextBytes(SONG);
		// Port 0 lets the OS pick a free port; url() reads back the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			songRequests.incrementAndGet();
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			answer(exchange, 200, "audio/mpeg", SONG);
		});
		server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", "not here".getBytes()));
		server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=UTF-8", "<html></html>".getBytes()));
		// Sends a little over 2 MiB, then waits for the test before sending the rest of 5 MiB.
		server.createContext("/slow.mp3", exchange -> {
			// The declared length is 5 MiB, and the two writes add up to exactly that: (2 MiB +
			// 8192) + (3 MiB − 8192). The first part is large enough that the downloader reports
			// progress while the handler is still held.
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 5 * MIB);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[2 * MIB + 8192]);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[3 * MIB - 8192]);
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		// A cached pool lets the held slow handler block its own thread without stalling the other
		// paths.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR",
				"AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
				"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"}) {
			filter.addAction(X + action);
		}
		// LocalBroadcastManager matches categories, so intents carrying CATEGORY_DEFAULT reach
		// this receiver only because the filter lists that category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Releasing the latch first frees any handler still held, so the server can stop without
		// waiting up to 10 s.
		release.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<?> controller : running.values()) {
			controller.destroy();
		}
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is sent before the body, so the client sees a complete, sized response and
		// then the exchange is closed.
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(String action, String uri) {
		// An explicit intent to AudioCacheService whose action is built from the prefix. The URI
		// extra may be null, as it is for START.
		app.startService(new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "extra.FROM_URI", uri));
	}

	// Does the system's part: creates each started service once and hands it its start intents
	private void pump() throws Exception {
		Intent intent;
		// Drains every start the shadow application queued, including starts the services make
		// while they run, since each round asks again.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<?> controller = running.get(type);
			if (controller == null) {
				controller = Robolectric.buildService(type, intent).create();
				running.put(type, controller);
			}
			// withIntent and the rising startId give each start its own command, the way the
			// system delivers repeated starts.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		// Idling the main looper delivers work posted to it, such as the local broadcasts queued
		// by the services.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the services and the main looper until a broadcast whose action ends so arrives
	private Intent await(String action) throws Exception {
		// At most 1000 rounds with a 10 ms sleep each, so roughly ten seconds or more before it
		// fails.
		for (int i = 0; i < 1000; i++) {
			pump();
			for (Intent intent : received) {
				if (intent.getAction().endsWith(action)) {
					// The match is removed, so a later await for the same action needs a new
					// broadcast. Returning straight away leaves the loop before the list it
					// iterates can complain of the change.
					received.remove(intent);
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No broadcast " + action);
	}

	// The service as a screen gets it, through the binder
	private AudioCacheService cache() throws Exception {
		if (!running.containsKey(AudioCacheService.class)) {
			send("START", null);
			pump();
		}
		// onBind(null) gives the ServiceBinder, and its serviceRef leads to the running instance,
		// as a bound screen would get it.
		return (AudioCacheService) ((ServiceBinder) ((Service) running.get(AudioCacheService.class).get()).onBind(null)).serviceRef.get();
	}

	private String download(String uri) throws Exception {
		send("DOWNLOAD", uri);
		// The DOWNLOADED broadcast must name the requested URI, and its TO_PATH extra is the
		// cached file.
		Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(X + "extra.FROM_URI"));
		return downloaded.getStringExtra(X + "extra.TO_PATH");
	}

	@Test
	public void downloadWritesTheFileToTheCacheAndASecondDownloadFindsItThere() throws Exception {
		String uri = url("/song.mp3");
		String path = download(uri);
		// Cached files are written straight into the directory that AudioCacheMap.EMPTY reports.
		assertEquals(AudioCacheMap.EMPTY.getDirectory(), new File(path).getParent());
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", acceptHeader);
		CacheItem item = cache().getCacheItem(uri);
		assertTrue(item.cached && cache().isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(path, cache().getCachePath(uri));
		// The screens resolve the stored file name to the same path.
		assertEquals(path, cache().getCachePath(item.fileName));

		// A second request for the same URI must be answered from the cache with the same path. It
		// resets the status to READY and leaves the server hit count at one.
		send("DOWNLOAD", uri);
		assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
		assertEquals(CacheItem.Status.READY, cache().getCacheItem(uri).status);
		assertEquals(1, songRequests.get());
	}

	@Test
	public void deleteRemovesTheCachedFileAndBroadcastsDeleted() throws Exception {
		String uri = url("/song.mp3");
		String path = download(uri);
		send("DELETE", uri);
		// The DELETED broadcast carries both the URI and the removed path. The item stays known
		// but is no longer cached, and its status is READY.
		Intent deleted = await("AudioCache.broadcast.DELETED");
		assertEquals(uri, deleted.getStringExtra(X + "extra.FROM_URI"));
		assertEquals(path, deleted.getStringExtra(X + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache().getCacheItem(uri).cached);
		assertEquals(CacheItem.Status.READY, cache().getCacheItem(uri).status);
	}

	@Test
	public void aMissingFileOrAnHtmlPageEndsInError() throws Exception {
		// Each case pairs a path with text its error message must contain: the HTTP code for the
		// 404, and the content type for the HTML page.
		String[][] cases = {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}};
		for (String[] errorCase : cases) {
			String uri = url(errorCase[0]);
			send("DOWNLOAD", uri);
			String message = await("AudioCache.broadcast.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE");
			assertTrue(message, message.contains(errorCase[1]));
			CacheItem item = cache().getCacheItem(uri);
			assertEquals(CacheItem.Status.ERROR, item.status);
			assertFalse(item.cached);
			// No file may be left at the path the cache would have used.
			assertFalse(new File(cache().getCachePath(uri)).exists());
		}
	}

	@Test
	public void cancelDownloadStopsASlowDownloadAndLeavesNoFile() throws Exception {
		String uri = url("/slow.mp3");
		send("DOWNLOAD", uri);
		// The first progress report arrives while the server is held, so a partial file already
		// exists when the cancel is sent.
		await("FileDownloader.broadcast.PROGRESS");
		String path = cache().getCachePath(uri);
		assertTrue(new File(path).exists());
		cache().cancelDownload(uri);
		await("FileDownloader.broadcast.CANCELLED");
		assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem(uri).status);
		// The downloader called stopSelf(), so the system destroys it.
		ServiceController<?> downloader = running.remove(FileDownloader.class);
		assertTrue(shadowOf((Service) downloader.get()).isStoppedBySelf());
		downloader.destroy();
		// Releasing the server only now makes the download thread resume after its service is
		// gone.
		release.countDown();
		// The download stops at its next progress report and reports the cancel once more.
		await("FileDownloader.broadcast.CANCELLED");
		assertFalse(new File(path).exists());
		assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem(uri).status);
		// Every broadcast still unconsumed is checked, so a DOWNLOADED sent at any point would
		// fail the case.
		for (Intent intent : received) {
			assertFalse(intent.getAction().endsWith("DOWNLOADED"));
		}
	}

	@Test
	public void theSavedIndexIsReadBackIntoANewService() throws Exception {
		String uri = url("/song.mp3");
		String queued = "http://podcasts.example.com/later.mp3";
		AudioCacheService first = cache();
		// The index file is named before any item is changed, so the queued item and its progress
		// belong to it.
		first.setCurrentFile("Audio286070_cache.dat");
		first.setItemStatus(queued, CacheItem.Status.QUEUED);
		first.setItemProgress(queued, 1234);
		download(uri);
		// The last download ending saves the changed index through AudioCacheSaver.
		assertEquals("Audio286070_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));
		String fileName = first.getCacheItem(uri).fileName;
		running.remove(AudioCacheService.class).destroy();
		// A new process has no registered maps.
		AudioCacheService.registerCache("Audio286070_cache.dat", null);

		AudioCacheService second = cache();
		second.setCurrentFile("Audio286070_cache.dat");
		// Setting the same file on the new instance makes it read the saved index from disk, which
		// ends in LOADED.
		await("AudioCache.broadcast.LOADED");
		CacheItem item = second.getCacheItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(fileName, item.fileName);
		assertEquals(CacheItem.Status.QUEUED, second.getCacheItem(queued).status);
		// The queued item keeps both its status and its progress of 1234 across the save and the
		// reload.
		assertEquals(1234, second.getCacheItem(queued).progress);
	}

	@Test
	public void preloadCacheMergesTheSharedIndexAndDeletesIt() throws Exception {
		String shared = "http://podcasts.example.com/shared.mp3";
		File sharedFile = app.getFileStreamPath("audio_cache.dat");
		try (FileOutputStream out = new FileOutputStream(sharedFile)) {
			// A one-line index in the tab-separated form the service reads: the URI, the stored
			// file name, a cached flag, a status and a number, ending in a newline.
			out.write((shared + "\tab_shared.mp3\ttrue\tDOWNLOADED\t0\n").getBytes("UTF-8"));
		}
		AudioCacheService service = cache();
		service.setCurrentFile("Audio286071_cache.dat");
		service.setItemStatus("http://podcasts.example.com/own.mp3", CacheItem.Status.QUEUED);
		// The shared index is merged into the current map, and the entry set before the preload
		// must survive with its QUEUED status.
		service.preloadCache("audio_cache.dat");
		assertEquals("audio_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
		CacheItem item = service.getCacheItem(shared);
		assertTrue(item.cached);
		assertEquals("ab_shared.mp3", item.fileName);
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("http://podcasts.example.com/own.mp3").status);
		// The shared file is deleted in the background, so this polls up to 500 rounds of pump and
		// a 10 ms sleep for it to go.
		for (int i = 0; i < 500 && sharedFile.exists(); i++) {
			pump();
			Thread.sleep(10);
		}
		assertFalse(sharedFile.exists());
	}

	@Test
	public void aDownloadEndingAfterTheIndexChangedIsRecordedInItsOwnIndex() throws Exception {
		String uri = url("/song.mp3");
		AudioCacheService service = cache();
		service.setCurrentFile("Audio286070_cache.dat");
		// The download is started directly, while the first index is current. The switch on the
		// next line happens before that download ends.
		service.download(uri, false, false, null);
		service.setCurrentFile("Audio286074_cache.dat");
		// AudioCacheUpdater writes the item into the first index, then the service reports it.
		download(uri);
		// The item did not land in the index that became current later.
		assertFalse(service.isTracked(uri));
		// Registering null drops the map kept in memory, so switching back reads the first index
		// from disk.
		AudioCacheService.registerCache("Audio286070_cache.dat", null);
		service.setCurrentFile("Audio286070_cache.dat");
		await("AudioCache.broadcast.LOADED");
		assertTrue(service.getCacheItem(uri).cached);
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
	}

	@Test
	public void aDownloadFoundInTheCacheLeavesTheForeground() throws Exception {
		String uri = url("/song.mp3");
		download(uri);
		send("DOWNLOAD", uri);
		await("ALREADY_IN_CACHE");
		// A cache hit must take the service out of the foreground, since no download is running.
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void aChangeMadeWhileTheIndexIsSavedIsSavedLater() throws Exception {
		String later = "http://podcasts.example.com/later.mp3";
		File index = app.getFileStreamPath("Audio286075_cache.dat");
		// Registering null starts this index from an empty map, so whatever the saver writes comes
		// from this case alone.
		AudioCacheService.registerCache("Audio286075_cache.dat", null);
		cache().setCurrentFile("Audio286075_cache.dat");
		// The last download ending starts a save; the change comes once the saver has written the index.
		download(url("/song.mp3"));
		pump();
		// File.length() is 0 while the file is missing, so the loop waits, up to 500 rounds of 10
		// ms, until the saver has written something.
		for (int i = 0; i < 500 && index.length() == 0; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(5);
		// This change comes after the running save has written the index, so only a later save can
		// record it.
		cache().setItemStatus(later, CacheItem.Status.QUEUED);
		await("AudioCache.broadcast.SAVED");
		// Destroying the service saves what changed since.
		running.remove(AudioCacheService.class).destroy();
		// The save on destroy runs in the background, so this polls up to 300 rounds until the
		// file holds the later URI.
		for (int i = 0; i < 300 && !new String(Files.readAllBytes(index.toPath()), "UTF-8").contains(later); i++) {
			pump();
			Thread.sleep(10);
		}
		assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains(later));
	}

	@Test
	public void aCancelWithNoExtrasCancelsTheRunningDownload() throws Exception {
		String uri = url("/slow.mp3");
		send("DOWNLOAD", uri);
		await("FileDownloader.broadcast.PROGRESS");
		// The cancel goes straight to FileDownloader with no FROM_URI extra, yet the CANCELLED
		// broadcast must name the slow download that was running.
		app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
		assertEquals(uri, await("FileDownloader.broadcast.CANCELLED").getStringExtra(X + "extra.FROM_URI"));
		assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem(uri).status);
	}

	@Test
	public void cancellingAQueuedDownloadReportsNoError() throws Exception {
		String missing = url("/missing.mp3");
		// The slow download holds the downloader, so the song request waits in the queue behind
		// it.
		send("DOWNLOAD", url("/slow.mp3"));
		await("FileDownloader.broadcast.PROGRESS");
		send("DOWNLOAD", url("/song.mp3"));
		pump();
		// The song is cancelled while still queued, and the missing file is queued after it. The
		// release then lets the slow download finish so the queue moves on.
		cache().cancelDownload(url("/song.mp3"));
		send("DOWNLOAD", missing);
		release.countDown();
		// The next error is the missing file's; the cancel request is no download of its own.
		assertEquals(missing, await("AudioCache.broadcast.ERROR").getStringExtra(X + "extra.FILE"));
	}

	@Test
	public void theFirstIndexFileKeepsTheEntriesGatheredBeforeIt() throws Exception {
		String shared = "http://podcasts.example.com/shared.mp3";
		String early = "http://podcasts.example.com/early.mp3";
		// The index file exists on disk before the service ever sees it.
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("Audio286077_cache.dat"))) {
			out.write((shared + "\tab_shared.mp3\ttrue\tDOWNLOADED\t0\n").getBytes("UTF-8"));
		}
		AudioCacheService.registerCache("Audio286077_cache.dat", null);
		AudioCacheService service = cache();
		// This entry is set before any index file is current. It must still be there after the
		// file is loaded and merged in.
		service.setItemStatus(early, CacheItem.Status.QUEUED);
		service.setCurrentFile("Audio286077_cache.dat");
		await("AudioCache.broadcast.LOADED");
		assertTrue(service.getCacheItem(shared).cached);
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(early).status);
	}
}
