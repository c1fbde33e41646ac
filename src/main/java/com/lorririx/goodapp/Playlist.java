/*
 * Holds an ordered track list with a cursor that is either -1 or a valid index, plus the play
 * modes and the channel fields. PlaylistExpander collects tracks from resource arrays or podcast
 * feeds, and build copies them with its metadata into a new Playlist. PlaylistLoader writes a
 * Playlist as JSON in save and reads one back with open followed by load. Both helpers share the
 * LoaderState values, and in each CANCELLED is final because setState never leaves it. Tracks are
 * compared through AudioItem.isSame, and playlists through their id alone.
 */
package com.lorririx.goodapp;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with a cursor, its play modes and channel metadata. The expander builds
 * one from the resource arrays, and the loader saves and reads it as JSON in app-private files.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	public enum AdvanceMode {
		MANUAL
	}

	public final String id;
	/**
	 * The asset folder: an asset track's path is folder + "/" + uri.
	 */
	public String folder;
	public String title;
	public String subtitle;
	public String author;
	public String artwork;
	public String description;
	public String category;
	public String link;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track; every method that moves the cursor keeps it at -1 or within
	 * 0..size-1.
	 */
	private int currentIndex = -1;

	Playlist(String id) {
		this.id = id;
		// "Audio286070/playlist_..." keeps its assets in the folder "Audio286070"
		int slash = id != null ? id.indexOf('/') : -1;
		// An id with no slash, one starting with a slash such as "/x", or null gives the empty
		// folder.
		folder = slash > 0 ? id.substring(0, slash) : "";
	}

	/**
	 * True when the arrays hold a track type that expanding turns into tracks: a podcast feed.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter array, so a type with no matching file entry is skipped, and an
		// empty file entry never counts.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PODCAST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists share no state, so there is nothing to reset.
	 */
	public static void reset() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index, such as 5 in a 3-track list, clears the cursor to -1 instead of
		// throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrent() {
		return getItem(currentIndex);
	}

	public boolean isSelectable(int index) {
		AudioItem item = getItem(index);
		return item != null && item.isPlayable();
	}

	/**
	 * Returns the first match by isSame, so with duplicate tracks the earlier index wins; -1 when
	 * there is none.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSame(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null uri never matches, not even a track whose uri is null.
	 */
	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same list: the same id, whatever its tracks and their order.
	 */
	public boolean isSame(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Playlist other) {
		return other == this;
	}

	/**
	 * The same list with the same tracks in the same order.
	 */
	public boolean matches(Object other) {
		// The id and the length are checked first, so lists of different lengths fail without
		// walking the tracks.
		if (!(other instanceof Playlist) || !isSame((Playlist) other) || ((Playlist) other).size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSame(((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reorders the tracks; the current track stays current.
	 */
	public void shuffle() {
		AudioItem current = getCurrent();
		// With no current track the cursor stays -1; otherwise the same object is looked up again
		// after the reorder.
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves the cursor back, to the last track from the first when all tracks repeat.
	 */
	public boolean previous() {
		// From index 2 it goes to 1; from 0 or -1 it wraps to size-1 only under ALL_TRACKS, and
		// otherwise the cursor stays put and false is returned.
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * Moves the cursor on, to the first track from the last when all tracks repeat. A MANUAL advance
	 * moves on even when one track repeats.
	 */
	public boolean advance(AdvanceMode mode) {
		// With 3 tracks, index 1 goes to 2, and -1 goes to 0; from 2 it wraps to 0 under
		// ALL_TRACKS, and otherwise it stays at 2 and returns false. The mode argument is not
		// read, so OFF and ONE_TRACK both stop at the end.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from the four resource arrays (files, titles, descriptions, track types).
	 * withResources adds each entry as one track; expand turns each podcast feed into its episodes,
	 * which takes network access, and can be cancelled from another thread.
	 */
	public static class PlaylistExpander {
		public String playlistId;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerName;
		public String title;
		public String subtitle;
		public String author;
		public String artwork;
		public String description;
		public String category;
		public String link;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile, so a cancel written by another thread is seen by the loops in expand and
		 * readFeed at their next check.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * Ignores the context; the id and title stay null unless set through the public fields.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		/**
		 * Adds one track per file entry, podcast types included, with no network access. Titles
		 * and descriptions may be shorter than files, but types must cover every index. The state
		 * stays PENDING, so build works right after this.
		 */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				items.add(track(files, titles, descriptions, types, i));
			}
			return this;
		}

		/**
		 * A feed that cannot be read fails the expansion, and build then gives null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Tracks already added by withResources stay, and feed episodes and plain tracks are
			// appended after them in array order.
			setState(PlaylistLoader.LoaderState.RUNNING);
			try {
				// A cancel between entries ends the loop, and the DONE below is then dropped
				// because setState ignores changes after CANCELLED.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem item = track(files, titles, descriptions, types, i);
					if (item.source == AudioItem.Source.PODCAST) {
						readFeed(item.uri);
					} else {
						items.add(item);
					}
				}
				setState(PlaylistLoader.LoaderState.DONE);
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				setState(PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		public Playlist build() {
			// Returns null once cancelled, even if expansion had finished; both PENDING, as after
			// withResources alone, and DONE build a playlist.
			if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist(playlistId);
			playlist.title = title;
			playlist.subtitle = subtitle;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.category = category;
			playlist.link = link;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The new playlist gets its own list holding the same AudioItem objects, and its
			// cursor starts at -1.
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		/**
		 * After a cancel, later RUNNING, DONE or FAILED changes are dropped here.
		 */
		private void setState(PlaylistLoader.LoaderState newState) {
			if (!isCancelled()) {
				state = newState;
			}
		}

		/**
		 * A missing title or description becomes null, while a missing type throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
			return new AudioItem(files[i], i < titles.length ? titles[i] : null, i < descriptions.length ? descriptions[i] : null,
					AudioItem.Source.fromType(types[i]));
		}

		/**
		 * Reads an RSS feed: each item's enclosure becomes a remote track, and the channel fills the
		 * metadata that is not set yet.
		 */
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			// Both timeouts are 15 s, so a stalled feed throws SocketTimeoutException, an
			// IOException, and fails the expansion instead of hanging.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, prefixed tags keep their prefix in getName, which is why
				// the checks below match "itunes:author" as one string.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser detect it from the XML declaration or the bytes.
				parser.setInput(connection.getInputStream(), null);
				AudioItem episode = null;
				// A cancel ends the parse at the next event; episodes already added stay.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					String name = parser.getName();
					// An episode is added at its closing item tag only when hasUri holds, and its
					// uri comes only from an enclosure's url attribute.
					if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						if (episode.hasUri()) {
							items.add(episode);
						}
						episode = null;
					} else if (event != XmlPullParser.START_TAG) {
						continue;
					} else if ("item".equals(name)) {
						episode = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
					} else if (episode != null) {
						if ("enclosure".equals(name)) {
							episode.uri = parser.getAttributeValue(null, "url");
						} else if ("title".equals(name)) {
							episode.title = parser.nextText().trim();
						} else if ("description".equals(name)) {
							episode.description = parser.nextText().trim();
						}
					} else if (parser.getDepth() == 3) {
						if ("title".equals(name)) {
							title = fill(title, parser.nextText());
						} else if ("itunes:subtitle".equals(name)) {
							subtitle = fill(subtitle, parser.nextText());
						} else if ("itunes:author".equals(name)) {
							author = fill(author, parser.nextText());
						} else if ("description".equals(name)) {
							description = fill(description, parser.nextText());
						} else if ("link".equals(name)) {
							link = fill(link, parser.nextText());
						} else if ("category".equals(name)) {
							category = fill(category, parser.nextText());
						} else if ("itunes:category".equals(name)) {
							category = fill(category, parser.getAttributeValue(null, "text"));
						} else if ("itunes:image".equals(name)) {
							artwork = fill(artwork, parser.getAttributeValue(null, "href"));
						}
					} else if (parser.getDepth() == 4 && "url".equals(name)) {
						artwork = fill(artwork, parser.nextText());
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Keeps the existing value unless it is null or empty, so the value set first wins: a null
		 * value with " News " gives "News", while "Mine" with "News" stays "Mine".
		 */
		private static String fill(String value, String fromFeed) {
			return TextUtils.isEmpty(value) && fromFeed != null ? fromFeed.trim() : value;
		}
	}

	/**
	 * Saves a playlist to, and reads it from, a JSON file in app-private storage. The file holds the
	 * save time, which open reads before the parse step so the age can be checked first.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Public and volatile, so another thread can set CANCELLED by assigning the field, and the
		 * read loop in open sees it.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/**
		 * The time the file was saved, in ms since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;
		/**
		 * Null until open parses a file, so load called before a successful open throws
		 * NullPointerException.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException.
		 */
		public void open(Context context, String fileName) throws IOException {
			// RUNNING is set first; any read or parse failure sets FAILED and is rethrown as an
			// IOException, with a JSONException wrapped.
			setState(LoaderState.RUNNING);
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					// Reading stops early on a cancel, and then nothing is parsed, so json and
					// timestamp keep their old values.
					for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (!isCancelled()) {
					json = new JSONObject(bytes.toString("UTF-8"));
					// A file without a numeric timestamp fails here, with FAILED, before load is
					// ever reached.
					timestamp = json.getLong("timestamp");
					setState(LoaderState.DONE);
				}
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * The parse step, after open.
		 */
		public Playlist load(Context context) throws IOException {
			try {
				// Missing text fields become null through optString, but shuffleMode, repeatMode,
				// tracks and each track's source are required.
				Playlist result = new Playlist(json.optString("id", null));
				result.title = json.optString("title", null);
				result.subtitle = json.optString("subtitle", null);
				result.author = json.optString("author", null);
				result.artwork = json.optString("artwork", null);
				result.description = json.optString("description", null);
				result.category = json.optString("category", null);
				result.link = json.optString("link", null);
				// A name that is not an enum constant makes valueOf throw
				// IllegalArgumentException, which the catch below turns into FAILED and an
				// IOException.
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					result.items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.Source.valueOf(track.getString("source"))));
				}
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				JSONObject file = new JSONObject();
				// The time is taken at save, so the timestamp that open reads back is when this
				// file was written.
				file.put("timestamp", System.currentTimeMillis());
				// JSONObject.put with a null value removes the key, so null fields are absent from
				// the file and come back as null through optString in load.
				file.put("id", playlist.id);
				file.put("title", playlist.title);
				file.put("subtitle", playlist.subtitle);
				file.put("author", playlist.author);
				file.put("artwork", playlist.artwork);
				file.put("description", playlist.description);
				file.put("category", playlist.category);
				file.put("link", playlist.link);
				// Enums are stored by name, so renaming a constant makes older files fail in load.
				file.put("shuffleMode", playlist.shuffleMode.name());
				file.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("source", item.source.name()));
				}
				file.put("tracks", tracks);
				// The whole JSON is built before the file is opened, so a JSONException leaves any
				// old file untouched; MODE_PRIVATE replaces an existing file of that name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(file.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		private void setState(LoaderState newState) {
			if (!isCancelled()) {
				state = newState;
			}
		}
	}
}
