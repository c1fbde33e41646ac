/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD stores its result in the static
 * currentPlaylist. A later EXPAND reads and replaces that playlist, and a SAVE writes it out, so
 * both depend on an earlier load or on setCurrentPlaylist. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, which lets the static isLoading,
 * isExpanding and isSaving checks work from any context. CANCEL is acted on in onStartCommand on
 * the main thread, where it can reach the loader or expander that the worker is running.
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

public class Audio286071_PlaylistManager extends IntentService {
	/**
	 * Returns the prefix that the action and broadcast names below start with; the extra keys use
	 * a different prefix.
	 */
	public static String getActionPrefix () {
		return "com.lorririx.goodapp.Audio286071.PlaylistManager.";
	}
	
    private static final String ACTION_LOAD = "com.lorririx.goodapp.Audio286071.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorririx.goodapp.Audio286071.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorririx.goodapp.Audio286071.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lorririx.goodapp.Audio286071.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * see them; each one carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = 
    	"com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    	"com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = 
    	"com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = 
    	"com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = 
    	"com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for extras on both request intents and result broadcasts; senders and receivers must
     * use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.lorririx.goodapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lorririx.goodapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorririx.goodapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorririx.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorririx.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorririx.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    	"com.lorririx.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.lorririx.goodapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.lorririx.goodapp.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker through setStatus and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by CANCEL and never reset, so once it is set it affects every later LOAD and EXPAND
     * handled by this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Each new job replaces these, and they are kept in fields so that CANCEL and onDestroy can
     * stop whichever one is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Shared across service instances for the life of the process; LOAD, EXPAND and
     * setCurrentPlaylist write it, and EXPAND, SAVE and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;
    
	/**
     * Creates an intent for action LOAD of the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio286071_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
        // file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
     * Handle action LOAD in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) return null;
    	
    	try {
    		Playlist playlist = null;
    		
    		long now = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled or failed open returns null without touching status, leaving whatever
			// the caller set (LOADING).
			if (loader.isCancelled() || loader.isFailed()) return playlist;
			long fileAgeMillisecs = now - loader.timestamp;
			// The file is stale when a positive limit is exceeded or its timestamp lies in the
			// future (negative age); for example, a limit of 86400000 and an age of 90000000 give
			// STALE and null without reading the playlist.
			if ((maxAgeMillisecs > 0) 
					&& ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.load(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	
    	return null;
    } // loadPlaylist()
    
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the loader and reports ERROR_SAVING
		// through an error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			// On success the broadcast carries the filename; an IOException falls through to the
			// error report below.
			loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		broadcastManager.sendBroadcast(intent);
    		return;
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist()

    /**
     * Handle action CANCEL 
     * by setting the corresponding flag, stopping a running loader or expander
     * and stopping this service.
     * @see IntentService
     */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) action = intent.getAction();
		
		// Runs on the main thread as the intent arrives, before IntentService queues it, so it can
		// stop a job the worker is still running; onHandleIntent would only see CANCEL after that
		// job ended.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			// the following calls will terminate the current load or expand action
    		if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (expander != null) expander.cancel();
			// stopSelf leads to onDestroy, which also cancels any loader or expander still pending
			// or running.
			stopSelf();
		}

		// super still queues the intent, CANCEL included, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
    }
	
    private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read from the field, so setStatus must run before this call for the
		// broadcast to carry the right cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so a static getStatus call right after sees the new
		// value.
		SharedPreferences sharedPreferences = 
			getSharedPreferences("com.lorririx.goodapp.Audio286071.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences == null) return;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) return;
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
			context.getSharedPreferences("com.lorririx.goodapp.Audio286071.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences == null) return status;
		// valueOf needs an enum constant name, which setStatus always stores; if the key is
		// missing, the result is UNKNOWN.
		if (sharedPreferences.contains("STATUS")) 
			status = PlaylistStatus.valueOf(
				sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts both here and in isSaving.
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE act on without running a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio286071_PlaylistManager() {
		super("Audio286071_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses broadcastManager, so it is created here, before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 86400000 ms (24 hours); createLoadIntent passes 0
			// instead.
			final long ageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, ageMillisecs);
			
			// Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING even
			// when a playlist came back, overwriting FRESH.
			if (cancelled || ((loader != null) && loader.isCancelled()) || 
					((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
		    		// The playlist becomes currentPlaylist before the broadcast goes out, so a
		    		// receiver that starts EXPAND or SAVE finds it there.
		    		Intent broadcast = new Intent();
					// Sets the action of the broadcast
		    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					// Sets the data category to the default
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Places the "current playlist" object in static variable
		    		currentPlaylist = playlist;
		    		// Places the filename into the Intent
		    		broadcast.putExtra(EXTRA_FILENAME, filename);
		    		// Places the playlist ID into the Intent
		    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		// Broadcast playlist loaded message
		    		broadcastManager.sendBroadcast(broadcast);
				} // if0
				return;
			} else { // if
	    		// A null result without cancellation is reported as PLAYLIST_NOT_LOADED with the
	    		// status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
	    		// failed open.
	    		Intent broadcast = new Intent();
				// Sets the action of the broadcast
	    		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				// Sets the data category to the default
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcast.putExtra(EXTRA_FILENAME, filename);
	    		broadcast.putExtra(EXTRA_STATUS, status.name());
	    		// Broadcast playlist not loaded message
	    		broadcastManager.sendBroadcast(broadcast);
	    		return;
	    	} // else
		} // if ACTION_LOAD
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Each id must name a string-array resource; 0 is used when an extra is absent.
			int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename forces saving off; a missing filename still reads the flag,
			// and if the flag is set, savePlaylist then reports ERROR_SAVING.
			boolean saving = ("".equals(filename) ? false : 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// The source is whatever LOAD or setCurrentPlaylist left; with none, the expand fails
			// at once with ERROR_EXPANDING.
			final Playlist imported = currentPlaylist;
			
			// Handles a request to expand playlist
			Playlist expanded = null;
	    	
			if (imported == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
			} // if
			
			// A CANCEL received earlier stops the expand before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, 
	    				(imported == null) ? null : imported.id);
	    		return;
	    	} else if (imported != null) {
		
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(imported.id, imported.title);
					if (expander != null) {
		
						String files[] = resources.getStringArray(fileResourceId);
						String titles[] = resources.getStringArray(titleResourceId);
						String descriptions[] = resources.getStringArray(descriptionResourceId);
						String trackTypes[] = resources.getStringArray(trackTypeResourceId);
						// Subtitle, description and category are copied from the imported playlist
						// onto the expander before expanding.
						expander.title = imported.title;
						expander.subtitle = imported.subtitle;
						expander.description = imported.description;
						expander.category = imported.category;
						
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}  // if
	
			// An expander cancelled while running reports CANCELLED_EXPANDING even when build
			// returned a playlist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null,
	    				(imported == null) ? null : imported.id);
				return;
			} // if
								
			// On success AudioService is notified, the expanded playlist replaces currentPlaylist,
			// its id is broadcast, and only then does the optional save run.
			if (expanded != null) {
	    		setStatus(PlaylistStatus.EXPANDED);
	    		AudioService.onPlaylistExpanded(expanded);
	    		
	    		if (expanded != null) {
	    			Intent broadcast = new Intent();
		    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		currentPlaylist = expanded;
		    		// Puts the playlist's ID into the Intent
		    		broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		    		// Broadcasts the Intent to receivers in this application.
		    		broadcastManager.sendBroadcast(broadcast);
	    		} // if
		
				if (saving) savePlaylist(expanded, filename);
				return;
			} // if
						
			// Reached when the expander produced nothing or getResources returned null.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
    		broadcastError(null, 
    				(imported == null) ? null : imported.id);
			return;
		} // if ACTION_EXPAND
		
		// SAVE writes whatever currentPlaylist holds at this moment, from an earlier LOAD, EXPAND
		// or setCurrentPlaylist.
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist playlist = currentPlaylist;

			savePlaylist(playlist, filename);
		} // if ACTION_SAVE
		
		if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
		}
	} // onHandleIntent()

	@Override
	public void onDestroy() {
		// stops a running loader unless a save is in progress
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isPending() || loader.isRunning())) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status, unlike the loader above.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

} // class Audio286071_PlaylistManager
