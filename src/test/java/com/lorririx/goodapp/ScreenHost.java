package com.lorririx.goodapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ListView;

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
	final Application app = RuntimeEnvironment.getApplication();
	final FeedServer feeds = new FeedServer();
	final ServiceController<AudioService> player;
	final AudioService audio;
	final ServiceController<AudioCacheService> cacheController;
	final AudioCacheService cache;
	// Every service intent the app started, in order
	final List<Intent> started = new ArrayList<>();
	MainActivity launcher;
	ActivityController<Audio286070> screen;

	@SuppressWarnings("unchecked")
	ScreenHost() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// an asset is a stretch of the APK: its data source is told by its offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor tone = app.getAssets().openFd(TONE);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength()),
				new MediaInfo(3000, 0));
		tone.close();
		for (String uri : app.getResources().getStringArray(R.array.Audio286070_track_files)) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(4000, 100));
		}
		for (String episode : new String[] { "e1", "e2" }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://podcasts.example.com/" + episode + ".mp3"), new MediaInfo(4000, 100));
		}
		Intent bind = new Intent("com.lorririx.goodapp.audio.action.START", null, app, AudioService.class);
		player = Robolectric.buildService(AudioService.class, bind).create();
		audio = player.get();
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
		launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		screen = Robolectric.buildActivity(Audio286070.class, shadowOf(launcher).getNextStartedActivity()).setup();
		run();
		return screen.get();
	}

	/**
	 * The user leaves the screen and opens it again from the launcher.
	 */
	Audio286070 reopen() {
		screen.pause().stop().destroy();
		run();
		return open();
	}

	/**
	 * Runs the started services until none is left: the player and the playlist managers, and
	 * SetRingtoneService; the cache's own helpers are only recorded.
	 */
	@SuppressWarnings("unchecked")
	void run() {
		idle(150);
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(150)) {
			started.add(intent);
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				player.withIntent(intent).startCommand(0, started.size());
			} else if (name.endsWith("_PlaylistManager") || name.equals(SetRingtoneService.class.getName())) {
				try {
					Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent().destroy();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Waits for the work of a background task, such as a track-info fetch, to reach the screen.
	 */
	void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Closes the screen and the services, whose receivers would otherwise stay in the process-wide
	 * LocalBroadcastManager and answer the next test's broadcasts.
	 */
	void stop() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
		player.destroy();
		cacheController.destroy();
		feeds.stop();
	}
}
