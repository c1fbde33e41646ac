/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action (getActionPrefix plus a suffix). Each step records a
 * PlaylistStatus in the volatile field and in a private SharedPreferences file under "STATUS", so
 * other components can poll it through readStatus, isLoading, isExpanding and isSaving without
 * binding to the service. Results go out as local broadcasts, and loaded or expanded playlists are
 * kept in the static currentPlaylist, which later EXPAND and SAVE requests read. A CANCEL intent
 * acts in onStartCommand on the main thread, so it can flag the running loader and expander while
 * the worker is still busy; its later queued delivery does nothing.
 */
package com.lorririx.goodapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio286074_PlaylistManager extends IntentService {

    /**
     * The current playlist, shared between intents.
     */
    private static Playlist currentPlaylist;


    /**
     * The most recently created playlist loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The most recently created playlist expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set to true once a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * The current status of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sends the local broadcasts of important events.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio286074_PlaylistManager() {
        super("Audio286074_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip its age check, so the file loads whatever its
     * timestamp; an intent without this extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context _context, String _filename) {
        final Intent intent = new Intent(
                getActionPrefix() + "action.LOAD",
                null,
                _context,
                Audio286074_PlaylistManager.class
        );
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", _filename);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Opens the file with a new loader, which is kept in the field so onStartCommand and onDestroy
     * can cancel it, then checks the file's age, loads it and hands it to AudioService. It returns
     * null when the loader ends up cancelled or failed after open (status stays LOADING), when the
     * file is stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String _filename, long _maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // The time is taken before open, so the time spent opening is not counted in the
                // age.
                long now = System.currentTimeMillis();

//				The next statement may throw a FileNotFoundException:
                loader.open(this, _filename);

                if (loader.isCancelled() ||
                    loader.isFailed()) {
                    return playlist;
                }

                // For example, a loader timestamp 5,000 ms before now gives an age of 5,000.
                final long age = now - loader.timestamp;

                // A max age of 0 or less turns the check off; otherwise a timestamp in the future
                // (negative age) also counts as stale. With the 24-hour default of 86,400,000 ms,
                // an age of 90,000,000 ms is rejected and nothing is loaded.
                if (_maxAgeMillis > 0L && (age < 0L || age > _maxAgeMillis) ) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.load(this);

                // FRESH is set only after load returns without throwing, and before AudioService
                // receives the playlist.
                setStatus(PlaylistStatus.FRESH);

//				Give the music service the playlist object:
                AudioService.onPlaylistLoaded(playlist);

            } catch(FileNotFoundException _e) {
                // No playlist is built here, so the caller sends PLAYLIST_NOT_LOADED carrying this
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException _e) {
                _e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    /**
     * Works from any ContextWrapper, so activities can check progress without the service
     * instance. Returns UNKNOWN when nothing is stored yet; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper _wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
                _wrapper.getSharedPreferences("com.lorririx.goodapp.Audio286074.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, and onHandleIntent matches
     * them by exact string equality.
     */
    static public String getActionPrefix() {
        return "com.lorririx.goodapp.Audio286074.PlaylistManager.";
    }
    /**
     * Remember the most recently created/loaded/expanded playlist object.
     *
     * @param _playlist the current playlist object.
     */
    static void setCurrentPlaylist(Playlist _playlist) {
        // The field is static, so the playlist outlives each service instance and is what later
        // EXPAND and SAVE requests work on.
        currentPlaylist = _playlist;
    }
    /**
     * Saves through a loader that wraps the playlist and, on success, broadcasts PLAYLIST_SAVED
     * with the filename. A null playlist, a null or empty filename, or an IOException from save
     * all end in ERROR_SAVING plus an ERROR broadcast that carries the filename, even when it is
     * null.
     */
    private void savePlaylist(Playlist _playlist, String _filename) {
        boolean error = false;
        if (_playlist != null && _filename != null && !"".equals(_filename)) {

            // Because the status is SAVING while this loader runs, onDestroy leaves it alone
            // instead of flagging it cancelled.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(_playlist);

            if (loader != null) {
                try {
//					An IOException will be thrown if unable to save the file:
                    loader.save(this, _filename);
                    // SAVED is stored before the broadcast goes out, so a receiver that reads the
                    // status sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast =
                            new Intent()
                                    .setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", _filename);

                    broadcastManager.sendBroadcast(broadcast);

                } catch (IOException _e) {
                    error = true;
                    _e.printStackTrace();
                }
            }
        } else {
            error = true;
        }

        // This flag covers both the rejected-input path and the failed write.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(_filename, null);
        }
    }
    /**
     * The field and the preference are updated together; commit writes synchronously, so the
     * stored status is in place before the worker moves on to its next step.
     */
    private void setStatus(PlaylistStatus _status) {

        status = _status;

        final SharedPreferences preferences =
            getSharedPreferences("com.lorririx.goodapp.Audio286074.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", _status.name());
                editor.commit();
            }
        }
    }
    /**
     * The broadcast carries the current status name so receivers can tell which step failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String _filename, String _playlistId) {
        final Intent intent =
            new Intent()
                .setAction(getActionPrefix() + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.lorririx.goodapp.PlaylistManager.extra.STATUS", status.name());

        if (_filename != null) {
            intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", _filename);
        }

        if (_playlistId != null) {
            intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.PLAYLIST_ID", _playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * True only while an EXPAND request is being handled.
     */
    static boolean isExpanding(ContextWrapper _wrapper) {
        return readStatus(_wrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * Both LOADING and EXPANDING count as loading here.
     */
    static boolean isLoading(ContextWrapper _wrapper) {

        final PlaylistStatus status = readStatus(_wrapper);

        return
            (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    /**
     * Reports true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper _wrapper) {

        final PlaylistStatus status = readStatus(_wrapper);

        return
            (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sends through this manager, so it must be set here; onCreate runs before
        // any intent reaches onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {

//		Cancel any ongoing loading or expanding:
        if (status != PlaylistStatus.SAVING) {
            // The loader is flagged only outside SAVING, so a save in progress is not marked
            // cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // LOAD: reads the filename and max age, loads, stores the playlist and broadcasts the
            // outcome.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // LOADING is stored before the filename is checked, so a null or empty filename
                // moves the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME");
//				Defaults to 24 hours:
                final long maxAge = intent.getLongExtra(
                    "com.lorririx.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L
                );

                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Success requires that none of the service flag, the loader or the expander
                    // reports a cancel. The expander field keeps the one from an earlier EXPAND in
                    // this instance, so its state is checked too.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            if (playlist != null) {

                                final Intent broadcast =
                                    new Intent()
                                        .setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED")
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is stored before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;

                                broadcast.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.lorririx.goodapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {

                            // The status passed along is STALE, NOT_FOUND or ERROR_LOADING, or
                            // still LOADING when the loader was cancelled or failed after open.
                            final Intent broadcast =
                                    new Intent()
                                            .setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra("com.lorririx.goodapp.PlaylistManager.extra.STATUS", status.name())
                                            .putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when a CANCEL arrived before or during the load; any loaded
                        // playlist is dropped.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                Playlist newPlaylist = null;

                // EXPAND: rebuilds the current playlist from four string-array resources, keeping
                // its id, title, description, artwork, author and category, then optionally saves
                // the result.
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist is read once here, so a later change to currentPlaylist does not
                // affect this request.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {

                    final String oldPlaylistId = oldPlaylist.id;

                    // The four resource ids default to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(
                            "com.lorririx.goodapp.PlaylistManager.extra.FILES_RES_ID",
                            0
                    );

                    final int titlesResId = intent.getIntExtra(
                            "com.lorririx.goodapp.PlaylistManager.extra.TITLES_RES_ID",
                            0
                    );

                    final int descriptionsResId = intent.getIntExtra(
                            "com.lorririx.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                    );

                    final int trackTypesResId = intent.getIntExtra(
                            "com.lorririx.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                    );

                    final String filename = intent.getStringExtra(
                            "com.lorririx.goodapp.PlaylistManager.extra.FILENAME"
                    );

                    // An empty filename turns saving off; a null filename passes this check, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpand =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.lorririx.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                    );

                    // The service flag is checked once before expanding; a cancel that arrives
                    // during expand is seen through expander.isCancelled below.
                    if (!cancelled) {
                        if (oldPlaylist != null) {

                            final Resources resources = getResources();
                            if (resources != null) {

                                // Stored in the field before expand runs, so onStartCommand and
                                // onDestroy can cancel this expander while it works.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {

                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = oldPlaylist.description;
                                    expander.artwork = oldPlaylist.artwork;
                                    expander.author = oldPlaylist.author;
                                    expander.category = oldPlaylist.category;

                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }

                    // A cancel during expansion wins even when a new playlist was built; that
                    // playlist is then dropped.
                    if (expander == null || !expander.isCancelled()) {

                        if (newPlaylist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the playlist before currentPlaylist is replaced
                            // and the broadcast goes out.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {

                                final Intent broadcast =
                                    new Intent()
                                        .setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED")
                                        .addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = newPlaylist;

                                broadcast.putExtra("com.lorririx.goodapp.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs in the same worker call, so the status goes from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(newPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }

                } else {
                    // Reached when there is no current playlist; the ERROR broadcast then carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                // SAVING is stored here and again inside savePlaylist. The playlist saved is
                // whatever the last LOAD or EXPAND stored.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)){
//				Cancelling is handled in onStartCommand.
            }
        }
    }
    @Override
    public int onStartCommand(Intent _intent, int _flags, int _startId) {
        if (_intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(_intent.getAction())) {
                // Nothing resets this flag, so any LOAD or EXPAND handled later by this same
                // instance also ends as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then runs its own cancel checks on the loader and
                // expander.
                stopSelf();
            }
        }
        // Calling super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(_intent, _flags, _startId);
    }
}
