/*
 * IntentService that loads, expands or saves a playlist on its worker thread, choosing the work
 * from the intent's action string, and keeps the result in the static currentPlaylist. Every step
 * records a PlaylistStatus both in the volatile status field and in private SharedPreferences, so
 * other components can poll it through readStatus, isLoading, isExpanding and isSaving without
 * binding. Results go out as local broadcasts whose action names, like the request actions, all
 * start with getActionPrefix. A CANCEL intent is handled in onStartCommand, before queuing: it
 * raises the cancelled flag and cancels any loader or expander in flight. onHandleIntent checks
 * those flags once the work returns.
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

public class Audio286070_PlaylistManager extends IntentService {

	/**
	 * Each request and broadcast action is this prefix plus a suffix, e.g. prefix + "action.LOAD",
	 * so senders and receivers must compare the full concatenated string.
	 */
	public static String getActionPrefix() {
        return "com.lorririx.goodapp.Audio286070.PlaylistManager.";
    }
	
	static Intent createLoadIntent(Context context,
			String fileName) {
		Intent intent = new Intent(getActionPrefix() +
				"action.LOAD", null, context,
				Audio286070_PlaylistManager.class);
		intent.putExtra(
				"com.lorririx.goodapp.PlaylistManager.extra.FILENAME", fileName);
		// 0 disables the age check when loading
		long maxAgeMillis = 0L;
		// The 0 must be passed explicitly: onHandleIntent falls back to 86400000 ms, one day, when
		// this extra is missing.
		intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}

	/**
	 * Static, so it is shared by every instance and the static accessors; onHandleIntent replaces
	 * it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written in onStartCommand and read on the worker thread. Nothing resets it, so it stays true
	 * for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that onStartCommand and onDestroy can cancel the loader, or the expander
	 * below, from outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio286070_PlaylistManager() {
		super("Audio286070_PlaylistManager");
	}

	/**
	 * Opens the file first so its timestamp can be checked, and reads the body only if the age is
	 * acceptable. It returns null when open leaves the loader cancelled or failed (status stays
	 * LOADING), when the file is stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before open, so the age is measured from the start of this load.
				long now = System.currentTimeMillis();
				this.loader.open(this, fileName);
				if ((this.loader.isCancelled())
						|| (this.loader.isFailed()))
					return null;
				// Example: maxAgeMillis 86400000 and a timestamp 25 hours old give age 90000000,
				// above the limit, so STALE. A timestamp in the future gives a negative age, which
				// is also STALE. A maxAgeMillis of 0 or less skips the check.
				long age = now - this.loader.timestamp;
				if (maxAgeMillis > 0L)
					if ((age < 0L) || (age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                Playlist playlist = this.loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here; onHandleIntent sets currentPlaylist
				// only after its cancellation check.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return null;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
    }

	/**
	 * Gives UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if the
	 * stored text is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper
				.getSharedPreferences(
						"com.lorririx.goodapp.Audio286070.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			result = PlaylistStatus
					.valueOf(preferences.getString("STATUS",
							result.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

	/**
	 * Both LOADING and EXPANDING count as loading; isSaving below also treats EXPANDING as saving.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		if ((currentStatus != PlaylistStatus.LOADING)
				&& (currentStatus != PlaylistStatus.EXPANDING)) {
            return false;
        }
        return true;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
    }

	static boolean isSaving(ContextWrapper wrapper) {	
		PlaylistStatus currentStatus = readStatus(wrapper);
		if ((currentStatus != PlaylistStatus.SAVING) && (currentStatus != PlaylistStatus.EXPANDING)) {
            return false;
        }
        return true;
	}
	
	/**
	 * A null playlist, or a null or empty name, gives ERROR_SAVING and an error broadcast; an
	 * empty name is still put in it as an extra. On success status becomes SAVED and
	 * PLAYLIST_SAVED is sent with the file name. The save runs through this.loader, and onDestroy
	 * does not cancel the loader while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist,
			String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
        } else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					intent
							.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", fileName);
					this.broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
        }
    }
	
	/**
	 * The field is updated first, then the preference. commit writes synchronously, so readStatus
	 * in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				"com.lorririx.goodapp.Audio286070.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
            }
        }
    }

	/**
	 * The STATUS extra is always sent, taken from this.status, so setStatus must be called before
	 * this. The file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName,
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.lorririx.goodapp.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
			intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(intent);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; savePlaylist, broadcastError and every broadcast in
		// onHandleIntent depend on it.
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
    }

	/**
	 * Runs on the service's worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD")
					.equals(action)) {
				// Status turns LOADING before the file name is even checked, so a bad request
				// briefly reads as loading.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent
						.getStringExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent
						.getLongExtra("com.lorririx.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
					Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
					// A cancellation seen here wins over the result: even a playlist that did load
					// is dropped and CANCELLED_LOADING is reported.
					if ((this.cancelled)
							|| ((this.loader != null) && (this.loader
									.isCancelled()))
							|| ((this.expander != null) && (this.expander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = loaded;
                            loadedIntent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The STATUS extra tells why, e.g. STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING if open failed.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND")
                    .equals(action)) {
                // Expansion builds a new playlist from the current one's metadata and four string
                // arrays whose resource ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;
                if (current != null) {
                    playlistId = current.id;
                    int filesResId = intent.getIntExtra("com.lorririx.goodapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lorririx.goodapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lorririx.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lorririx.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME");
                    // Only an empty name disables the save. A missing FILENAME extra (null) still
                    // lets it run, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(fileName)) && (intent.getBooleanExtra("com.lorririx.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // This early check returns before any resources are read, so later checks
                    // never run.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current id and title; author, artwork,
                            // description and category are copied before expanding.
                            Playlist.PlaylistExpander newExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            this.expander = newExpander;
                            if (newExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                newExpander.author = current.author;
                                newExpander.artwork = current.artwork;
                                newExpander.description = current.description;
                                newExpander.category = current.category;
                                expanded = newExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // As with loading, an expander cancelled while expanding overrides any result.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Listeners get the expanded playlist; currentPlaylist switches to it
                        // just below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs in the same pass, so SAVED or ERROR_SAVING then replaces EXPANDED
                        // as the stored status.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, fileName);
                    } else {
                        // Reached when no expanded playlist was built, e.g. when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries only
                    // the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself; with no current playlist it reports
                // ERROR_SAVING. Any other action, CANCEL included, has no effect in this method.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME"));
            } else {
                (getActionPrefix() + "action.CANCEL").equals(action);
            }
        }
    }

	/**
	 * Runs before the intent is queued, so a CANCEL takes effect while an earlier intent is still
	 * being worked on in onHandleIntent. The loader is cancelled by setting its state directly;
	 * the expander through cancel().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {

		if ((intent != null)
				&& ((getActionPrefix() + "action.CANCEL").equals(
						intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader still running or pending is cancelled unless status is SAVING, so a save in
		// progress is left to finish.
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.loader != null)
				&& ((this.loader.isRunning()) || (this.loader.isPending()))) 
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) 
			this.expander.cancel();
		super.onDestroy();
	}
}
