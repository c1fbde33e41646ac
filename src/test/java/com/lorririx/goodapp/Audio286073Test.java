/*
 * Drives the Audio286073 screen as a user would, through a ScreenHost that opens it and holds the
 * audio service the asserts read. It checks the list, the transport buttons, the track info dialog
 * and the refresh action. setUp gives each case a fresh host and screen, and tearDown stops the
 * host, so no playback or dialog state carries over between cases. Most steps follow one pattern:
 * a click, then host.run(), then a read of the views or of host.audio, so each assert sees what
 * the click set off.
 */
package com.lorririx.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
 * The Audio286073 screen where it takes paths of its own: its list, its manager, and its track
 * info through AudioLoadCallback, TrackInfoCallback and UnableToGetTrackInfoRunnable.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio286073Test {
	private ScreenHost host;
	private Audio286073 screen;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		screen = host.open(Audio286073.class);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void opensFromTheLauncherWithItsTracksAndPlaysAndStepsThem() {
		assertEquals("Audio 286073", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		// The list holds five tracks, and before any tap the player shows the first one, "Intro".
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals("Intro", text(R.id.track_title));
		// Row 1 is the second track, so tapping it makes it the current item, and the later next
		// and prev steps move from there.
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		host.run();
		assertEquals("http://media.example.com/audio286073/lesson.mp3", host.audio.getCurrentItem().uri);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, host.audio.getState());
		click(R.id.next);
		assertEquals("Lessons Radio", text(R.id.track_title));
		// Playback was paused two steps earlier, yet prev must end in Playing and not Paused.
		click(R.id.prev);
		assertEquals(Arrays.asList("Lesson", AudioService.State.Playing), Arrays.asList(text(R.id.track_title), host.audio.getState()));
	}

	@Test
	public void shuffledRowsPlayWhatTheyShowAndTheModesShowAfterReopening() {
		host.shuffleRepeatAndReopen(Audio286073.class);
	}

	@Test
	public void trackInfoShowsTheTagsOfItsAssetThroughItsOwnHelpers() throws Exception {
		// The metadata is registered against a DataSource built from the asset's descriptor,
		// offset and length. It matches only when the screen hands the retriever that same asset
		// region. The descriptor is closed once the key is built.
		AssetFileDescriptor intro = host.app.getAssets().openFd("Audio286073/intro.wav");
		DataSource source = DataSource.toDataSource(intro.getFileDescriptor(), intro.getStartOffset(), intro.getLength());
		intro.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lessons");
		// With playback paused, the time view must blink once the dialog is gone, while blinks()
		// must see no change as long as the dialog is open.
		click(R.id.pause);
		trackInfo(0);
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertFalse(blinks());
		// Only the album tag is registered, so the artist and year sections stay hidden and info()
		// gives null for them.
		assertEquals(Arrays.asList("Intro", null, "Lessons", null, "A short tone shipped with the app."),
				Arrays.asList(info(R.id.title_text), info(R.id.artist_text), info(R.id.album_text), info(R.id.year_text), info(R.id.description_text)));
		assertFalse(refresh().isActionViewExpanded());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(blinks());
	}

	@Test
	public void trackInfoShowsTheStatusOfItsLiveStream() throws Exception {
		trackInfo(2);
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		String separator = System.getProperty("line.separator");
		assertEquals("Lessons Radio" + separator + separator + "Band - Song", info(R.id.title_text));
		assertTrue(info(R.id.shoutcast_text).startsWith("Server online" + separator + "Listeners: 12 (9 unique)"));
	}

	@Test
	public void trackInfoWithNoItemShowsAToast() {
		screen.showDialog(3);
		host.idle(0);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsAndSavesItsList() {
		File saved = host.app.getFileStreamPath("Audio286073_playlist.json");
		// The delete has to succeed, which shows that opening the screen already saved the
		// playlist; the refresh then has to write it again.
		assertTrue(saved.delete());
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		// The action view stays expanded while the refresh is pending and must have collapsed
		// after host.run().
		assertTrue(refresh().isActionViewExpanded());
		host.run();
		assertFalse(refresh().isActionViewExpanded());
		assertTrue(saved.exists());
		// Position 4, the fifth row, holds "Episode 2" after the refresh.
		assertEquals("Episode 2", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(4)).title);
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private MenuItem refresh() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean blinks() {
		// Samples the time view's visibility, idles the host for 500 ms and reports whether it
		// changed. A view that toggled an even number of times in that span reads as not blinking.
		View time = screen.findViewById(R.id.time_current);
		int visibility = time.getVisibility();
		host.idle(500);
		return time.getVisibility() != visibility;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	// A long press on the row, then a tap on Track info in its context menu
	private void trackInfo(int position) {
		assertTrue(list().findViewHolderForAdapterPosition(position).itemView.performLongClick());
		// The context menu is a framework android.app.AlertDialog, unlike the support-library
		// dialog that the track info waits look for.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Checking the first entry's label makes a reordered menu fail here instead of opening
		// some other action.
		assertEquals("Track info", items.getAdapter().getItem(0).toString());
		items.performItemClick(items.getChildAt(0), 0, 0);
		host.run();
	}

	// The dialog's text, or null when the section is hidden
	private static String info(int id) {
		// Giving null for a hidden section lets one list compare cover shown and hidden fields
		// together.
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
