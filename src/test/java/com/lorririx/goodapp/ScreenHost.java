/*
 * Every screen test builds a ScreenHost first and calls stop() in a finally block. The constructor
 * registers fake media for all tracks before it creates the two services, so a player that opens
 * any track finds its duration. open() and reopen() store the running screen in screen, which
 * shuffleRepeatAndReopen() and stop() then use. After each user action, run() drains the queue of
 * started services and adds every intent to started.
 */
package com.lorririx.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: it builds the player and the cache service and hands their
 * binders to the screens' bindings, registers the tracks' media, opens screens from the launcher,
 * and runs each service that the app starts as Android would. The data's hosts are reached
 * through FeedServer, the JVM's HTTP proxy.
 */
final class ScreenHost {
	static final String TONE = "Audio286070/morning_tone.wav";
	// the launcher's rows, in order
	static final String[] SCREENS = { "Audio286070", "Audio286071", "Audio286073", "Audio286074", "Audio286075", "Audio286077" };
	final Application app = RuntimeEnvironment.getApplication();
	final FeedServer feeds = new FeedServer();
	final ServiceController<AudioService> player;
	final AudioService audio;
	final ServiceController<AudioCacheService> cacheController;
	final AudioCacheService cache;
	// Every service intent the app started, in order
	final List<Intent> started = new ArrayList<>();
	MainActivity launcher;
	ActivityController<? extends AndromoActivity> screen;

	@SuppressWarnings("unchecked")
	ScreenHost() throws IOException {
		// Mounted storage lets the app take its external-storage paths under Robolectric.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// an asset is a stretch of the APK: its data source is told by its offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// every screen's tracks: its assets by their stretch of the APK, the rest by their URI
		for (String name : SCREENS) {
			Resources res = app.getResources();
			// Each screen needs both the "<name>_track_files" and "<name>_track_types" arrays, of
			// the same length, because types[i] is read for every files[i].
			String[] files = res.getStringArray(res.getIdentifier(name + "_track_files", "array", app.getPackageName()));
			String[] types = res.getStringArray(res.getIdentifier(name + "_track_types", "array", app.getPackageName()));
			for (int i = 0; i < files.length; i++) {
				// Assets are registered as 3000 ms long with no preparation delay, and every other
				// file by its URI as 4000 ms with a 100 ms preparation delay.
				if ("asset".equals(types[i])) {
					AssetFileDescriptor asset = app.getAssets().openFd(name + "/" + files[i]);
					// The transform above keys the data source by offset alone, so the player's
					// own descriptor for the same asset maps to this entry even though it is a
					// different descriptor object.
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
							new MediaInfo(3000, 0));
					// Only the data source key is kept, so the descriptor can be closed right
					// away.
					asset.close();
				} else {
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new MediaInfo(4000, 100));
				}
			}
		}
		// The two episodes come from the feed, not from any track array, so they are registered
		// here under their URLs.
		for (String episode : new String[] { "e1", "e2" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://podcasts.example.com/" + episode + ".mp3"), new MediaInfo(4000, 100));
		}
		Intent bind = new Intent("com.lorririx.goodapp.audio.action.START", null, app, AudioService.class);
		// Only create() runs here; the start commands the screens send are delivered later by
		// run().
		player = Robolectric.buildService(AudioService.class, bind).create();
		audio = player.get();
		// The binder comes from this instance, so a screen that binds with a matching intent
		// reaches the same service the host drives, not a second copy.
		hand(bind, audio.onBind(bind));
		bind = new Intent("com.lorririx.goodapp.AudioCache.action.START", null, app, AudioCacheService.class);
		cacheController = Robolectric.buildService(AudioCacheService.class, bind).create();
		cache = cacheController.get();
		hand(bind, cache.onBind(bind));
	}

	private void hand(Intent bind, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
	}

	/**
	 * Starts the launcher, taps the screen's row, builds the activity it asked for and runs what
	 * the screen started.
	 */
	Audio286070 open() {
		return open(Audio286070.class);
	}

	<T extends AndromoActivity> T open(Class<T> type) {
		// Each call builds a fresh launcher, so its queue of started activities holds only this
		// tap.
		launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		int row = Arrays.asList(SCREENS).indexOf(type.getSimpleName());
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		// The activity is built from the intent the launcher actually started, so it gets whatever
		// extras the row click added.
		ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller;
		// Services the screen started while it was set up are handled before the screen is
		// returned.
		run();
		return controller.get();
	}

	/**
	 * The user leaves the screen and opens it again from the launcher.
	 */
	<T extends AndromoActivity> T reopen(Class<T> type) {
		// The old screen is destroyed and the services it started on leaving are drained before
		// the new one opens.
		screen.pause().stop().destroy();
		run();
		return open(type);
	}

	/**
	 * Shuffle on with the screen's button (the options menu's shuffle reorders again until the order
	 * has changed): the rows show the list's new order and a tapped row plays the title it shows.
	 * With repeat all too, the screen opened again shows both modes in the active colour.
	 */
	void shuffleRepeatAndReopen(Class<? extends AndromoActivity> type) {
		AndromoActivity activity = screen.get();
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		List<String> before = titles(rows, false);
		activity.findViewById(R.id.indicator_shuffle).performClick();
		// A shuffle can produce the same order; the menu action reshuffles until the adapter's
		// order differs from before.
		while (titles(rows, false).equals(before)) {
			((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
		}
		run();
		List<String> shown = titles(rows, true);
		// The drawn rows must show the same order as the adapter, which proves the rows were
		// redrawn.
		assertEquals(titles(rows, false), shown);
		int moved = 0;
		// The orders differ, so this stops at the first position whose title changed; tapping that
		// row checks that a tap follows the shown order and not the old one.
		while (shown.get(moved).equals(before.get(moved))) {
			moved++;
		}
		rows.getChildAt(moved).performClick();
		run();
		assertEquals(shown.get(moved), audio.getCurrentItem().title);
		activity.findViewById(R.id.indicator_repeat).performClick();
		// Two taps are expected to bring repeat to all tracks; after the reopen, the checks expect
		// the plain repeat icon in the active tint.
		activity.findViewById(R.id.indicator_repeat).performClick();
		AndromoActivity reopened = reopen(type);
		ImageView repeat = (ImageView) reopened.findViewById(R.id.indicator_repeat);
		// The play button's filter serves as the active colour that the mode indicators must
		// share.
		ColorFilter active = ((ImageView) reopened.findViewById(R.id.play)).getColorFilter();
		assertEquals(active, ((ImageView) reopened.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(active, repeat.getColorFilter());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	// The titles of the rows on screen as drawn, or of the list's items at their positions
	private static List<String> titles(RecyclerView rows, boolean shown) {
		List<String> titles = new ArrayList<>();
		// Only rows that are laid out are read, and with shown false the adapter is read at those
		// same positions, so both lists cover the same visible range.
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(shown ? ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString()
					: ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(i)).title);
		}
		return titles;
	}

	/**
	 * Runs the started services until none is left: the player and the playlist managers,
	 * SetRingtoneService and the cache's downloader; the cache's index services are only recorded.
	 */
	@SuppressWarnings("unchecked")
	void run() {
		// Each pass gives 150 ms of main-looper time, longer than the 100 ms preparation delay of
		// remote media, so work posted by one intent settles before the next intent is handled.
		idle(150);
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(150)) {
			started.add(intent);
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				// The start id is the number of intents recorded so far, so it rises by one with
				// each command, as on a device.
				player.withIntent(intent).startCommand(0, started.size());
			} else if (name.endsWith("_PlaylistManager") || name.equals(SetRingtoneService.class.getName())
					|| name.equals(FileDownloader.class.getName())) {
				try {
					// Each intent gets a new IntentService whose handleIntent runs the work on
					// this thread before it is destroyed; any other started service, such as the
					// cache's index services, is only added to started.
					Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent().destroy();
				} catch (ClassNotFoundException e) {
					// A component class that cannot be loaded fails the test at once.
					throw new AssertionError(e);
				}
			}
		}
	}

	void idle(long millis) {
		// Moves the paused main looper's clock ahead and runs every message that falls due,
		// including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Waits for the work of a background task, such as a track-info fetch, to reach the screen.
	 */
	void await(BooleanSupplier done) throws InterruptedException {
		// Waits in real time for up to 10 s, checking every 10 ms, and idles the main looper each
		// time so results posted from background threads get delivered.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails if the condition is still false when the time runs out.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Closes the screen and the services, whose receivers would otherwise stay in the process-wide
	 * LocalBroadcastManager and answer the next test's broadcasts.
	 */
	void stop() {
		// screen stays null when no screen was opened.
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		player.destroy();
		cacheController.destroy();
		feeds.stop();
	}
}
