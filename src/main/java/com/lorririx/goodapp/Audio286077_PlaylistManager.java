/*
 * Handles load, expand, save and cancel requests for playlists on the IntentService worker thread.
 * Each status change is stored both in the volatile status field and in private SharedPreferences,
 * so the static helpers can read it from any ContextWrapper. Load reads a file through
 * Playlist.PlaylistLoader and keeps it only if it is young enough, then stores it in the static
 * currentPlaylist. Expand rebuilds currentPlaylist from four string-array resources with
 * Playlist.PlaylistExpander and may save it afterwards, while save writes currentPlaylist to a
 * file. Results go out as local broadcasts, and cancel intents are caught early in onStartCommand,
 * which sets flags the worker checks after each step.
 */
package com.lorririx.goodapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// An IntentService that manages asynchronous loading, expanding, and saving of playlists
public class Audio286077_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
		"com.lorririx.goodapp.Audio286077.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.lorririx.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.lorririx.goodapp.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.lorririx.goodapp.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.lorririx.goodapp.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorririx.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorririx.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorririx.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.lorririx.goodapp.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.lorririx.goodapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PREFIX =
		"com.lorririx.goodapp.Audio286077.PlaylistManager.broadcast";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000. It is used when a load intent carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours
	private static final String PREFS_NAME = "com.lorririx.goodapp.Audio286077.PlaylistManager";
		private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * This is written on the worker thread and read by onDestroy on the main thread, hence
	 * volatile. The persisted copy in preferences is what getStatus reads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of the service and outlives a stopped service
	 * while the process lives. Load and expand replace it, and setCurrentPlaylist sets it from
	 * outside.
	 */
	private static Playlist currentPlaylist;

	public Audio286077_PlaylistManager() {
		super("Audio286077_PlaylistManager");
	}

	// convenience method for creating intent to load playlist file
	// with no max age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio286077_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off, because loadPlaylist accepts any age when maxAgeMilliSecs
		// <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// loads playlist from saved file
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Assigned to the field rather than a local so that onStartCommand can mark it cancelled
		// while open or load is running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus = null;
			try {
				final long timestamp = System.currentTimeMillis();
				loader.open(Audio286077_PlaylistManager.this, filename);
				// If open leaves the loader cancelled or failed without throwing, no status is set
				// here and null is returned. onHandleIntent then decides what to report.
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						// For example, a file saved 3,600,000 ms ago gives an age of 3,600,000,
						// which passes the default limit of 86,400,000. A negative age, meaning a
						// timestamp in the future, is rejected unless the limit is zero or less.
						final long ageMilliSecs = timestamp - loader.timestamp;
						if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) &&
							(ageMilliSecs <= maxAgeMilliSecs))) {
							playlist = loader.load(Audio286077_PlaylistManager.this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							// The playlist stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED
							// carrying STALE.
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
			catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// newStatus is set only in the catch branches, so the success and stale paths keep the
			// status they already set.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)  {
			if (settings.contains(STATUS)) {
				// Only setStatus writes this key, and it always writes an enum name, so valueOf
				// gets a valid constant.
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		// The trailing dot lets callers append an action suffix directly.
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Missing input is rejected before any loader is created, giving ERROR_SAVING and an error
		// broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field with a saving loader matters because onDestroy skips
		// cancelling the loader while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
	 	if (loader != null) {
			try {
				loader.save(Audio286077_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
	 	}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)  {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so the new status is persisted before the next step
				// of the handler runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field supplies the error cause, so callers must call setStatus before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it works from any context, not only this service
		// instance.
		return ((getStatus(context) == PlaylistStatus.EXPANDING));
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here.
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expand can be followed by a save.
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running, so destroying the service does not mark the file
		// write cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	// when intent received, depending on action,
	// load the playlist from file, expand it from resource lists
	// or save it to file
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// LOADING was already stored, so a missing filename moves the status from LOADING
				// to ERROR_LOADING.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// This runs after the load because cancellation can arrive during it. A cancelled
				// expander left from an earlier expand also counts.
				if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The field is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
				else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					if (filename != null) {
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					}
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand needs an earlier load or setCurrentPlaylist. Copying the field into a
				// local keeps this run on one playlist even if the field changes.
				Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String partialPlaylistId = partialPlaylist.id;
				Playlist playlist = null;
				// Zero is the default for a missing extra. getStringArray(0) would throw
				// Resources.NotFoundException, so callers must supply all four ids.
				final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. In that case savePlaylist then rejects it
				// with ERROR_SAVING after the expanded broadcast.
				final boolean saveAfterExpanding =
					((!"".equals(filename)) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialPlaylistId);
					return;
				}
				else if (partialPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
							partialPlaylist.id, partialPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions =
								res.getStringArray(descriptionsResId);
							String[] trackTypes =
								res.getStringArray(trackTypesResId);
							// Metadata not passed to the constructor is copied from the partial
							// playlist so it survives the rebuild.
							expander.description = partialPlaylist.description;
							expander.category = partialPlaylist.category;
							expander.author = partialPlaylist.author;
							expander.artwork = partialPlaylist.artwork;
							playlist = expander.expand(files, titles, descriptions,
								trackTypes).build();
						}
					}
				}
				// This is checked after expand because onStartCommand may call expander.cancel()
				// while expand is running on this thread.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
					// The save runs on the same worker thread, so status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, partialPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself. A null currentPlaylist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancel takes
			// effect at once instead of waiting behind queued work. The intent is still passed to
			// super and is ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asking the service to stop leads to onDestroy, which cancels any pending or
				// running expander again.
				stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
