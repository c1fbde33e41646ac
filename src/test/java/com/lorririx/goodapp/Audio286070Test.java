/*
 * Drives the first screen through a ScreenHost, which opens it, runs its services and records
 * every intent it starts in host.started. Each test gets a fresh host in setUp, which tearDown
 * stops. Tests act as a user would, through rows, buttons, menus and dialogs. They then call
 * host.run(), host.idle or host.await before checking the screen, the player in host.audio, the
 * cache in host.cache or the recorded intents. The private helpers at the end find rows, read
 * texts, open context menus and filter the intents.
 */
package com.lorririx.goodapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The first screen as a user meets it: opened from the launcher, its playlist expanded from the
 * feed on the local server, its player and cache services run by ScreenHost. Opening the screen
 * plays its first track, as a fresh launch does.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio286070Test {
	private ScreenHost host;
	private Audio286070 screen;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		screen = host.open();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void opensFromTheLauncherWithItsTitleTracksAndControls() {
		assertEquals("Audio 286070", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("Morning Tone", text(row(0), R.id.row_title));
		assertEquals("A track played from the web.", text(row(1), R.id.row_description));
		for (int id : new int[] { R.id.track_title, R.id.seekbar, R.id.prev, R.id.pause, R.id.stop, R.id.next, R.id.indicator_shuffle,
				R.id.indicator_repeat }) {
			assertTrue(screen.findViewById(id).isShown());
		}
		assertEquals("Morning Tone", text(screen, R.id.track_title));
	}

	@Test
	public void tappingARowPlaysIt() {
		// The tap reaches onTrackSelected(1). idle(1000) moves the clock one second, so the
		// elapsed time reads 0:01, and 0:04 means a track of 4000 to 4999 ms, as TimeFormat rounds
		// down.
		row(1).performClick();
		host.run();
		host.idle(1000);
		assertEquals("http://media.example.com/audio286070/evening.mp3", host.audio.getCurrentItem().uri);
		assertEquals(Arrays.asList("Evening", "0:01", "0:04"), Arrays.asList(text(screen, R.id.track_title),
				text(screen, R.id.time_current), text(screen, R.id.time_total)));
		assertFalse(screen.findViewById(R.id.play).isShown());
		assertTrue(screen.findViewById(R.id.pause).isShown());
	}

	@Test
	public void pauseNextPreviousAndStopDriveThePlayer() {
		// Pause swaps the pause button for play. Next and prev then move from row 0 to row 1 and
		// back, and the pause button shows again, so they leave the player playing.
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, host.audio.getState());
		assertTrue(screen.findViewById(R.id.play).isShown());
		click(R.id.next);
		assertEquals("Evening", text(screen, R.id.track_title));
		click(R.id.prev);
		assertEquals("Morning Tone", text(screen, R.id.track_title));
		assertTrue(screen.findViewById(R.id.pause).isShown());
		// Stop clears the title and resets the elapsed time to 0:00.
		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, host.audio.getState());
		assertEquals(Arrays.asList("", "0:00"), Arrays.asList(text(screen, R.id.track_title), text(screen, R.id.time_current)));
		assertTrue(screen.findViewById(R.id.play).isShown());
	}

	@Test
	public void shuffleAndRepeatButtonsCycleWithAToastAndSurviveReopening() {
		List<String> toasts = new ArrayList<>();
		// Shuffle on, then repeat stepped twice, from off to one track to all tracks.
		for (int id : new int[] { R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat }) {
			click(id);
			toasts.add(ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		// After reopening, the same three taps continue from the saved modes: shuffle off, then
		// repeat from all to off and on to one track. This shows that the modes outlive the
		// screen.
		screen = host.reopen(Audio286070.class);
		for (int id : new int[] { R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat }) {
			click(id);
			toasts.add(ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Arrays.asList("Shuffle is on", "Repeating the current song", "Repeating all songs", "Shuffle is off", "Repeat is off",
				"Repeating the current song"), toasts);
	}

	@Test
	public void optionsMenuSetsTheModesSharesAndStops() {
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		// For an asset, the shared text ends in the asset's file name, morning_tone.wav, not in a
		// full URL.
		menu(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Morning Tone morning_tone.wav", send.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, host.audio.getState());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		AssetFileDescriptor tone = host.app.getAssets().openFd(ScreenHost.TONE);
		// The shadow retriever returns these tags only to a retriever whose data source equals
		// this one, built from the asset's descriptor, offset and length.
		DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
		tone.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		contextMenu(0, "Track info");
		host.await(() -> "Morning Tone".equals(info(R.id.title_text)));
		// Album and the Shoutcast section are hidden, since the asset has no album tag and no
		// stream status; info() returns null for a hidden field.
		assertEquals(Arrays.asList("Tone Maker", null, "2020", null, "A short tone shipped with the app."), infoFields());
	}

	// Robolectric prepares a dialog only when it creates it, so the stream has a test of its own
	@Test
	public void trackInfoShowsTheStatusOfALiveStream() throws Exception {
		contextMenu(2, "Track info");
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		String separator = System.getProperty("line.separator");
		// The title joins the stream's name and the current song, with an empty line between them.
		assertEquals("Example Radio" + separator + separator + "Band - Song", info(R.id.title_text));
		// For a stream only the Shoutcast section and the description show; artist, album and year
		// stay hidden.
		assertEquals(Arrays.asList(null, null, null, String.join(separator, "Server online", "Listeners: 12 (9 unique)",
				"Peak listeners: 30", "Maximum listeners: 100", "Bitrate: 128 kbit/s"), "A live radio stream."), infoFields());
	}

	@Test
	public void aScreenRecreatedWhileItFetchesAnAssetsInfoAndLoadsItsListShowsTheTrack() {
		// pick does not call host.run(), so the info fetch is still pending when the screen is
		// recreated.
		pick(0, "Track info");
		// the progress dialog is up when the screen turns, and the new screen's list is loading
		screen = (Audio286070) host.screen.recreate().get();
		// Android shows the saved managed dialog again; Robolectric's activity restores none
		screen.showDialog(3);
		host.run();
		// The dialog belongs to the new screen and shows the track, so the fetched info reached
		// the recreated screen, not the destroyed one.
		assertEquals(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertEquals("Morning Tone", info(R.id.title_text));
	}

	@Test
	public void shareSendsAListeningToText() {
		// For a remote track, the shared text ends in the track's URL.
		contextMenu(1, "Share");
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Evening http://media.example.com/audio286070/evening.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsNotificationSoundGoesThroughThePermissionStepsToTheService() {
		// With write-settings access not allowed, the screen first shows a dialog; its positive
		// button opens the system settings page for that access.
		writeSettings(AppOpsManager.MODE_DEFAULT);
		contextMenu(0, "Set as notification sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle(0);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Access is allowed before the result comes back, so the screen moves on to ask for
		// storage.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, storage.requestedPermissions);
		shadowOf(host.app).grantPermissions(storage.requestedPermissions);
		// Granted storage lets the screen start SetRingtoneService with type 2, TYPE_NOTIFICATION,
		// and the service then sets the default notification sound.
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		host.run();
		Intent set = last(SetRingtoneService.class.getName());
		assertEquals(2, set.getIntExtra("com.lorririx.goodapp.SetRingtoneService.RINGTONE_TYPE", 0));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refreshExpandsSavesAndAReopenedScreenLoadsTheSavedList() {
		File saved = host.app.getFileStreamPath("Audio286070_playlist.json");
		// The file must already exist, as opening the screen saved the expanded list; deleting it
		// lets the refresh show that it saves again.
		assertTrue(saved.delete());
		toolbarMenu().performIdentifierAction(R.id.refresh, 0);
		// While the refresh runs, its menu item's action view stays expanded as the progress
		// indicator.
		assertTrue(toolbarMenu().findItem(R.id.refresh).isActionViewExpanded());
		host.run();
		assertFalse(toolbarMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertTrue(saved.exists());
		// Clearing the record leaves only the reopened screen's intents for managerActions.
		host.started.clear();
		screen = host.reopen(Audio286070.class);
		// With a saved list, the reopened screen loads it instead of expanding the feed again.
		assertFalse(managerActions().contains("action.EXPAND"));
		assertTrue(managerActions().contains("action.LOAD"));
		PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		assertEquals(5, list.getItemCount());
		// Row 4 comes from the feed, and the saved list kept it.
		assertEquals("Episode 2", ((AudioItem) list.getItem(4)).title);
	}

	@Test
	public void theCacheBindingRunsTheSyncTask() throws Exception {
		String evening = "http://media.example.com/audio286070/evening.mp3";
		// evening.mp3 is marked as downloaded, and an empty file is created at its cache path.
		host.cache.cacheMap.setFileName(evening, "evening.mp3");
		host.cache.setItemStatus(evening, CacheItem.Status.DOWNLOADED);
		File file = new File(host.cache.getCachePath(evening));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// the user leaves the screen and comes back to it
		host.screen.pause().stop().restart().start().resume();
		// Returning to the screen binds the cache again, and the sync task that runs then reports
		// the file as cached.
		host.await(() -> host.cache.isCached(evening));
		// The track still playing from setUp is marked PLAYING in the cache.
		assertEquals(CacheItem.Status.PLAYING, host.cache.getCacheItem("morning_tone.wav").status);
		// the screen starts the cache service as well as binding it, so a download outlives the screen
		assertEquals("com.lorririx.goodapp.AudioCache.action.START", last(AudioCacheService.class.getName()).getAction());
	}

	@Test
	public void theTrackMenuDownloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
		String evening = "http://media.example.com/audio286070/evening.mp3";
		contextMenu(1, "Download");
		// Download starts FileDownloader with the track's URL as FROM_URI.
		assertEquals(evening, last(FileDownloader.class.getName()).getStringExtra("com.lorririx.goodapp.extra.FROM_URI"));
		host.await(() -> host.cache.isCached(evening));
		File file = new File(host.cache.getCachePath(evening));
		assertTrue(file.exists());
		contextMenu(1, "Delete from cache");
		// Delete from cache removes both the file and the cached state.
		host.await(() -> !file.exists() && !host.cache.isCached(evening));
	}

	@Test
	public void aDeniedPermissionOrALiveStreamSetsNoSound() {
		contextMenu(0, "Set as alarm sound");
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		// A denied storage permission ends the request without starting the service.
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		shadowOf(host.app).grantPermissions(storage.requestedPermissions);
		// With storage now granted, the live stream on row 2 is still refused, with a toast.
		contextMenu(2, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		// No intent in the whole test went to SetRingtoneService.
		for (Intent intent : host.started) {
			assertFalse(intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
		}
	}

	@Test
	public void aRefreshWhoseFeedFailsHidesTheProgressAndKeepsTheList() {
		// With the feed server stopped, the expansion fails.
		host.feeds.stop();
		menu(R.id.refresh);
		// The progress item collapses again, and the five rows loaded before stay.
		assertFalse(toolbarMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void aScreenLeftBeforeThePlayerConnectsReleasesItsBinding() {
		// The host's screen is destroyed first, so only the new screen's bindings are counted.
		host.screen.pause().stop().destroy();
		host.screen = null;
		host.run();
		// Created and started without host.run(), so the player service has not connected yet.
		ActivityController<Audio286070> quick = Robolectric.buildActivity(Audio286070.class).create().start();
		List<ServiceConnection> unbound = shadowOf(host.app).getUnboundServiceConnections();
		// Connections unbound so far, as a baseline.
		int released = unbound.size();
		quick.stop();
		// the player's binding as well as the cache's
		assertEquals(released + 2, unbound.size());
		quick.destroy();
	}

	private View row(int position) {
		// Only rows that have been laid out have a holder; for others,
		// findViewHolderForAdapterPosition returns null.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Object parent, int id) {
		// Accepts an Activity or a View as the place in which to look up the TextView.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private Menu toolbarMenu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	// As a tap on the toolbar's menu item
	private void menu(int id) {
		toolbarMenu().performIdentifierAction(id, 0);
		host.run();
	}

	// A long press on the row, then a tap on the item of the context menu that it opens
	private void contextMenu(int position, String title) {
		pick(position, title);
		host.run();
	}

	private void pick(int position, String title) {
		assertTrue(row(position).performLongClick());
		// The context menu opened by the long press is the latest dialog, a framework AlertDialog
		// with one list entry per menu item.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getChildAt(i), i, i);
				return;
			}
		}
		// Fails the test if the menu has no item with this title.
		fail("no " + title);
	}

	// The dialog's text, or null when the section is hidden
	private static String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static List<String> infoFields() {
		return Arrays.asList(info(R.id.artist_text), info(R.id.album_text), info(R.id.year_text), info(R.id.shoutcast_text),
				info(R.id.description_text));
	}

	private Intent last(String service) {
		Intent found = null;
		for (Intent intent : host.started) {
			// The last matching intent wins, so a service started twice yields its latest intent.
			found = intent.getComponent().getClassName().equals(service) ? intent : found;
		}
		// Fails with the service's name when none was started.
		assertNotNull(service, found);
		return found;
	}

	private List<String> managerActions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : host.started) {
			if (intent.getComponent().getClassName().equals(Audio286070_PlaylistManager.class.getName())) {
				// Strips the manager's action prefix, leaving names such as action.EXPAND and
				// action.LOAD.
				actions.add(intent.getAction().substring(Audio286070_PlaylistManager.getActionPrefix().length()));
			}
		}
		return actions;
	}

	private void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS app-op mode for this app's uid and package; that mode decides
		// whether the app may write system settings.
		shadowOf((AppOpsManager) host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				host.app.getPackageName(), mode);
	}
}
