/*
 * Runs every test once per screen name, deriving from it the manager class, its action and
 * broadcast prefix, and its playlist file name. Each manager is built as an IntentService under
 * Robolectric and fed intents through run, which handles the intent synchronously and then idles
 * the main looper so that the local broadcasts land in received. The managers' static members are
 * reached by reflection through call, because the classes differ per screen but share method
 * names. setUp starts a FeedServer, and tearDown stops it so the proxy settings do not outlive the
 * test.
 */
package com.lorririx.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The six playlist managers, started as the screens start them: intents with the managers' action
 * strings, results caught as local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys share one prefix across all managers; unlike the actions, it carries no screen
	 * name.
	 */
	private static final String EXTRA = "com.lorririx.goodapp.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio286070" }, { "Audio286071" }, { "Audio286073" }, { "Audio286074" },
				{ "Audio286075" }, { "Audio286077" } });
	}

	private final String screen;
	private final String prefix;
	private final String fileName;
	private final Class<? extends IntentService> manager;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private FeedServer feeds;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String screen) throws ClassNotFoundException {
		this.screen = screen;
		// Actions are this prefix plus action.NAME, and broadcasts are this prefix plus
		// broadcast.NAME.
		prefix = "com.lorririx.goodapp." + screen + ".PlaylistManager.";
		fileName = screen + "_playlist.json";
		// Managers are named after the screen plus _PlaylistManager; a missing class fails the
		// constructor.
		manager = (Class<? extends IntentService>) Class.forName("com.lorririx.goodapp." + screen + "_PlaylistManager");
	}

	@Before
	public void setUp() throws Exception {
		feeds = new FeedServer();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The whole intent is kept so tests can read its STATUS and PLAYLIST_ID extras.
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		feeds.stop();
	}

	@Test
	public void loadOfAMissingFileIsNotFound() throws Exception {
		// With no file saved yet, the manager reports NOT_LOADED with status NOT_FOUND.
		run(load(fileName, 0L));
		assertBroadcasts("PLAYLIST_NOT_LOADED");
		assertStatus(PlaylistStatus.NOT_FOUND, received.get(0));
	}

	@Test
	public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
		Intent expand = expand(screen);
		// the player holds the list as the screen handed it over
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		player.get().setPlaylist((Playlist) call("getCurrentPlaylist"));
		run(expand);
		assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());
		// The save wrote a non-empty file.
		assertTrue(app.getFileStreamPath(fileName).length() > 0);
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		assertSame(expanded, player.get().getPlaylist());
		player.destroy();
		String[] types = array("types");
		boolean podcast = Arrays.asList(types).contains("podcast");
		// a feed gives its two episodes in its place
		assertEquals(types.length + (podcast ? 1 : 0), expanded.size());
		// With a podcast, the author comes from the feed's itunes:author element.
		assertEquals(podcast ? "Feed Author" : null, expanded.author);

		// The cast makes args a one-element array holding null rather than a null array, and
		// clearing the list means the load must produce a new object.
		call("setCurrentPlaylist", (Playlist) null);
		received.clear();
		// A one-day age limit keeps the file that was just saved FRESH.
		run(load(fileName, 86400000L));
		assertBroadcasts("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = (Playlist) call("getCurrentPlaylist");
		assertNotSame(expanded, loaded);
		assertEquals(expanded.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(Arrays.asList(expanded.title, expanded.subtitle, expanded.author, expanded.artwork, expanded.description,
				expanded.category, expanded.link, expanded.folder), Arrays.asList(loaded.title, loaded.subtitle, loaded.author,
						loaded.artwork, loaded.description, loaded.category, loaded.link, loaded.folder));
		// Beyond the list-level fields, each item's description and source must also survive the
		// round trip.
		assertTrue(loaded.matches(expanded));
		for (int i = 0; i < loaded.size(); i++) {
			assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
			assertEquals(expanded.getItem(i).source, loaded.getItem(i).source);
		}
	}

	@Test
	public void loadPastTheAgeLimitIsStale() throws Exception {
		call("setCurrentPlaylist", new Playlist.PlaylistExpander(screen + "/playlist", "Saved").build());
		run(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(EXTRA + "FILENAME", fileName));
		// Waiting 20 ms against a 10 ms limit makes the saved file older than allowed, so the load
		// reports STALE.
		Thread.sleep(20);
		run(load(fileName, 10L));
		assertBroadcasts("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED");
		assertStatus(PlaylistStatus.STALE, received.get(1));
	}

	@Test
	public void loadWithoutAFileNameIsAnError() throws Exception {
		// A null FILENAME gives ERROR with status ERROR_LOADING.
		run(load(null, 0L));
		assertBroadcasts("ERROR");
		assertStatus(PlaylistStatus.ERROR_LOADING, received.get(0));
	}

	@Test
	public void cancelDuringAnExpansionIsCancelledExpanding() throws Exception {
		// A latch with a count of one holds back the feed's answer until the cancel has been
		// delivered.
		feeds.release = new CountDownLatch(1);
		// the expandable arrays of Audio286070, so that the expansion waits on the feed
		Intent expand = expand("Audio286070");
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expand).create();
		controller.get().onStartCommand(expand, 0, 1);
		// The expansion runs off the test thread, since only its feed request can open requested
		// while this thread waits.
		assertTrue(feeds.requested.await(10, TimeUnit.SECONDS));
		// CANCEL arrives while the expansion is blocked in the feed request.
		controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 2);
		feeds.release.countDown();
		// Polls for up to 10 s, idling the main looper so that broadcasts posted from the worker
		// are delivered, until the first one arrives.
		for (long end = System.currentTimeMillis() + 10000; received.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.destroy();
		assertBroadcasts("ERROR");
		assertStatus(PlaylistStatus.CANCELLED_EXPANDING, received.get(0));
	}

	@Test
	public void cancelBeforeAnExpansionStartsIsOnlyCancelledExpanding() throws Exception {
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expand(screen)).create();
		// CANCEL is handled before the queued EXPAND runs; the single ERROR broadcast shows that
		// no expansion or save followed.
		controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
		controller.handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertBroadcasts("ERROR");
		assertStatus(PlaylistStatus.CANCELLED_EXPANDING, received.get(0));
	}

	private Intent load(String name, long maxAge) {
		// The age limit goes along in milliseconds.
		return new Intent(prefix + "action.LOAD", null, app, manager).putExtra(EXTRA + "FILENAME", name)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * As a screen expands: the list published with its id first, then EXPAND with the arrays of
	 * the given screen.
	 */
	private Intent expand(String arrays) throws Exception {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.playlistId = screen + "/playlist_test";
		// The list is published as the manager's current list before the EXPAND intent is built.
		call("setCurrentPlaylist", builder.build());
		Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
		for (String kind : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			// For example, TRACK_TYPES becomes Audio286070_track_types and FILES becomes
			// Audio286070_track_files.
			String name = arrays + "_track_" + kind.toLowerCase().replace("track_", "");
			intent.putExtra(EXTRA + kind + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
		}
		// SAVE_AFTER_EXPANDING makes the expansion also save, which is where PLAYLIST_SAVED comes
		// from.
		return intent.putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private String[] array(String kind) {
		return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName()));
	}

	private void run(Intent intent) {
		// Every run builds a fresh service instance, so anything carried between runs lives in the
		// manager's static members.
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertBroadcasts(String... names) {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : received) {
			actions.add(intent.getAction().substring((prefix + "broadcast.").length()));
		}
		assertEquals(Arrays.asList(names), actions);
	}

	/**
	 * The status in the broadcast, and as the manager's own status reader reads it back.
	 */
	private void assertStatus(PlaylistStatus expected, Intent broadcast) throws Exception {
		assertEquals(expected.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
		assertEquals(expected, status());
	}

	private PlaylistStatus status() throws Exception {
		// Tries readStatus first and falls back to getStatus, for managers that declare only the
		// latter.
		try {
			return (PlaylistStatus) call("readStatus", app);
		} catch (NoSuchMethodException e) {
			return (PlaylistStatus) call("getStatus", app);
		}
	}

	private Object call(String name, Object... args) throws Exception {
		// Takes the first declared method with the name, without checking parameter types, and
		// invokes it as static; a mismatched argument list surfaces as an exception from invoke.
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
