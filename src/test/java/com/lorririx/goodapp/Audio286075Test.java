/*
 * Checks the Audio286075 screen as ScreenHost opens it: its four-row list, play and step from a
 * tapped row, track info for an asset and for the live stream, the toast when there is no track,
 * and the refresh that expands the feed and saves the playlist. Each case gets a fresh host and
 * screen from setUp, and tearDown stops the host. Every click is followed by host.run() before the
 * views or host.audio are read.
 */
package com.lorririx.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/**
 * Audio286075 opened from the launcher: what it does on paths of its own, its list and its track
 * info through its own helpers. The jobs it shares with the first screen are in Audio286070Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio286075Test {
	private ScreenHost host;
	private Audio286075 screen;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		screen = host.open(Audio286075.class);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void opensWithItsExpandedListAndPlaysAndStepsARow() {
		assertEquals("Audio 286075", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		// Four rows are shown, and before any tap the current title is already "Jingle".
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Jingle", text(screen, R.id.track_title));
		// Row 2 is the first podcast episode. Next then moves to "Episode 2", and the pause must
		// leave the play button shown.
		row(2).performClick();
		host.run();
		assertEquals("http://podcasts.example.com/e1.mp3", host.audio.getCurrentItem().uri);
		click(R.id.next);
		assertEquals("Episode 2", text(screen, R.id.track_title));
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, host.audio.getState());
		assertTrue(screen.findViewById(R.id.play).isShown());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetAndEndsTheFetch() throws Exception {
		// The album tag is keyed by the asset's descriptor, offset and length, so the screen must
		// read that same region for it to appear. The descriptor is closed after the key is built.
		AssetFileDescriptor jingle = host.app.getAssets().openFd("Audio286075/jingle.wav");
		DataSource source = DataSource.toDataSource(jingle.getFileDescriptor(), jingle.getStartOffset(), jingle.getLength());
		jingle.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jingles");
		contextMenu(0);
		// The wait is on the title text and not on the dialog type, so it ends only once the
		// dialog has been filled in.
		host.await(() -> "Jingle".equals(info(R.id.title_text)));
		assertEquals(Arrays.asList(null, "Jingles", null, "A short tone shipped with the app."),
				Arrays.asList(info(R.id.artist_text), info(R.id.album_text), info(R.id.shoutcast_text), info(R.id.description_text)));
		// gettingTrackInfoItem must be null once the dialog shows the result, so a finished lookup
		// leaves no item pending.
		assertNull(screen.gettingTrackInfoItem);
	}

	@Test
	public void trackInfoShowsTheStatusOfTheLiveStream() throws Exception {
		// In this list the live stream sits at position 1.
		contextMenu(1);
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		String separator = System.getProperty("line.separator");
		assertEquals("Talk Radio" + separator + separator + "Band - Song", info(R.id.title_text));
		assertTrue(info(R.id.shoutcast_text).startsWith("Server online" + separator + "Listeners: 12 (9 unique)"));
	}

	@Test
	public void trackInfoWithoutATrackToasts() {
		// Dialog 3 is asked for with no track chosen, which must end in the toast and not in a
		// dialog.
		screen.showDialog(3);
		host.idle(0);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheFeedAgainAndSavesIt() {
		File saved = host.app.getFileStreamPath("Audio286075_playlist.json");
		assertTrue(saved.delete());
		// Clearing the recorded intents makes index 0 the first one sent after the refresh.
		host.started.clear();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		host.run();
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		Intent expand = host.started.get(0);
		// The refresh must start the playlist manager with its action prefix followed by
		// "action.EXPAND".
		assertEquals(Audio286075_PlaylistManager.getActionPrefix() + "action.EXPAND", expand.getAction());
		assertTrue(saved.exists());
		// After the refresh the fourth and last row, position 3, is "Episode 2".
		assertEquals("Episode 2", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(3)).title);
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Reads any activity's text view as a String; here it is always called with the screen under
	 * test.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	// A long press on the row, then a tap on the context menu's first item, Track info
	private void contextMenu(int position) {
		assertTrue(row(position).performLongClick());
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The context menu is a framework dialog, and its first entry must read "Track info"
		// before it is tapped.
		assertEquals("Track info", items.getAdapter().getItem(0).toString());
		items.performItemClick(items.getChildAt(0), 0, 0);
		host.run();
	}

	// The dialog's text, or null when the section is hidden
	private static String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
