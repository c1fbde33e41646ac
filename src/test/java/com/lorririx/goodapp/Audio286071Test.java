/*
 * Drives the second screen through its own ScreenHost, opened with Audio286071.class. It checks
 * the four-track list and playback from a tapped row. It also checks that the screen has no
 * refresh item and no playlist manager. Its track-info dialog is tested for an asset, a missing
 * item and a live stream. The helpers mirror Audio286070Test's but read the controls through the
 * music_controls view.
 */
package com.lorririx.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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

import java.util.Arrays;

/**
 * The second screen, opened from the launcher: a plain list built from its arrays, and its track
 * info through its own helpers Audio286071MetadataCallback, Audio286071TrackInfoCallback,
 * Audio286071AssetErrorRunnable and Audio286071NoTrackRunnable. The jobs it shares with the first
 * screen are Audio286070Test's.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio286071Test {
	private ScreenHost host;
	private Audio286071 screen;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		screen = host.open(Audio286071.class);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void opensFromTheLauncherWithItsTracksAndPlaysATappedRow() {
		// Four rows, and the controls already show Bell, the first track.
		assertEquals("Audio 286071", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Bell", text(row(0), R.id.row_title));
		assertEquals("A track played from the web.", text(row(2), R.id.row_description));
		View controls = screen.findViewById(R.id.music_controls);
		assertEquals("Bell", text(controls, R.id.track_title));
		row(2).performClick();
		host.run();
		// One second on the clock gives 0:01 elapsed of a 0:04 track, as on the first screen.
		host.idle(1000);
		assertEquals("http://media.example.com/audio286071/walk.mp3", host.audio.getCurrentItem().uri);
		assertEquals(Arrays.asList("Walk", "0:01", "0:04"), Arrays.asList(text(controls, R.id.track_title), text(controls, R.id.time_current),
				text(controls, R.id.time_total)));
		assertTrue(screen.findViewById(R.id.pause).isShown());
	}

	@Test
	public void openedWhileAnotherScreensListPlaysItLeavesThatPlaying() {
		// The first screen is reopened and plays its row 1, Evening.
		Audio286070 first = host.reopen(Audio286070.class);
		((RecyclerView) first.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
		host.run();
		screen = host.reopen(Audio286071.class);
		// Opening the second screen leaves the first screen's track playing rather than starting
		// its own.
		assertEquals("Evening", host.audio.getCurrentItem().title);
		assertTrue(host.audio.isPlaying());
	}

	@Test
	public void itsPlainListOffersNoRefreshAndNeedsNoPlaylistManager() {
		// The plain list's toolbar has no refresh item at all.
		assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		// the user leaves the screen and comes back to it
		host.screen.pause().stop().restart().start().resume();
		host.run();
		// Nothing was sent to this screen's playlist manager and no playlist file was saved, yet
		// the four rows remain.
		for (Intent intent : host.started) {
			assertFalse(intent.getComponent().getClassName().equals(Audio286071_PlaylistManager.class.getName()));
		}
		assertFalse(host.app.getFileStreamPath("Audio286071_playlist.json").exists());
		assertEquals(4, list().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetOrATextWhenThereIsNoItem() throws Exception {
		// dialog 3 asked for with no item chosen
		screen.showDialog(3);
		host.idle(0);
		// Without an item, the screen shows only a toast.
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		AssetFileDescriptor chime = host.app.getAssets().openFd("Audio286071/chime.wav");
		DataSource source = DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(), chime.getLength());
		chime.close();
		// Only the album tag is set for chime.wav, so album is the only tag section expected to
		// show.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		trackInfo(1);
		host.await(() -> "Chime".equals(info(R.id.title_text)));
		assertEquals(Arrays.asList(null, "Tones", null, "A chime tone shipped with the app."), Arrays.asList(info(R.id.artist_text),
				info(R.id.album_text), info(R.id.shoutcast_text), info(R.id.description_text)));
	}

	@Test
	public void trackInfoShowsTheStatusPageOfTheLiveStream() throws Exception {
		// Row 3 is scrolled into view first, as row() needs a laid-out holder.
		list().scrollToPosition(3);
		host.idle(0);
		trackInfo(3);
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		String separator = System.getProperty("line.separator");
		assertEquals("Jazz Radio" + separator + separator + "Band - Song", info(R.id.title_text));
		// Only the start of the status text is checked.
		assertTrue(info(R.id.shoutcast_text).startsWith("Server online" + separator + "Listeners: 12 (9 unique)"));
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// The row must have been laid out; otherwise the holder is null.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// A long press on the row, then a tap on the context menu's first item, Track info
	private void trackInfo(int position) {
		assertTrue(row(position).performLongClick());
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Track info must be the menu's first entry, or the test fails.
		assertEquals("Track info", items.getAdapter().getItem(0).toString());
		items.performItemClick(items.getChildAt(0), 0, 0);
		host.run();
	}

	private static String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// null when the section is hidden, as in Audio286070Test.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
