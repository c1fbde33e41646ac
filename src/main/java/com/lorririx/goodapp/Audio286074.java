package com.lorririx.goodapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces let one instance act as click listener for every control button and as the
 * adapter's row-tap and row-context-menu callback; refreshAdapter passes this activity for all
 * three roles when it creates the PlaylistAdapter.
 */
public class Audio286074 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * One checker shared by every instance of the activity; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app's default name, -1 until onCreate resolves it through AppNameUtils.
     * Both share actions fall back to a listening_to text built from that name when they have
     * nothing else to describe.
     */
    int defaultNameId = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * only drops serviceBound, so this reference can outlive the binding; callers still test it
     * for null because taps and broadcasts can arrive before the first connection.
     */
    private AudioService audioService;

    /**
     * The three receivers are non-null only while registered with localBroadcastManager, from
     * onStart to onStop; the null checks in onStart keep a repeated onStart from registering a
     * second copy.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The sound request waiting on a permission step: code 1, 2 or 3 for ringtone, notification or
     * alarm, and the row index it applies to. Both are -1 when nothing is pending, and they return
     * to -1 when the request is cancelled, denied or carried out.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Cached title view. playTrackAt sets it to null, which makes the next refreshPlaybackUi take
     * the title from the service instead of keeping the text already shown.
     */
    private TextView trackTitleView;
    /**
     * Contents of the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog copies
     * them into the views, and they are saved and restored with instance state so the dialog can
     * be rebuilt after recreation; trackInfoScrollY restores the description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last text handed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be replaced or blanked, and it survives recreation through
     * instance state.
     */
    private String statusText;
    /**
     * Created lazily by showToast and then reused, so each new message updates the same toast
     * object rather than making another one.
     */
    private Toast toast = null;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to choose the fetch task, and it is saved as a parcelable so onCreate can tell that
     * a fetch was in progress before recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info or metadata task; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vibrant swatch color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Both colors are replaced by applyToolbarTheme; the shuffle and repeat icons use activeColor
     * when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean cacheBound;
    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives, so
     * onStart does not bind a second time; onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu entries and the action-bar share item; onCreateTrackMenu and
     * onContextItemSelected both test them, so turning one off both hides that entry and ignores
     * its selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * True when the resource arrays describe a list the playlist manager must expand. It decides
     * between loading from the JSON file and building the list directly, and whether onStop saves
     * and onRestart reloads the list; it is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh launch that did not come from a notification. It is
     * consumed, together with autoPlayTrack, by whichever of refreshAdapter or onServiceConnected
     * first finds both the playlist and the service present.
     */
    private boolean autoLoadPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the action-bar refresh entry, null before the menu is built or when
     * refresh is not offered. refreshAnimating remembers that the spinner should show once that
     * item exists; refreshNeeded says whether the menu keeps the entry at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    /**
     * True while the info dialog should be visible; its OK button and cancel listener set it
     * false, and it is kept in instance state.
     */
    boolean showingTrackInfo;
    /**
     * Stream uri compared by isNewHtml; a live item whose uri equals it is shown with empty stream
     * info instead of a new metadata query. It is saved and restored with instance state.
     */
    volatile String lastHtml;
    private AudioCacheService audioCacheService;
    /**
     * Current cache reconciliation task, replaced on each cache connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once by onCreateDialog for dialog 2 and then reused by onPrepareDialog to fill the
     * rows and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * The activity's own playlist object. When the service already plays a list that isSame as
     * this one, onServiceConnected swaps in the service's object so both sides share a single
     * instance.
     */
    private Playlist playlist;
    private CacheSyncHelper pendingConnectionTask;
    /**
     * Which visibility the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction, so it posts to the main thread; showTrackInfo and the
     * asset-error path go through it for their UI work.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1. A value of 0 or more
     * takes precedence over autoLoadPending when playback is started automatically.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;

    private ImageButton pauseButton;
    private int displayRotation = -1;

    /**
     * Called when the connection is made or lost to the service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes out of the binder's reference and may be null, which the
            // later checks on audioService allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Update UI to reflect current state
            refreshPlaybackUi();
            // make sure we are blinking if still paused
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState()
                            == AudioService.State.Paused) {
                startBlinking();
            }
            // Three outcomes: the service plays a non-empty list that isSame ours, and we adopt
            // its object; it plays a different non-empty list, and both are left alone so that
            // list keeps playing; or it has no list, and we give it ours.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSame(svcPlaylist)) {
                        // use current service playlist
                        playlist = svcPlaylist;
                        // startIndex and auto start are reset whenever the activity hands over or
                        // adopts a playlist. The same pair follows setPlaylist throughout this
                        // class.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // pass playlist to adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // service has no playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track index from the launching intent wins over the automatic load. Both flags
                // are cleared so a later rebind does not start playback again. As in the list's
                // setup, playback in progress is never taken over.
                boolean idle = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSame(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoLoadPending = false;
                } else if (autoLoadPending) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoLoadPending = false;
                }
            }
            // sync up repeat/shuffle mode icons
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, so playTrackAt later
            // sees a non-null service with serviceBound false and binds again.
            serviceBound = false;
        }
    };

    /**
     * Binding the cache service loads its records and then starts CacheSyncTask; onStop unbinds
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is preloaded before the per-activity file is selected; the two
            // file names are passed as they stand.
            audioCacheService.preloadCache("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio286074_cache.dat");
            // the cache records are brought in line with the files and the player now
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio286074.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingConnectionTask = null;
        }
    };

    // toggles the current time text while playback is paused
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second and reschedules itself only while the service
     * reports playing, so the chain ends by itself after a pause or stop. refreshPlaybackUi starts
     * it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a row. Example: title "Song", album "Best", empty artist, year
     * "1999" on a remote item with uri U gives "Song (Best, 1999) U" inside the listening_to
     * string. Without a title the uri alone is used; with neither, an empty string goes into
     * listening_to.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty; the fields present are joined with ", " in album, artist, year order.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only items that are not assets get their uri appended after a space.
                if (!item.isAsset()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The stored code and index let the later asynchronous steps, the rationale dialog and
     * onRequestPermissionsResult, know which sound to set for which row. With the permission
     * already held, the sound is set at once and the pending request is cleared.
     */
    private void requestStorageAndSetSound(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission not granted, show explanation then ask for it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog comes first only when the platform says an explanation
                // should be shown; OK then asks for the permission with the stored code, while
                // Cancel, any other button or dismissing the dialog drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio286074.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // permission has not been granted yet, request it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // permission was already granted
            switch (requestCode) {
                // Codes 1, 2 and 3 map to the three RingtoneManager types; any other code sets
                // nothing but still clears the pending request.
                case 1:
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the age limit as
     * an extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second one makes PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.lorririx.goodapp.Audio286074.PlaylistManager.action.LOAD", null,
                this, Audio286074_PlaylistManager.class);

        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", "Audio286074_playlist.json");
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a fetch finishes. The task and pending item are cleared on the calling thread at
     * once; the dialog work is posted to handler, which removes the progress dialog, fills the
     * trackInfo fields and shows dialog 2, whose onPrepareDialog then copies the fields into
     * views.
     */
    void showTrackInfo(final AudioItem item, ShoutcastInfo info) {
        // getting track info is finished
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss progress dialog
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Stream info counts only when it is non-null and not the very object
                    // ShoutcastInfo.empty() returns; the comparison is by reference, not by
                    // content.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        trackInfoTitle = "";
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves only "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline by a non-zero serverStatus, then current
                        // and unique listeners, peak, maximum and bitrate, each from its own
                        // string resource.
                        trackInfoShoutcast = getString((info.serverStatus != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These stay empty here, so onPrepareDialog hides the artist, album and year
                    // rows; only the title, stream block and description can show.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // show track info
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The steps of showTrackInfo for the tag callback (Audio286074TrackInfoCallback) and
     * Audio286074AssetErrorRunnable: the finished request is cleared first.
     */
    static void clearTrackInfoState(Audio286074 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    // Freshly fetched info opens scrolled to the top
    static void updateTrackInfoViews(Audio286074 activity) {
        activity.trackInfoScrollY = 0;
    }

    // showTrackInfo has no step of its own here; onPrepareDialog fills the dialog
    static void prepareTrackInfo(Audio286074 activity) {
    }

    /**
     * The group id of each entry names the action and the item id carries the row index;
     * onContextItemSelected decodes both. Nothing is added for an index the playlist rejects, and
     * the info entry needs a non-null item.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check setAsSound makes before
        // starting the service.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // The cache entries that onContextItemSelected handles: download, cancel, delete.
        if (item != null && item.isPlayable() && !item.source.isLive() && audioCacheService != null) {
            CacheItem cacheItem = audioCacheService.getCacheItem(item.uri);
            if (cacheItem.cached) {
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_from_cache);
            } else if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it inactive, SHUFFLE keeps the drawable and tints
     * it active, and any other value resets the drawable and tints it inactive before returning.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and the service's, redraws the list after a local shuffle,
     * updates the icon, saves the mode's name under PLAYLIST_MODE and shows the message if one is
     * given. The options menu passes null, so no toast appears from there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist svcPlaylist = (audioService != null) ?
                audioService.getPlaylist() :
                null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references are one shared object it was already shuffled above, so it
                // is not shuffled a second time.
                if (playlist == null || !svcPlaylist.isSameInstance(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // save new setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // The enum name is stored so loadShuffleMode can turn it back with valueOf; commit
                // writes synchronously before the toast appears.
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable while ALL_TRACKS and OFF use the plain repeat
     * drawable; ONE_TRACK and ALL_TRACKS end tinted active and OFF inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter and our playlist through its field, so both
     * agree even when they are different objects. The name is saved under REPEAT_MODE for
     * loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // save repeat mode in app prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissing the dialog without pressing a button.
     */
    private void showPermissionDialog(String description,
                DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist, and the
     * play button otherwise, so exactly one of them is visible when both views exist. Both views
     * are looked up lazily and cached.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        final boolean showingPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri counts as not new, so onPrepareDialog shows empty stream info for it without a
     * query.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastHtml);
    }

    /**
     * Empty and null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the request as requestStorageAndSetSound does, then on OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult matches that
     * code and goes on to the storage step if writing is now allowed.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorririx.goodapp"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Looks the label up lazily and caches it; a layout without the label makes this a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * A color of -1 means none was given: activeColor then comes from the toolbar theme's primary
     * text color, or stays as it was when the theme attribute is 0. inactiveColor is the theme's
     * secondary text color derived from activeColor, or equal to it without a theme. onCreate
     * calls this with -1 and onToolbarSwatchReady with the muted swatch color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        // derive inactive state color from active state color
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Play, pause, prev, next, the title and both time labels take the active color; shuffle
        // and repeat start inactive until their own update runs.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order, and each failure shows a long toast and stops: external storage not
     * mounted, no playlist, no item at the index, a live stream, or a ringtone on a device without
     * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getSoundTypeName throws for any type other than the three RingtoneManager ones;
            // every caller in this class passes one of those.
            Toast.makeText(Audio286074.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(trackIndex)) ?
                    playlist.getItem(trackIndex) :
                    null;
            if (item != null) {
                // dont allow live streams to be selected
                if (item.source.isLive()) {
                    Toast.makeText(Audio286074.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // can't set ringtone on Wifi only devices
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Audio286074.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // set as sound
                Intent intent = new Intent(Audio286074.this, SetRingtoneService.class);
                intent.putExtra("com.lorririx.goodapp.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lorririx.goodapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.lorririx.goodapp.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(Audio286074.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio286074.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily and caches it; onStop keeps this cache, unlike the title and seek
     * bar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Also finds the seek bar lazily, since onStop clears the cached one.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves our playlist's current index to trackIndex, hands the playlist to the service and sends a
     * play command with TRACK_INDEX. Nothing is sent when the adapter has no item at trackIndex or no
     * service is bound, but the index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        // The index moves before the item is looked up, so the list's current row changes even
        // when nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            // send command to audio service to load play list selection
            if (audioService != null) {
                // Our playlist object is handed to the service with every play command, so the
                // service plays the list the user is looking at.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.lorririx.goodapp.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlaybackUi read the title
                // from the service.
                trackTitleView = null;
                // if service is disconnected auto-play list item when we are ready
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);

                } else {
                    // make sure to sync UI
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts in setAsSound.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText changes even when the view is missing, so the saved state holds the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist description with the saved shuffle and repeat modes, registers it with the
     * manager through setCurrentPlaylist before sending the EXPAND request with the four resource
     * array ids, and asks the manager to save after expanding. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorririx.goodapp.Audio286074.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio286074_PlaylistManager.class);
        // create expander
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio286074/playlist_772035_712673_286074";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerName = this.getClass().getName();
        // register playlist
        Audio286074_PlaylistManager.setCurrentPlaylist(builder.build());
        // request expansion
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286074_track_files);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286074_track_titles);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio286074_track_descriptions);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286074_track_types);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", "Audio286074_playlist.json");
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // show refresh progress
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time with this activity as its three listeners, and afterwards
     * only hands it the current playlist. It then scrolls to the index savePlaybackState stored
     * and, when the service is already bound, consumes the auto-play flags as onServiceConnected
     * does, so whichever of the two finds playlist and service both present starts playback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // set recycler view adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio286074));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // scroll list to listIndex
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // get current list position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // start/continue listening on open
        if (playlist != null && audioService != null) {
            // start playback now if user tapped a row
            if (autoPlayTrack >= 0) {
                // should we restart playback on new list?
                boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                // Playback already running is not taken over: the row starts only when the service
                // is stopped, or paused on another playlist.
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !isPlayingThisPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // Both flags are cleared even when playback was not started, so a later call does
                // not start it.
                autoPlayTrack = -1;
                autoLoadPending = false;
            } else if (autoLoadPending) {
                // should we start playing new list?
                boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() &&
                                !isPlayingThisPlaylist) {
                    playTrackAt(0);
                }
                autoLoadPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this fixed-name file, not in the activity's own
     * preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorririx.goodapp.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset; valueOf throws for a stored name that is
     * not a constant. The fallback to the playlist, then the service, then OFF is used only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) :
                null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same steps as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs != null) ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row as listIndex, which refreshAdapter scrolls back to, plus
     * the playlist's player state name and current index. Nothing is written when the layout
     * manager is null, and NO_POSITION, as on an empty list, is stored as 0.
     */
    private void savePlaybackState() {
        // get last visible list item
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            // save it
            SharedPreferences activityState = getPreferences(Context.MODE_PRIVATE);
            if (activityState != null) {
                SharedPreferences.Editor editor = activityState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and isSame says the service is on this playlist. Most
     * playback UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions true is returned and the
     * write-settings step is skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action at once when the menu item exists; otherwise refreshAnimating is
     * set so onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshItem() {
        boolean showRefreshAnimation = true;
        if (refreshMenuItem != null) {
            showRefreshAnimation = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshAnimating = showRefreshAnimation;
    }

    /**
     * Collapses the action when it exists and clears the pending flag either way, so a later menu
     * rebuild does not show the spinner again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar anew on each call. When the service plays this playlist it loads
     * duration, position, time labels and, if the title shows nothing useful, the service's title,
     * then starts the one-second poll while playing and installs the touch seek listener.
     * Otherwise it disables the seek bar, resets times and title to the idle state, stops blinking
     * and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                String timeString;
                if (audioService.hasTrack()) {
                    // track loaded into player
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no view is cached, no text was set, or the
                    // text is no_track, so text from a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormat.format(currentPosition);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 is shown as 0:00.
                    duration = audioService.getDuration();
                    timeString = (duration != -1) ?
                            TimeFormat.format(duration) :
                            "0:00";
                    setTotalTime(timeString);
                    if (audioService.isPlaying()) {
                        // start progress
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // no track loaded into player
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromTouch) {
                                // Seek to the specified position
                                if (fromTouch && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                // The play/pause pair is updated here for the bound-and-matching case; the other
                // branch shows play.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so no row keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Save playlist to disk
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorririx.goodapp.Audio286074.PlaylistManager.action.SAVE", null,
                this, Audio286074_PlaylistManager.class);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME", "Audio286074_playlist.json");
        Audio286074_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Needs the time view; it restores visibility so the label is not left hidden halfway through
     * a blink.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored; anything else goes through playTrackAt.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        // analytics event name and title
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio286074_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" argument, as it stands.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the result of the write-settings screen opened by requestWriteSettingsPermission.
     * If writing is now allowed and a request is still pending, the storage step runs with the
     * stored code and index; otherwise the request is dropped. super is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // write settings granted, ask for storage
                // permission now.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStorageAndSetSound(permissionRequestCode,
                            permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play resends our playlist and its current index whenever the service exists, so playback
     * restarts on this list even if the service was on another. Prev and next go to the service
     * only when it plays this playlist; otherwise they move the local cursor and redraw the list
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // send play/resume command to audio service
            // to resume play
            if (audioService != null) {
                // force service to restart
                // with current playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.lorririx.goodapp.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorririx.goodapp.extra.PLAYER_TYPE", 0);

                startService(intent);
                // analytics event name and title
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // send pause command to audio service
            // to pause current track
            if (audioService != null) {
                // Pause and stop are sent regardless of which playlist the service is on.
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // send stop command to audio service
            // to stop current track
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                // send previous track command to audio service
                // to return to previous track
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio286074.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // send next track command to audio service
                // to advance to the next track
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio286074.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles from the saved preference, not from either playlist's field.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackMenu. -1 marks an entry not
        // built for a track.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids mean: 6 info, 1 to 3 ringtone, notification and alarm, 4 share, 11 download
        // then play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18
        // restart from 0, 19 delete from cache. Any handled group returns true, even when a null
        // playlist or item meant nothing was done.
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case 6: {
                // track info
                if (playlist == null) {
                    break;
                }
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    track.source.isLive();
                    // show progress
                    pendingTrackItem = track;
                    showDialog(3);
                }
                break;
            }
            case 1:
                if (ringtoneEnabled) {
                    // get ringtone permission
                    if (canWriteSettings()) {
                        // launch storage permission request
                        requestStorageAndSetSound(1, trackIndex);
                    } else {
                        // launch write settings permission request
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    // get notification settings permission
                    if (canWriteSettings()) {
                        // launch storage permission request
                        requestStorageAndSetSound(2, trackIndex);
                    } else {
                        // launch write settings permission request
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    // get alarm settings permission
                    if (canWriteSettings()) {
                        // launch storage permission request
                        requestStorageAndSetSound(3, trackIndex);
                    } else {
                        // launch write settings permission request
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // get share uri and description
                            String description = describeTrack(track);
                            // Falls back to the app's default name when the description is empty.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppNameUtils.getDefaultName(this, defaultNameId));
                            }
                            // setup share intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            // playlist selection out of range
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // playlist is null
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Nothing is started when the playlist or the item was missing; the toast
                    // above has already reported it.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                // Groups 11 to 19 play, cache or control a single track at index trackIndex.
                switch (groupId) {
                    // Groups 14 and 15 play the row as a tap does.
                    case 14:
                    case 15:
                        playTrackAt(trackIndex);
                        // analytics event name and title
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 19: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                // With the cache service bound the request goes straight to it;
                                // otherwise a DELETE intent starts the service, which works while
                                // unbound.
                                if (audioCacheService != null) {
                                    // tell service to delete file from cache
                                    audioCacheService.deleteFromCache(track.uri);
                                } else {
                                    // start service to delete file from cache
                                    intent = new Intent("com.lorririx.goodapp.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorririx.goodapp.extra.FROM_URI",
                                            track.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; without it nothing is done.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                // tell service to stop downloading file to cache
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            // Only playable, non-live tracks are downloaded, the same test
                            // onCreateTrackMenu uses for showing the entry.
                            if (track != null &&
                                    track.isPlayable() &&
                                    !track.source.isLive()) {
                                if (audioCacheService != null) {
                                    // tell service to download file to cache
                                    audioCacheService.startDownload(track.uri);
                                } else {
                                    // start service to download file to cache
                                    intent = new Intent("com.lorririx.goodapp.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorririx.goodapp.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra("com.lorririx.goodapp.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null &&
                                    track.isPlayable() &&
                                    !track.source.isLive()) {
                                // create a pending intent that will initiate
                                // playing this track after it has been completely
                                // downloaded
                                int id = IdGenerator.next();
                                final Playlist svcPlaylist = playlist;
                                final String svcItemTitle = track.title;
                                // Play intent for after the download finishes. It carries the row,
                                // player type 0, the playlist id, the manager's action prefix, the
                                // title when there is one and a PendingIntent that loads the saved
                                // playlist, so the service can play the track after this activity
                                // is gone.
                                intent = new Intent("com.lorririx.goodapp.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.lorririx.goodapp.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.lorririx.goodapp.extra.PLAYER_TYPE", 0);
                                // audio service uses playlist id to identify which playlist
                                // requested it to be started
                                if (svcPlaylist != null) {
                                    intent.putExtra("com.lorririx.goodapp.extra.PLAYLIST_ID", svcPlaylist.id);
                                }
                                intent.putExtra("com.lorririx.goodapp.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio286074_PlaylistManager.getActionPrefix());
                                if (svcItemTitle != null && !svcItemTitle.isEmpty()) {
                                    intent.putExtra("com.lorririx.goodapp.extra.TITLE", svcItemTitle);
                                }
                                // intent the audio service can use to load the playlist
                                final Intent loadIntent = Audio286074_PlaylistManager.createLoadIntent(this,
                                        "Audio286074_playlist.json");
                                intent.putExtra("com.lorririx.goodapp.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadIntent,
                                                0));
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, id, intent, 0);
                                // if we were able to create pending intent
                                // we can try and send available commands to audio service
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        // The arguments false and true are passed as they stand
                                        // alongside the pending play intent.
                                        audioCacheService.download(track.uri, false, true, pendingIntent);
                                    } else {
                                        // start service to download file to cache
                                        intent = new Intent("com.lorririx.goodapp.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lorririx.goodapp.extra.FROM_URI",
                                                track.uri);
                                        // The unbound path asks for autoplay through the intent
                                        // and hands over the same pending play intent.
                                        intent.putExtra("com.lorririx.goodapp.extra.AUTOPLAY", true);
                                        intent.putExtra("com.lorririx.goodapp.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    // analytics event name and title
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    // A null pending intent means nothing is downloaded, and the
                                    // user is told playback cannot start.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 16:
                        // Pause, and stop below, act only when the service is on this playlist and
                        // this row is its current track.
                        if (audioService != null &&
                                playlist != null &&
                                playlist.isSame(audioService.getPlaylist()) &&
                                playlist.getCurrentIndex() == trackIndex) {
                            // The same reset of startIndex and auto start follows every command
                            // sent for a row.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        if (audioService != null &&
                                playlist != null &&
                                playlist.isSame(audioService.getPlaylist()) &&
                                playlist.getCurrentIndex() == trackIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        // On the current track of this playlist the player seeks to 0 and the
                        // stored progress is cleared; on any other row only the cache service's
                        // stored progress is reset, which needs the service bound.
                        if (audioService != null && playlist != null) {
                            boolean refreshList = false;
                            if (playlist.isSame(audioService.getPlaylist()) &&
                                    playlist.getCurrentIndex() == trackIndex) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                }
                                refreshList = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                    refreshList = true;
                                }
                            }
                            if (refreshList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    // Leaves the switch just as the break after it would.
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
        return true;
    }

    /**
     * Steps run in a fixed order: inflate the controls and wire the buttons, set up the list,
     * restore saved fields, read the launching intent, decide on auto-play, then get the playlist
     * from the manager or the resource arrays, load ads, note the rotation and apply the toolbar
     * theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio286074_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseVisibility reuses them; the
        // other buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager, also used by refreshAdapter to scroll and by
        // savePlaybackState to read the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the default name as not resolved yet.
        if (defaultNameId == -1) {
            defaultNameId = AppNameUtils.getDefaultNameId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in progress before recreation.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Saved spinner and menu flags come back so the refresh entry looks the same after
            // recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoLoadPending = false;
        // Example: a rotation passes saved state, so nothing starts; opening from a notification
        // sets fromNotification, so nothing starts; only a fresh launch sets the flag.
        if (savedInstanceState == null && !fromNotification) {
            autoLoadPending = true;
        }
        // A playlist that the manager is not loading or expanding is either read from its file,
        // for expandable lists with the refresh action, or built directly from the resource arrays.
        boolean isLoading = Audio286074_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio286074_track_types, R.array.Audio286074_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The age limit is 24 * 60 * 60000 = 86,400,000 ms, but 0 while the info dialog is
                // shown or being fetched.
                long maxAgeMillis = (!showingTrackInfo &&
                        !gettingTrackInfo) ?
                        (24 * 60 * 60000) :
                        0;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Lists that need no expansion are built at once from the four resource arrays and
                // shown without a round trip to the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio286074/playlist_772035_712673_286074";
                Playlist.PlaylistExpander mediaFiles = builder.withResources(this,
                        R.array.Audio286074_track_files,
                        R.array.Audio286074_track_titles,
                        R.array.Audio286074_track_descriptions,
                        R.array.Audio286074_track_types);
                mediaFiles.expandMode = Playlist.ExpandMode.AUTOMATIC;
                mediaFiles.shuffleMode = loadShuffleMode();
                mediaFiles.repeatMode = loadRepeatMode();
                mediaFiles.ownerName = this.getClass().getName();
                playlist = mediaFiles.build();
                refreshAdapter();
            }
        } else {
            // initialize playlist state
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio286074_track_types, R.array.Audio286074_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows the spinner again, since its PLAYLIST_EXPANDED broadcast
            // will hide it.
            if (Audio286074_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // load ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads go into contentAdLayout here and again from onDelayedAdLoad.
        AdHelper.load(this, layout);
        // update display rotation
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: id 2 is the info dialog, whose view is inflated once and kept in
     * trackInfoView, and id 3 is the progress dialog. OK or cancel on dialog 2 clears
     * showingTrackInfo, so it is not brought back after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // user cancelled getting track info
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Promotes share to the action bar or removes it, keeps the refresh entry only when
     * refreshNeeded, and replays a spinner requested before the menu existed. The three-argument
     * super call comes from AndromoActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            // move share to action bar
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // pretend share item is not in menu if it is not shown
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // Get the MenuItem for the action item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshItem();
            }
        } else {
            // pretend refresh item is not in menu if it is not shown
            refreshMenuItem = null;
            // refreshMenuItem stays null, so showRefreshItem and hideRefreshItem only touch the
            // flag.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // load ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout);
    }

    @Override
    protected void onDestroy() {
        // stop getting track info
        if (trackInfoTask != null) {
            // Cancels any info fetch and drops the service reference so late callbacks find it
            // null.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // no longer able to send messages to audio service or UI
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // set shuffle mode to sequential
            case R.id.shuffle_mode_off:
                // The shuffle items leave processed false, so super also sees them after the mode
                // changes. The repeat items need a playlist and otherwise fall through to super as
                // well.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            // set shuffle mode to shuffle
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            // turn repeat mode off
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            // set repeat mode to repeat single track
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // set repeat mode to repeat all tracks in playlist
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // stop playing current track
            case R.id.stop:
                // Stop is reported as handled even without a service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // share what is being listened to
            case R.id.share:
                // Share prefers the service's now playing text and adds the uri for remote items.
                // It falls back to the playlist's current track, and then to the app's label.
                String description = "";
                // Example: the service on a remote track titled "Song" with uri U gives the
                // listening_to text for "Song" followed by a space and U; an asset gives the title
                // text alone.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            !currentItem.isAsset()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1){
                    description = describeTrack(playlist.getCurrent());
                }

                // set default description if not playing anything
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppNameUtils.getDefaultName(this, defaultNameId));
                }
                // share what listening too
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                processed = true;
                break;
            // refresh action
            case R.id.refresh:
                // refresh list
                savePlaybackState();
                expandPlaylist();
                // analytics event name and title
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            default:
                break;
        }
        // if no item in this menu was clicked pass clicks on to parent menu
        if (!processed) {
            // Unhandled items go to super, and false is returned only when super does not handle
            // them either.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // save last visible list position & playlist state
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For 2 it copies title, artist, album, year, stream block and
        // description into views, showing each heading, divider and text only when its text is
        // non-empty. For 3 it starts the fetch for pendingTrackItem: a metadata query for a new
        // live stream, empty info for a repeated one, an asset read for assets and a remote read
        // otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null) {
                        // An empty or null title shows track_has_no_title.
                        trackInfoTextView.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    // artist info
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoArtist);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                    // album info
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoAlbum);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                    // year info
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoYear);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                    // shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoShoutcast);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setText(trackInfoDescription);
                            trackInfoTextView.setVisibility(View.VISIBLE);
                            // scroll back to last position if we are recycling dialog
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after the dialog lays out the new
                                // text; trackInfoScrollY is 0 for fresh info and the saved offset
                                // after recreation.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoTextView != null) {
                            trackInfoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.source.isLive()) {
                        // only query a stream that was not queried last
                        boolean isNewStream = isNewHtml(item.uri);
                        if (isNewStream) {
                            pendingTrackItem = item;
                            // listen for stream track info
                            MetadataTask.PlaylistListener receiver = new Audio286074MetadataCallback(this, item);
                            MetadataTask task = new MetadataTask(receiver);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // show offline info
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // listen for audio track info
                        InfoListener receiver = new Audio286074TrackInfoCallback(this, item);
                        // get one of 2 types of track info
                        if (item.isAsset()) {
                            AssetTrackTask task = new AssetTrackTask(receiver);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; an
                                // empty or null folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // stop trying to get file info
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // dismiss progress
                                            removeDialog(3);
                                            // show error
                                            Toast.makeText(Audio286074.this,
                                                    R.string.getting_track_info_error,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(receiver);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss progress dialog
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleMenuId = (shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleMenuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Starts at the off entry, so a mode outside the three cases checks off.
                int repeatModeId = R.id.repeat_mode_off;
                MenuItem repeatItem;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = repeatMenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the storage requests made by requestStorageAndSetSound; a grant sets
        // the sound for the stored row, and a denial or empty result does nothing. The pending
        // request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes belong to the parent class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // reset requested permission
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: status EXPANDED expands from resources again, SAVED
        // reloads the file with an 86,400,000 ms age limit, and any other status does nothing.
        if (playlistExpandable) {
            // if original list file changed expand new list
            // otherwise if we have something saved load it.
            AdHelper.resume();
            PlaylistStatus status = Audio286074_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            // load playlist if not able to expand but saved
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise no TrackInfoScrollY entry is written. The keys match the reads in onCreate.
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service unless bound or already requested, starts and binds the cache
        // service on every call, registers the receivers not yet registered, and syncs the UI.
        super.onStart();
        // read current stream type
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // connect to audio service
            bindRequested = true;
            Intent intent = new Intent("com.lorririx.goodapp.audio.action.START",
                    null,
                    this, AudioService.class);
            // Player type 0 is passed as it stands.
            intent.putExtra("com.lorririx.goodapp.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // connect to the audio cache service
        // the cache service is started as well as bound, so a download outlives this binding
        Intent cacheIntent = new Intent("com.lorririx.goodapp.AudioCache.action.START", null, this, AudioCacheService.class);
        // The cache service is started as well as bound; onStop unbinds it on each call, matching
        // the bind here.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // create broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorririx.goodapp.broadcast.STATE_CHANGED");
            filter.addAction("com.lorririx.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorririx.goodapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorririx.goodapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorririx.goodapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorririx.goodapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorririx.goodapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorririx.goodapp.Audio286074.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorririx.goodapp.Audio286074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorririx.goodapp.Audio286074.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorririx.goodapp.Audio286074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorririx.goodapp.Audio286074.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Usually runs before the connection arrives, so it shows the idle state first and
        // onServiceConnected refreshes it later.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves an expandable list unless the manager is already saving, cancels
        // cache sync, unbinds both services, unregisters receivers, drops cached views that
        // refreshPlaybackUi and resetProgress look up again, and hides the spinner.
        super.onStop();
        if (playlistExpandable &&
                !Audio286074_PlaylistManager.isSaving(this)) {
            // save playlist state
            savePlaylist();
        }
        // cancel cache sync task
        if (cacheTask != null) {
            // Cancelling makes onPostExecute skip its redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // disconnect from audio service
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // disconnect from the audio cache service
        unbindService(cacheConnection);
        // unregister broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // clear cached references
        trackTitleView = null;
        seekBar = null;
        // destroy progress indicator
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // A vibrant color of -1 leaves the controls background unchanged; the muted color, which
        // may be -1, then goes to applyToolbarTheme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist. STATE_CHANGED
     * parses the STATE extra with valueOf, updates buttons, title, progress and blinking, then
     * redraws the list so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // check for, and process, state changes
            if ("com.lorririx.goodapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.lorririx.goodapp.extra.STATE");
                switch (AudioService.State.valueOf(
                        stateText)) {
                    // Preparing shows the pause button early and clears the progress while the
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            // update track title with current item title
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        // show pause button
                        updatePlayPauseVisibility(true);
                        // stop blinking
                        stopBlinking();
                        // clear seek bar and stream timer
                        String timeString = "0:00";
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(timeString);
                        break;
                    case Stopped:
                        // clear seek bar and stream timer
                        resetProgress();
                        // show play button
                        updatePlayPauseVisibility(false);
                        // stop blinking
                        stopBlinking();
                        // clear track title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refresh UI
                        refreshPlaybackUi();
                        // show pause button
                        updatePlayPauseVisibility(true);
                        // stop blinking
                        stopBlinking();
                        break;
                    // Paused keeps the position and starts blinking the time.
                    case Paused:
                        // show play button
                        updatePlayPauseVisibility(false);
                        // start blinking current time
                        startBlinking();
                        break;
                }
                // refresh list to account for new playing state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorririx.goodapp.broadcast.POSITION_CHANGED".equals(action)) {
                // update UI
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int currentTime = intent.getIntExtra("com.lorririx.goodapp.extra.SEEK_POSITION", 0);
                    // update SeekBar & timer
                    seekBar.setProgress(currentTime);
                    // update time elapsed
                    String timeString = TimeFormat.format(currentTime);
                    setCurrentTime(timeString);
                }
            } else if ("com.lorririx.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // show 'no track' if no text available
                String nowPlayingText = intent.getStringExtra("com.lorririx.goodapp.extra.NOW_PLAYING_TEXT");
                // Example: empty or null text gives no_track; any text while the service is
                // stopped and the title is not no_track gives an empty title; otherwise the text
                // is shown.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // blank the title while the service is stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lorririx.goodapp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorririx.goodapp.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.lorririx.goodapp.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Reconciles cache records with files and with the player for each track, in the background;
     * doInBackground returns a Boolean saying whether records changed, and onPostExecute redraws
     * the list if so. It reads activity fields from the worker thread, and each loop stops early
     * when cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Audio286074 activity;

        @Override
        protected Object doInBackground(Object... args) {
            if (activity.playlist == null || activity.audioCacheService == null) {
                // Returned as Boolean false, so the cast in onPostExecute still works.
                return false;
            }
            boolean needsRefresh = false;
            // Both cache preferences are read once per run and applied to every track.
            boolean useCache = CachePrefs.isCachingEnabled();
            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
            final AudioService mediaService = activity.audioService;
            if (mediaService != null) {
                // audio service is connected
                boolean playlistIsPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                // When another playlist is playing, AudioItem.empty() stands in for the current
                // item. isSame is then false for every track, and no row is treated as now
                // playing.
                AudioItem nowPlaying = playlistIsPlaying ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                // get number of tracks
                int trackCount = activity.playlist.size();
                // go through all tracks while we are not cancelled
                for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                    final AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item != null) {
                        String audioUri = item.uri;
                        boolean isNowPlaying = item.isSame(nowPlaying);
                        // ---------------------------------
                        // 1. fix cache status if needed
                        // ---------------------------------
                        if (activity.audioCacheService.isTracked(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            if (cacheItem.cached) {
                                // file is supposed to be in cache
                                // but is it really?
                                if (!useCache || !fileCached(cacheItem.fileName)) {
                                    // not really - mark as not cached
                                    activity.audioCacheService.setItemFlag(audioUri, false);
                                    needsRefresh = true;
                                }
                            } else {
                                // file is not supposed to be in cache
                                // but is it really?
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // maybe it is - check file just in case
                                    if (useCache &&
                                            fileCached(cacheItem.fileName)) {
                                        // okay, it is - mark as cached
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        // not really - just remove download status
                                        activity.audioCacheService.setItemStatus(audioUri,
                                                CacheItem.Status.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                            // ---------------------------------------
                            // 2. start waiting download if needed
                            // ---------------------------------------
                            if (autoDownload &&
                                    cacheItem.status == CacheItem.Status.QUEUED) {
                                // With auto-download on, a QUEUED item is started again so its
                                // download can start. Live streams and items that are not
                                // playable are never started.
                                if (item.isPlayable() && !item.source.isLive()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if (cacheItem.status == CacheItem.Status.PLAYING ||
                                    cacheItem.status == CacheItem.Status.STREAMING) {
                                // okay, we think the item is playing but is
                                // it really? Make sure the playlist and the
                                // item are there first.
                                if (!playlistIsPlaying || !isNowPlaying) {
                                    // not here - officially stopped!
                                    activity.audioCacheService.setItemStatus(audioUri,
                                            CacheItem.Status.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }
                        // ---------------------------------------
                        // 3. make sure the item that is playing
                        // is set as playing or streaming.
                        // ---------------------------------------
                        if (playlistIsPlaying &&
                                isNowPlaying) {
                            // it seems to be playing, check with audio service
                            if (mediaService.isPlaying()) {
                                if (mediaService.isStreaming()) {
                                    // streaming
                                    activity.audioCacheService.setItemStatus(audioUri,
                                            CacheItem.Status.STREAMING);
                                } else {
                                    // playing
                                    activity.audioCacheService.setItemStatus(audioUri,
                                            CacheItem.Status.PLAYING);
                                }
                                needsRefresh = true;
                            } else if (mediaService.isPaused()) {
                                // file playing paused
                                activity.audioCacheService.setItemStatus(audioUri,
                                        CacheItem.Status.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else {
                // audio service is not connected, only fix cache status
                int trackCount = activity.playlist.size();
                for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                    AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item != null) {
                        String audioUri = item.uri;
                        if (activity.audioCacheService.isTracked(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            if (cacheItem.cached) {
                                // file is supposed to be in cache
                                if (!useCache ||
                                        !fileCached(cacheItem.fileName)) {
                                    // not really, fix UI
                                    activity.audioCacheService.setItemFlag(audioUri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // we think the file has been downloaded
                                // maybe it has. Check file just in case
                                if (useCache &&
                                        fileCached(cacheItem.fileName)) {
                                    // it has, mark as cached
                                    activity.audioCacheService.setItemFlag(audioUri, true);
                                } else {
                                    // note that the file is not downloaded anymore
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.Status.NONE);
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }
            return needsRefresh;
        }

        /**
         * Resolves the cached file name through the cache service's path and checks that the file
         * exists; null or empty names and an unbound service give false.
         */
        private boolean fileCached(String expectedPath) {
            if (activity.audioCacheService != null &&
                    expectedPath != null &&
                    expectedPath.length() > 0) {
                File file = new File(activity.audioCacheService.getCachePath(expectedPath));
                return file != null && file.exists();
            }
            return false;
        }


        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // if we are cancelled then this task
            // doesn't own the reference anymore, someone
            // else does.
            if (isCancelled()) {
                return;
            }
            // ok, we were not cancelled, maybe we should
            // refresh the playlist?
            boolean refreshAdapter = (Boolean) result;
            if (refreshAdapter) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, apply the saved modes, reconcile
     * it with the service and refresh the list and icons; LOADED also saves the list and syncs the
     * playback UI. NOT_LOADED starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorririx.goodapp.Audio286074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // is the service using our playlist
                boolean currentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist)));
                // make sure we use the correct repeat/shuffle mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist audioPlaylist = Audio286074_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen as it was.
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService(audioPlaylist);
                    refreshAdapter();
                    // sync UI icons with all specified modes
                    Playlist.ShuffleMode appShuffleMode = loadShuffleMode();
                    updateShuffleIcon(appShuffleMode);
                    Playlist.RepeatMode appRepeatMode = loadRepeatMode();
                    updateRepeatIcon(appRepeatMode);
                    // save playlist
                    savePlaylist();
                    // finish service and UI update
                    if (currentPlaylist) {
                        // The service gets the new object only when it was on our list or had
                        // none.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // make sure the UI starts off blinking
                    // if we are currently paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() ==
                                    AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.lorririx.goodapp.Audio286074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand playlist into a player list
                expandPlaylist();
            } else if ("com.lorririx.goodapp.Audio286074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist)));
                // save existing repeat/shuffle
                // state before we overwrite
                // the playlist object
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The same adoption as for LOADED, without saving or a full playback refresh; the
                // spinner is hidden whether or not a playlist came back.
                Playlist audioPlaylist = Audio286074_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService(audioPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                hideRefreshItem();
            } else if ("com.lorririx.goodapp.Audio286074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lorririx.goodapp.Audio286074.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lorririx.goodapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs UI work, because only expansion turns on the refresh
                    // spinner.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // don't show refresh animation
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }

        // update playlist to reflect current
        // service and sound state.
        private void updatePlaylistFromService(Playlist audioPlaylist) {
            if (Audio286074.this.audioService != null &&
                    audioPlaylist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null) {
                    Playlist.reset();
                    if (!svcPlaylist.matches(playlist)) {
                        // only continue if the new playlist
                        // is the one used by the service
                        if (!svcPlaylist.isSame(audioPlaylist)) {
                            return;
                        }
                        // find index of current playing track
                        // using old order from service.
                        int trackIndex = svcPlaylist.getCurrentIndex();
                        // Example: the service's index 2 still points at its current item, so 2 is
                        // kept; if not, a current item at position 5 of the new list gives 5, and
                        // no match leaves -1, which isValidIndex rejects.
                        if (trackIndex == -1 ||
                                !AudioItem.isSameItem(svcPlaylist.getItem(trackIndex),
                                        audioService.getCurrentItem())) {
                            // if we did not find it see if we can a find a match
                            // using the new order. Try to match by item
                            // first then try matching by the URI.
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                trackIndex = audioPlaylist.indexOf(currentItem);
                                if (trackIndex == -1) {
                                    // look for Uri
                                    String uri = currentItem.uri;
                                    trackIndex = audioPlaylist.indexOf(uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // should we update playlist index?
                        if (audioPlaylist.isValidIndex(trackIndex)) {
                            audioPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // update state of new playlist
                    // object to match service state
                    audioPlaylist.playerState = audioService.getState();
                }
                // update audio service to use new playlist object
                audioService.setPlaylist(audioPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorririx.goodapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorririx.goodapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
