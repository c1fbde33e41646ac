/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one request at a
 * time. Each step records a PlaylistStatus both in a volatile field and in a private
 * SharedPreferences entry, so other components can poll it through the static readers. Requests
 * are intents whose action and extra names are built from two prefix strings, and results go out
 * as local broadcasts (loaded, not loaded, expanded, saved, error). A playlist that loads or
 * expands successfully becomes the static current playlist and is handed to AudioService. A cancel
 * intent is caught in onStartCommand, on the main thread, and flags whatever loader or expander is
 * in use.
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

public class Audio286075_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Shared by loadPlaylist, savePlaylist and the cancel paths in onStartCommand and onDestroy,
	 * which run on the main thread while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Written on the main thread in onStartCommand and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared across instances of this service and outlives any one of them while
	 * the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value written by setStatus. Broadcasts report this field rather than
	 * re-reading preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio286075_PlaylistManager() {
		super("Audio286075_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
			null, context, Audio286075_PlaylistManager.class);
		intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
 	public static String getActionPrefix() {
		return "com.lorririx.goodapp.Audio286075.PlaylistManager.";
	}
	private static String getExtraPrefix() {
		return "com.lorririx.goodapp.PlaylistManager.extra.";
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string is always an enum
	 * name() written by setStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper serviceContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
			serviceContext.getSharedPreferences("com.lorririx.goodapp.Audio286075.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final String PREF_STATUS = "STATUS";
			if (sp.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
					sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper serviceContext) {
		PlaylistStatus status = readStatus(serviceContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper serviceContext) {
		PlaylistStatus status = readStatus(serviceContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper serviceContext) {
		return (readStatus(serviceContext) == PlaylistStatus.EXPANDING);
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp =
			getSharedPreferences("com.lorririx.goodapp.Audio286075.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				final String PREF_STATUS = "STATUS";
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is deliberately left to finish: the loader is only cancelled when the
		// status is not SAVING. A running or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()) )
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
			// The default is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before
			// widening to long.
			final long maxAgeMillisecs = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// The loader or expander may have been cancelled from the main thread while loading
			// ran. In that case the result is discarded, the status becomes CANCELLED_LOADING and
			// the current playlist stays unchanged.
			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The not-loaded broadcast carries whatever status loadPlaylist left behind: STALE,
			// NOT_FOUND, ERROR_LOADING, or LOADING if the loader reported failure without
			// throwing.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
				broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} else {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
					broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			// Expansion works only on the current static playlist and takes four string-array
			// resource ids from the extras.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			final Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist != null) {
				final String playlistId = currentPlaylist.id;
				final int filesResId =
					intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0 );
				final int titlesResId =
					intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0 );
				final int descriptionsResId =
					intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0 );
				final int trackTypesResId =
					intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0 );
				final String filename =
					intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// An empty filename turns saving off. A null filename with the flag set still
				// leads to a save attempt, which savePlaylist then reports as ERROR_SAVING.
				final boolean saveAfterExpanding =
					!"".equals(filename) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false );

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and title, takes its
						// metadata fields, then builds a new playlist from the four resource
						// arrays.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							final String files[] = resources.getStringArray(filesResId);
							final String titles[] = resources.getStringArray(titlesResId);
							final String descriptions[] = resources.getStringArray(descriptionsResId);
							final String trackTypes[] = resources.getStringArray(trackTypesResId);

							expander.description = currentPlaylist.description;
							expander.link = currentPlaylist.link;
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;

							playlist =
								expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that arrives during expand() discards the built playlist, so listeners
				// get an error broadcast instead of PLAYLIST_EXPANDED.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist. The static is only replaced below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the expanded broadcast, so listeners hear about the new
					// playlist before the status moves to SAVING and then SAVED.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is the current static playlist. If there is none, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(getExtraPrefix() + "FILENAME"));
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel reaches a job the worker is still
		// running. The super call still queues the cancel intent, and onHandleIntent ignores it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The time is captured before open(), and age is that time minus the file's timestamp.
	 * Example: with a max of 86,400,000 and a timestamp two days old, age is 172,800,000, so the
	 * status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			PlaylistStatus failureStatus;
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					// a positive maximum age rejects playlists that are too old or dated in the future
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.load(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				// If the loader was cancelled or reports failure after open(), null is returned
				// and the status is left at LOADING.
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failureStatus);
		}

		return playlist;
	}

	/**
	 * STATUS is always included, while FILENAME and PLAYLIST_ID are added only when non-null.
	 * Because the status comes from the field, callers set it before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced with a saving loader wrapped around the playlist. That lets
		// onStartCommand flag it, while onDestroy leaves it alone as long as the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			if (loader != null) {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

}
