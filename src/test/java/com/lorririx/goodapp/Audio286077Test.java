/*
 * Checks the Audio286077 screen as ScreenHost opens it. It looks at a three-row list with no
 * refresh action and no playlist manager started, and steps through that list with pause and next.
 * It also checks the shuffle and repeat modes after reopening, and track info for an asset, for
 * the live stream and for no chosen item. Each case starts from a fresh host and screen, and
 * tearDown stops the host. Clicks are followed by host.run() before anything is read.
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

/**
 * The last screen, opened from the launcher: a plain list built from its arrays, and its track
 * info through its own helpers Audio286077MetadataCallback, Audio286077TrackInfoCallback,
 * Audio286077AssetErrorRunnable and Audio286077NoTrackRunnable. The jobs it shares with the first
 * screen are Audio286070Test's.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio286077Test {
	private ScreenHost host;
	private Audio286077 screen;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		screen = host.open(Audio286077.class);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void opensWithAPlainListAndStepsThroughIt() {
		assertEquals("Audio 286077", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// With no refresh item in the toolbar menu, the screen has nothing to expand.
		assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		// None of the intents the host recorded may target this screen's playlist manager.
		for (Intent intent : host.started) {
			assertFalse(intent.getComponent().getClassName().equals(Audio286077_PlaylistManager.class.getName()));
		}
		row(1).performClick();
		host.run();
		// Row 1, the second track, becomes the current item when tapped.
		assertEquals("http://media.example.com/audio286077/waves.mp3", host.audio.getCurrentItem().uri);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, host.audio.getState());
		// Next after a pause moves to "Music Radio" and must resume playback, so the state goes
		// back to Playing.
		click(R.id.next);
		assertEquals("Music Radio", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(AudioService.State.Playing, host.audio.getState());
	}

	@Test
	public void shuffledRowsPlayWhatTheyShowAndTheModesShowAfterReopening() {
		// ScreenHost does the shuffling, the mode changes and the reopening. This case only names
		// the screen class.
		host.shuffleRepeatAndReopen(Audio286077.class);
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetOrATextWhenThereIsNoItem() throws Exception {
		// dialog 3 asked for with no item chosen
		screen.showDialog(3);
		host.idle(0);
		// After the no-item toast, the same screen must still open track info for row 0.
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// The artist tag is keyed by the asset's descriptor, offset and length, so it is found
		// only when the screen reads that exact region.
		AssetFileDescriptor beep = host.app.getAssets().openFd("Audio286077/beep.wav");
		DataSource source = DataSource.toDataSource(beep.getFileDescriptor(), beep.getStartOffset(), beep.getLength());
		beep.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Beeper");
		trackInfo(0);
		// The wait ends once the dialog shows the row's title. The artist comes from the
		// registered tag, and the description does not.
		host.await(() -> "Beep".equals(info(R.id.title_text)));
		assertEquals("Beeper", info(R.id.artist_text));
		assertEquals("A short tone shipped with the app.", info(R.id.description_text));
	}

	@Test
	public void trackInfoShowsTheStatusPageOfTheLiveStream() throws Exception {
		trackInfo(2);
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		String separator = System.getProperty("line.separator");
		// The stream title and the now-playing text are joined by an empty line, written with the
		// platform line separator.
		assertEquals("Music Radio" + separator + separator + "Band - Song", info(R.id.title_text));
		assertTrue(info(R.id.shoutcast_text).startsWith("Server online" + separator + "Listeners: 12 (9 unique)"));
	}

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	// A long press on the row, then a tap on the context menu's first item, Track info
	private void trackInfo(int position) {
		assertTrue(row(position).performLongClick());
		// The context menu is a framework android.app.AlertDialog, separate from the
		// support-library track info dialog.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", items.getAdapter().getItem(0).toString());
		items.performItemClick(items.getChildAt(0), 0, 0);
		host.run();
	}

	private static String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
