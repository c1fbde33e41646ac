package com.lorririx.goodapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio286074 as a new user meets it: opened from the launcher, its player and cache services
 * bound as the system binds them, the player given the commands the screen starts it with. Its
 * list holds no feed, so it is built at once from the track arrays. Background tasks run at once.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio286074Test {
	private static final String RAIN = "http://media.example.com/audio286074/rain.mp3";
	private static final String NEWS = "http://radio.example.com:8000/news";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> ringtoneRequests = new ArrayList<>();
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio286074> controller;
	private Audio286074 screen;
	private HttpServer server;

	@Before
	public void openFromTheLauncher() throws IOException {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor alert = app.getAssets().openFd("Audio286074/alert.wav");
		DataSource asset = DataSource.toDataSource(alert.getFileDescriptor(), alert.getStartOffset(), alert.getLength());
		alert.close();
		ShadowMediaPlayer.addMediaInfo(asset, new MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RAIN), new MediaInfo(4000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NEWS), new MediaInfo(60000, 100));
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Alert Band");
		player = bind(AudioService.class, "com.lorririx.goodapp.audio.action.START");
		cache = bind(AudioCacheService.class, "com.lorririx.goodapp.AudioCache.action.START");
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(3), 3, 3);
		controller = Robolectric.buildActivity(Audio286074.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		run();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private <T extends android.app.Service> ServiceController<T> bind(Class<T> service, String action) {
		ServiceController<T> controller = Robolectric.buildService(service).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
				new ComponentName(app, service), controller.get().onBind(new Intent()));
		return controller;
	}

	// The system's part: the player gets the commands the screen starts it with
	private void run() {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200))) {
			if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
				player.withIntent(started).startCommand(0, 1);
			} else if (started.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				ringtoneRequests.add(started);
			}
		}
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	private void trackMenu(int group, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		run();
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsTracksAndPlaysATappedRow() {
		assertEquals("Audio 286074", screen.getSupportActionBar().getTitle());
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		String[] titles = { "Alert", "Rain", "News Radio" };
		assertEquals(titles.length, rows.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(rows.getChildAt(i), R.id.row_title));
		}
		// the plain path: nothing to expand, so no refresh action
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		assertNull(menu.findItem(R.id.refresh));
		assertTrue(menu.findItem(R.id.share).isVisible());

		rows.getChildAt(1).performClick();
		run();
		assertEquals("Rain", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:04", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals("News Radio", text(screen.getWindow().getDecorView(), R.id.track_title));
		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, player.get().getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsThenALiveStreamsServerStatus() throws IOException {
		trackMenu(6, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Alert", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Alert Band", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		assertEquals("A short tone shipped with the app.", text(dialog.getWindow().getDecorView(), R.id.description_text));
		// Robolectric prepares a managed dialog only when it creates it
		screen.removeDialog(2);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<body>7,1,20,100,5,128,Host - Headline</body>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		trackMenu(6, 2);
		dialog = ShadowDialog.getLatestDialog();
		String separator = System.getProperty("line.separator");
		assertEquals("News Radio" + separator + separator + "Host - Headline", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Server online" + separator + "Listeners: 7 (5 unique)"));
	}

	@Test
	public void sharesARemoteTrackWithItsUriAndSetsAnAssetAsNotificationSound() {
		trackMenu(4, 1);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Rain " + RAIN, share.getStringExtra(Intent.EXTRA_TEXT));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		trackMenu(2, 2);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		assertTrue(ringtoneRequests.isEmpty());
		trackMenu(2, 0);
		Intent request = ringtoneRequests.get(0);
		AudioItem item = request.getParcelableExtra("com.lorririx.goodapp.SetRingtoneService.AUDIO_ITEM");
		assertEquals("alert.wav", item.uri);
		assertEquals("Audio286074", request.getStringExtra("com.lorririx.goodapp.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(2, request.getIntExtra("com.lorririx.goodapp.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void theCacheRecordsFollowThePlayerOnceTheCacheConnects() {
		// the screen started its first track on opening
		assertEquals("alert.wav", player.get().getCurrentItem().uri);
		controller.stop();
		cache.get().setItemStatus(RAIN, CacheItem.Status.PLAYING);
		cache.get().setItemStatus("alert.wav", CacheItem.Status.NONE);
		cache.get().setItemFlag(NEWS, true);
		controller.start();
		run();
		assertEquals(CacheItem.Status.STOPPED, cache.get().getCacheItem(RAIN).status);
		assertEquals(CacheItem.Status.PLAYING, cache.get().getCacheItem("alert.wav").status);
		assertFalse(cache.get().getCacheItem(NEWS).cached);
	}
}
