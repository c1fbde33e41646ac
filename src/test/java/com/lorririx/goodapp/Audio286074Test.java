/*
 * Checks the Audio286074 screen as ScreenHost opens it. It looks at the toolbar title and at a
 * three-row list whose rows show their titles. It confirms the screen offers no refresh action and
 * starts no playlist manager, that a tapped row plays, and that track info shows an asset's tags
 * or the live stream's status. setUp builds a fresh host and screen for each case, and tearDown
 * stops the host.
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
import org.robolectric.shadows.util.DataSource;

/**
 * Audio286074 opened from the launcher: a plain list built at once from its arrays, and its track
 * info through its own helpers, Audio286074TrackInfoCallback for an asset's tags and
 * Audio286074MetadataCallback for the live stream's status page. The jobs it shares with the first
 * screen are Audio286070Test's.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio286074Test {
	private ScreenHost host;
	private Audio286074 screen;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		screen = host.open(Audio286074.class);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void opensFromTheLauncherWithItsTracksAndPlaysATappedRow() {
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals("Audio 286074", toolbar.getTitle());
		// The titles are in adapter order. The item count must match the array length before each
		// row's title is compared by its position.
		String[] titles = { "Alert", "Rain", "News Radio" };
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		// nothing to expand: no refresh action, and no playlist manager asked
		assertNull(toolbar.getMenu().findItem(R.id.refresh));
		// host.started holds the intents the host has seen started, and none of them may name this
		// screen's playlist manager class.
		for (Intent intent : host.started) {
			assertFalse(intent.getComponent().getClassName().equals(Audio286074_PlaylistManager.class.getName()));
		}
		row(1).performClick();
		host.run();
		assertEquals("http://media.example.com/audio286074/rain.mp3", host.audio.getCurrentItem().uri);
		assertEquals("Rain", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// While the track plays the pause button is visible; after the pause the play button must
		// be visible instead.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(AudioService.State.Paused, host.audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		// The tag is keyed by the asset's descriptor, offset and length, so it is found only when
		// the retriever reads that exact region. The descriptor is closed once the key exists.
		AssetFileDescriptor alert = host.app.getAssets().openFd("Audio286074/alert.wav");
		DataSource source = DataSource.toDataSource(alert.getFileDescriptor(), alert.getStartOffset(), alert.getLength());
		alert.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Alert Band");
		trackInfo(0);
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// Only the artist tag is registered, so the album section stays hidden and info() gives
		// null for it, while the title and description are not tags registered here.
		assertEquals("Alert", info(R.id.title_text));
		assertEquals("Alert Band", info(R.id.artist_text));
		assertNull(info(R.id.album_text));
		assertEquals("A short tone shipped with the app.", info(R.id.description_text));
	}

	@Test
	public void trackInfoShowsTheStatusPageOfTheLiveStream() throws Exception {
		trackInfo(2);
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		String separator = System.getProperty("line.separator");
		// The title joins the stream's name and the now-playing text with an empty line between
		// them. The platform line separator is used, so the compare holds on any OS.
		assertEquals("News Radio" + separator + separator + "Band - Song", info(R.id.title_text));
		assertTrue(info(R.id.shoutcast_text).startsWith("Server online" + separator + "Listeners: 12 (9 unique)"));
	}

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	// A long press on the row, then a tap on the context menu's first item, Track info
	private void trackInfo(int position) {
		assertTrue(row(position).performLongClick());
		// The context menu is a framework android.app.AlertDialog, while the track info waits look
		// for the support-library one.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", items.getAdapter().getItem(0).toString());
		items.performItemClick(items.getChildAt(0), 0, 0);
		host.run();
	}

	private static String info(int id) {
		// A hidden section reads as null, so an absent tag can be asserted with assertNull.
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
