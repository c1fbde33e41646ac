/*
 * Drives AudioService under Robolectric the way the screens do. setUp registers shadow media info
 * for the three tracks, records every local broadcast from the service as a short string, binds to
 * get the service object and hands it the shared playlist. Each test sends commands through send,
 * which clears the recorded events, starts the command and advances the main looper, so
 * assertEvents compares only what that one command produced. idle does the same without a command,
 * for playback that runs to completion or to an error. All timings come from the fake looper
 * clock, so durations and positions follow from the time idled.
 */
package com.lorririx.goodapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player as the screens use it: actions through startService, getters through the binder, and
 * what comes back as local broadcasts. Track 0 is an asset (3 s), 1 a remote file (4 s), 2 a live
 * stream (2 s here).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the service's action strings; send appends the command name, such as PLAY.
	 */
	private static final String ACTION = "com.lorririx.goodapp.audio.action.";
	/**
	 * Prefix of the extra keys, used both for the commands sent and for reading the extras of the
	 * broadcasts received.
	 */
	private static final String EXTRA = "com.lorririx.goodapp.extra.";
	private static final String REMOTE = "http://media.example.com/audio286070/evening.mp3";
	private static final String LIVE = "http://radio.example.com:8000/stream";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts since the last send or idle, each as the bare action name followed by the values
	 * of any known extras, e.g. "STATE_CHANGED Playing".
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * The same object is handed to the service, so a test can read the player state and current
	 * index from it directly.
	 */
	private final Playlist playlist = list("Audio286070/test");
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws IOException {
		// an asset is a stretch of the APK: its data source is told by its offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The shadow player looks up media info by data-source key; because the transform keys an
		// asset by its offset alone, the descriptor opened here gives the same key as the
		// service's own open of this asset.
		AssetFileDescriptor tone = app.getAssets().openFd("Audio286070/morning_tone.wav");
		// MediaInfo takes a duration and a preparation delay: the asset lasts 3000 ms and prepares
		// at once, while the remote and live sources take 100 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength()),
				new MediaInfo(3000, 0));
		// Only the offset and length were needed for the key, so the descriptor is closed at once.
		tone.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(4000, 100));
		// LIVE gets a 2000 ms duration so that its completion falls within a short idle.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(2000, 100));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction("com.lorririx.goodapp.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the shared prefix so each event starts with the bare action name.
				String name = intent.getAction().substring("com.lorririx.goodapp.broadcast.".length());
				for (String extra : new String[] { "STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE" }) {
					// Extras are appended in a fixed order and only when present, so an event with
					// none is just the name, e.g. "TRACK_CHANGED"; a STATE value is rendered
					// through its toString, giving "Playing".
					name += intent.hasExtra(EXTRA + extra) ? " " + intent.getExtras().get(EXTRA + extra) : "";
				}
				events.add(name);
			}
		}, filter);
		// The same intent both builds the service and binds to it.
		Intent bind = new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The binder's serviceRef yields the running service, so the tests call its getters
		// directly.
		service = ((ServiceBinder<AudioService>) controller.get().onBind(bind)).serviceRef.get();
		// Commands in the tests carry only a track index, which is resolved against this playlist.
		service.setPlaylist(playlist);
	}

	@Test
	public void controlsPlayPauseSeekAndSwitchTracks() {
		send("PLAY", 0);
		// Starting a track yields TRACK_CHANGED, the title, Preparing, and then Playing once
		// prepared.
		assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Morning Tone", "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
		assertEquals(3000, service.getDuration());
		// While playing, the service runs in the foreground with an ongoing notification titled by
		// the track.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Morning Tone", notification.extras.getString(Notification.EXTRA_TITLE));

		service.seekTo(1000);
		send("PAUSE", 0);
		// The seek is announced as POSITION_CHANGED with its target before the pause takes effect.
		assertEvents("POSITION_CHANGED 1000", "STATE_CHANGED Paused");
		assertEquals(1000, service.getPosition());
		// Pausing takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		// play of the paused track resumes it where it was, and it has played 150 ms since
		send("PLAY", 0);
		assertEvents("STATE_CHANGED Playing");
		// 1000 from the seek plus the 150 ms that send idles after PLAY.
		assertEquals(1150, service.getPosition());

		// NEXT from track 0 moves to track 1, the remote file, which goes through a full prepare.
		send("NEXT", 0);
		assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening", "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
		assertEquals(REMOTE, service.getCurrentItem().uri);
		send("PREV", 0);
		assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Morning Tone", "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
		send("STOP", 0);
		assertEvents("STATE_CHANGED Stopped");
		// After STOP the position reads -1, and the shared playlist also records the Stopped
		// state.
		assertEquals(-1, service.getPosition());
		assertEquals(AudioService.State.Stopped, playlist.playerState);
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		// ONE_TRACK: track 1 lasts 4000 ms after a 100 ms prepare, so it ends within 150 + 4200 ms
		// and starts again, leaving the index at 1.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 1);
		idle(4200);
		assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening", "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
		assertEquals(1, playlist.getCurrentIndex());

		// ALL_TRACKS: track 2 is the last, so its completion wraps around to track 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		idle(2200);
		assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Morning Tone", "STATE_CHANGED Preparing", "STATE_CHANGED Playing");

		// OFF: completing the last track stops playback and leaves the index on that track.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send("PLAY", 2);
		idle(2200);
		assertEvents("STATE_CHANGED Stopped");
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void aDownloadedTrackPlaysFromTheCacheFile() throws IOException {
		// External storage is marked mounted before a cache path is built on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A cache map recording REMOTE as downloaded to evening.mp3; an empty file is then created
		// where getPath points.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFileName(REMOTE, "evening.mp3");
		cache.setDownloaded(REMOTE, true);
		File file = new File(cache.getPath(REMOTE));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// The cached file gets its own duration of 5000 ms, so getDuration tells which source the
		// service opened.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(5000, 0));
		// Registered statically, so the registration is cleared again at the end to keep it out of
		// other tests.
		AudioCacheService.registerCache("Audio286070_cache.dat", cache);
		send("PLAY", 1);
		assertEquals(5000, service.getDuration());
		assertFalse(service.isStreaming());
		// with the file gone it streams again
		assertTrue(file.delete());
		// STOP first, so that PLAY of the same index does not resume the player that is already
		// open.
		send("STOP", 0);
		send("PLAY", 1);
		assertEquals(4000, service.getDuration());
		assertTrue(service.isStreaming());
		AudioCacheService.registerCache("Audio286070_cache.dat", null);
	}

	@Test
	public void aSourceThatFailsGivesAnError() {
		// Setting REMOTE as the data source throws, so the service never reaches Preparing; it
		// reports Stopped and an error naming the track.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
		send("PLAY", 1);
		assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening", "STATE_CHANGED Stopped", "ERROR Unable to play Evening");
		// a stream that breaks off while playing
		MediaInfo broken = new MediaInfo(60000, 0);
		// The error fires 500 ms into playback: 100 ms of preparing within send's 150 ms leaves 50
		// ms played, and the 600 ms idle brings that to 650 ms.
		broken.scheduleErrorAtOffset(500, 1, -1004);
		// Registering LIVE again replaces its earlier media info for this test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), broken);
		send("PLAY", 2);
		idle(600);
		// The start events were cleared by idle, so only the stop and the error remain.
		assertEvents("STATE_CHANGED Stopped", "ERROR Unable to play Radio");
	}

	@Test
	public void playOfAnotherListLoadsItThroughItsManagerFirst() throws Exception {
		String id = "Audio286070/playlist_772035_712673_286070";
		// Saves a copy of the three-track list under this id to the file the manager will load.
		new Playlist.PlaylistLoader(list(id)).save(app, "Audio286070_playlist.json");
		Intent load = Audio286070_PlaylistManager.createLoadIntent(app, "Audio286070_playlist.json");
		// PLAY of a list the service does not hold also carries the list id, the manager's action
		// prefix, a title to show at once and a PendingIntent that starts the load.
		send(new Intent(ACTION + "PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0)
				.putExtra(EXTRA + "PLAYLIST_ID", id).putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio286070_PlaylistManager.getActionPrefix())
				.putExtra(EXTRA + "TITLE", "Evening").putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
		// Until the list arrives, only the title is announced and there is no current item.
		assertEvents("NOW_PLAYING_TEXT_CHANGED Evening");
		assertNull(service.getCurrentItem());

		// Running the LOAD that the service started delivers the list, and the service then plays
		// index 1 from it.
		runManager();
		assertEquals(id, service.getPlaylist().id);
		assertEquals(REMOTE, service.getCurrentItem().uri);
		assertEquals(AudioService.State.Playing, service.getState());

		// a later load of the same list hands the fresh copy over, the current track kept current
		Playlist before = service.getPlaylist();
		// A load started outside the player produces a new Playlist object with the same id.
		app.startService(load);
		runManager();
		assertNotSame(before, service.getPlaylist());
		// Index 1 carries over to the fresh copy.
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	private void runManager() {
		// The next service start recorded by the shadow application must be the manager's LOAD; it
		// is then handled synchronously.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(Audio286070_PlaylistManager.getActionPrefix() + "action.LOAD", started.getAction());
		Robolectric.buildIntentService(Audio286070_PlaylistManager.class, started).create().handleIntent().destroy();
		// 150 ms covers the 100 ms prepare of the remote track after the list arrives.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
	}

	private static Playlist list(String id) {
		// Expands parallel arrays of files, titles, descriptions (all null here) and track types
		// into a list with the given id and the title Test.
		return new Playlist.PlaylistExpander(id, "Test").expand(new String[] { "morning_tone.wav", REMOTE, LIVE },
				new String[] { "Morning Tone", "Evening", "Radio" }, new String[3], new String[] { "asset", "remote", "live" }).build();
	}

	private void send(String action, int index) {
		// Every command carries TRACK_INDEX, with 0 wherever the index does not matter to the
		// test.
		send(new Intent(ACTION + action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
	}

	private void send(Intent intent) {
		// the controller idles the main looper after the command; the player takes 100 ms to prepare
		events.clear();
		// No flags and start id 1 for every command.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
	}

	private void idle(long millis) {
		// Clears first, so assertions see only what happens during this stretch of fake time.
		events.clear();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void assertEvents(String... expected) {
		// Order counts, so an extra or reordered broadcast fails the test.
		assertEquals(Arrays.asList(expected), events);
	}
}
