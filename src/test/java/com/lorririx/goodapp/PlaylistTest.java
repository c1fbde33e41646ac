/*
 * Exercises Playlist under Robolectric in four ways: expanding track lists that include a podcast
 * feed into playable items, deciding from resource arrays whether a list can be expanded, saving a
 * list as JSON and reading it back with its modes and save time, and moving the current-track
 * cursor under repeat and shuffle. Feed URLs on podcasts.example.com are answered by a FeedServer,
 * which each test that needs one starts itself and stops in a finally block.
 */
package com.lorririx.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void expandingTurnsAPodcastFeedIntoRemoteTracks() throws IOException {
		// Started before any expansion so the feed URL can be fetched; the finally block stops it
		// even when an assertion fails.
		FeedServer feeds = new FeedServer();
		try {
			// The folder comes from the text before the slash, so "Audio286070/list" is expected
			// to give folder "Audio286070", as checked below.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio286070/list", null);
			// Set before expanding, so the assertion below expects this author to win over the
			// channel's author.
			expander.author = "Own Author";
			// The four arrays run in parallel as files, titles, descriptions and types; the feed
			// entry expands in place into its two episodes with enclosures (items 0 and 1), and
			// the asset follows as item 2, giving 3.
			Playlist playlist = expander.expand(new String[] { "http://podcasts.example.com/feed.xml", "tone.wav" },
					new String[] { "Feed", "Tone" }, new String[] { "", "A tone" }, new String[] { "podcast", "asset" }).build();
			// the item without an enclosure is left out
			assertEquals(3, playlist.size());
			AudioItem episode = playlist.getItem(1);
			// The description keeps its HTML markup, so "<b>Second</b>" is expected as it stands.
			assertEquals(Arrays.asList("http://podcasts.example.com/e2.mp3", "Episode 2", "<b>Second</b>", AudioItem.Source.REMOTE),
					Arrays.asList(episode.uri, episode.title, episode.description, episode.source));
			assertTrue(playlist.getItem(2).isAsset());
			assertEquals("Audio286070", playlist.folder);
			// the channel fills only what is not set, and the image's own title is not the channel's
			assertEquals(Arrays.asList("Feed Title", "Own Author", "http://podcasts.example.com/show.png", "Education",
					"http://podcasts.example.com/show", "Feed description"), Arrays.asList(playlist.title, playlist.author,
							playlist.artwork, playlist.category, playlist.link, playlist.description));
			// a feed that cannot be read fails the whole expansion
			assertNull(new Playlist.PlaylistExpander("Audio286070/list", null).expand(new String[] { "http://podcasts.example.com/missing.xml" },
					new String[1], new String[1], new String[] { "podcast" }).build());
		} finally {
			feeds.stop();
		}
	}

	@Test
	public void onlyAListWithAPodcastFeedIsExpandable() {
		// Only the types array and the files array are passed, so the expected answer follows from
		// whether a list's types include a podcast feed.
		assertTrue(Playlist.isExpandable(app, R.array.Audio286070_track_types, R.array.Audio286070_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio286071_track_types, R.array.Audio286071_track_files));
	}

	@Test
	public void theLoaderReadsTheSaveTimeBeforeParsingAndKeepsTheModes() throws IOException {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio286074/list", "List");
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The four arrays are read from resources by id and go in the same order as in expand.
		Playlist playlist = expander.withResources(app, R.array.Audio286074_track_files, R.array.Audio286074_track_titles,
				R.array.Audio286074_track_descriptions, R.array.Audio286074_track_types).build();
		// Taken just before the save, so a timestamp between this and the time after open must be
		// the one written by this save.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(app, "list.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// open alone is expected to fill in timestamp, before load parses any items.
		loader.open(app, "list.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.load(app);
		// The reloaded list must match the saved one, and its item 2 is expected to keep a live
		// source.
		assertTrue(loaded.matches(playlist) && loaded.getItem(2).source.isLive());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

		// a damaged file is a read error, not a missing one
		FileOutputStream out = app.openFileOutput("list.json", 0);
		// A lone '{' replaces the saved file, giving a file that exists but cannot be parsed.
		out.write('{');
		out.close();
		Playlist.PlaylistLoader damaged = new Playlist.PlaylistLoader();
		try {
			damaged.open(app, "list.json");
			fail();
		} catch (IOException e) {
			// A parse failure must not be reported as FileNotFoundException, and the loader must
			// record that it failed.
			assertFalse(e instanceof FileNotFoundException);
			assertTrue(damaged.isFailed());
		}
	}

	@Test
	public void theCursorWrapsOnlyWhenAllTracksRepeatAndShuffleKeepsTheCurrentTrack() {
		Playlist playlist = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio286071_track_files,
				R.array.Audio286071_track_titles, R.array.Audio286071_track_descriptions, R.array.Audio286071_track_types).build();
		// Index 3 is the last of Audio286071's four items: a manual advance stops there unless
		// repeat covers all tracks, then wraps to 0, and previous from 0 wraps back to 3.
		playlist.setCurrentIndex(3);
		assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
		AudioItem current = playlist.getCurrent();
		playlist.shuffle();
		// isSame compares the item rather than its index, because shuffling may move the current
		// item to another position.
		assertTrue(current.isSame(playlist.getCurrent()));
	}
}
