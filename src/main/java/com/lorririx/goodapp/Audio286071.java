/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService. The list either
 * comes straight from resource arrays or goes through the Audio286071_PlaylistManager service,
 * which loads, expands and saves it and hands the result back through a static current-playlist
 * slot plus a local broadcast. Service broadcasts update the controls, but only while the service
 * holds this activity's list. A bound AudioCacheService and a background CacheSyncTask keep each
 * row's cache state in line with the files on disk and the player. The long-press menu sets tracks
 * as ringtone, notification or alarm sounds (after write-settings and storage permission steps),
 * shares them, downloads or deletes them, and opens a track info dialog. Shuffle and repeat modes
 * live in shared preferences.
 */
package com.lorririx.goodapp;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the playlist adapter, so onClick, onTrackSelected and
 * onCreateTrackMenu are reached through the views and the adapter built in setupPlaylistAdapter
 * rather than called from this class.
 */
public class Audio286071 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
    * Used by the analytics service to identify all events that this activity
    * type has generated.
    * @return A lowercase name for the family of events used by this activity.
    */
    private static String analyticsEventName() {
        // "Audio".toLowerCase() is "audio", so the name returned is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // This type name is a fixed literal, unlike the title below, which comes from a string
        // resource and so can change with the locale.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio286071_activity_title);
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Member Variables
    //

    private static AndromoActivity.ParentChecker parentNavigation =
            new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so onCreate must run before either of those.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. Several
     * branches compare it with the no_track string to decide whether a new title may replace it,
     * and it is saved in the bundle as StatusText.
     */
    private String statusText;

    /**
     * Set when the player connection completes and cleared only in onDestroy;
     * onServiceDisconnected leaves it as it is, so every use below checks it for null rather than
     * relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection completes. When it is null, the download and delete menu
     * actions start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private CacheSyncHelper.CacheStatusCallback cacheListener;

    // The track information task that can be cancelled.
    //
    TrackInfoTask trackInfoTask;

    // Classes to deal with messages sent by the audio service.
    //
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless this activity's playlist is the one the service holds,
         * so events from a list opened elsewhere never change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            // A state change maps each service state onto the play/pause buttons, seek bar, time
            // text and blinker, then redraws the list.
            if ("com.lorririx.goodapp.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the enum constant's name, for example "Paused", and valueOf
                // turns it back into AudioService.State.
                final String stateCode = intent.getStringExtra(
                        "com.lorririx.goodapp.extra.STATE");

                // Enum valueOf throws if the state extra is missing or is not a State name.
                final AudioService.State newState =
                        AudioService.State.valueOf(stateCode);
                switch (newState) {
                    // Preparing shows the pause button at once, since the service is about to
                    // play, and resets the bar and time to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPause(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped event after a restart looks
                        // the bar up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPause(false);
                        stopBlinking();

                        // Only clear a track title that is not the "no track" text.
                        //
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // Blanking the title here is what the NOW_PLAYING_TEXT_CHANGED branch
                            // later checks: while stopped, a blank statusText keeps new text from
                            // being shown.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlayerUi rereads the duration and position from the service and,
                        // because the service is playing, schedules progressUpdater to move the
                        // bar every second.
                        refreshPlayerUi();
                        updatePlayPause(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time text;
                        // Preparing, Stopped and Playing call stopBlinking, which ends it and
                        // leaves the text visible.
                        updatePlayPause(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change whatever the state, including ones
                // with no case above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorririx.goodapp.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar is null between onStop and the next refreshPlayerUi, so position updates
                // during that time are dropped. A missing position extra counts as 0.
                if (seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.lorririx.goodapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }

            else if ("com.lorririx.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track string. Worked case: the service is
                // Stopped and statusText is "" after a Stopped event, so a new non-empty text is
                // turned into "" and the title stays blank.
                String trackTitle =
                        intent.getStringExtra("com.lorririx.goodapp.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Don't show new text while the service is stopped.
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            }

            else if ("com.lorririx.goodapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            }

            else if ("com.lorririx.goodapp.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without the message extra leaves the
                // title as it was.
                final String errorMessage =
                        intent.getStringExtra("com.lorririx.goodapp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two ringtone service actions; neither branch changes any
     * state, so receiving them has no effect on this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lorririx.goodapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set.
            }
            else if ("com.lorririx.goodapp.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Class to deal with saving, loading, and expanding of playlist.
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * The manager service does not put the playlist in the broadcast. Each success branch
         * reads it from Audio286071_PlaylistManager.getCurrentPlaylist(), the same static slot
         * that expandPlaylist and savePlaylist fill before starting the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, because isSame must
                // compare the service's list with the old list. It is also true when the service
                // holds no list at all.
                final boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist));

                // Save modes so they can be reapplied.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null current playlist leaves the old list, the adapter and the service as they
                // were.
                Playlist newPlaylist = Audio286071_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list takes the modes read above, so the repeat and shuffle
                    // settings in preferences win over any modes stored in the loaded file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This hands the new list to the service while keeping the service's current
                    // track selected in it; see applyServicePlaylist for the cases that leave the
                    // service alone.
                    applyServicePlaylist(Audio286071.this, playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved straight back so the stored file carries the modes
                    // just applied.
                    savePlaylist();

                    if (wasPlaying) {
                        // When the service was on the old version of this list, or had none, it is
                        // given the new list again here and startIndex goes back to 0, as every
                        // handover in this class does.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A paused service gets its blinking time text back after the swap, as
                    // onServiceConnected does after binding.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list is loaded, the list is rebuilt from the resource arrays,
                // which also shows the refresh spinner until PLAYLIST_EXPANDED or an expand error
                // arrives.
                expandPlaylist();
            }

            else if ("com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This branch matches PLAYLIST_LOADED except that it does not save, because
                // expandPlaylist already asks the manager to save after expanding, and it stops
                // the refresh spinner whether or not a list came back.
                final boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist));

                // Save modes so they can be reapplied.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio286071_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(Audio286071.this, playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist is stopped here even when
                // getCurrentPlaylist returned null.
                collapseRefreshItem();
            }

            else if ("com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            }

            else if ("com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING changes
                // anything, by stopping the spinner an expand had started; load and save errors
                // are received but not acted on.
                final String result =
                        intent.getStringExtra("com.lorririx.goodapp.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    final PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Expanding was in progress and failed.
                            collapseRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // These are used to coordinate connecting and disconnecting to the
    // audio service and receiving broadcasts from it.
    //
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * each is registered at most once per visible period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // The refresh menu item, shown as an action view while the playlist expands.
    //
    private MenuItem refreshItem;

    // The playlist of audio content for this activity.
    //
    private Playlist playlist;

    // The stream URL whose track info was fetched last.
    //
    volatile String lastFetchedHtml;

    /**
     * Set in onCreate; many methods call recyclerView.getAdapter() without a null check, so they
     * rely on onCreate having found R.id.recycler in the layout.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore the scroll position in setupPlaylistAdapter and to record the first fully
     * visible row in savePlaybackState, both under the "listIndex" key.
     */
    protected LinearLayoutManager layoutManager;

    // These cache UI elements for later iterative changes.
    //
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by the setters that use them. titleView is also set to null
     * by playTrack and onStop, and that null is what lets refreshPlayerUi overwrite the title with
     * the service's track title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * updatePlayPause keeps exactly one of these two visible whenever both exist in the layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Offset of the track info scroll view, written to the bundle and restored on recreation. A
     * fresh fetch sets it to 0, so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are written by showTrackInfo, saved and restored through the bundle,
     * and read by onPrepareDialog; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the menu choice until the fetch
     * ends or is cancelled, and it is saved as a parcelable, so a recreated activity still treats
     * the dialog as showing.
     */
    AudioItem trackInfoItem;

    // These are used to save state data across configuration changes.
    //
    private boolean pendingActionExpand;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it is true only for an
     * expandable playlist or when restored as true from the bundle.
     */
    private boolean refreshNeeded;
    /**
     * When true, the list goes through the manager service: onCreate loads it, onRestart reloads
     * or re-expands it and onStop saves it. A list built directly from resources skips all three.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK button and cancel
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Set in onCreate to play track 0 on a fresh start that did not come from a notification.
     * Whichever of setupPlaylistAdapter and onServiceConnected first has both a playlist and a
     * service consumes it, so it plays at most once.
     */
    private boolean autoPlayFirst;
    /**
     * The track asked for by the AutoPlayTrack launch extra; -1 means none. It is consumed the
     * same way as autoPlayFirst and takes priority over it.
     */
    private int autoPlayIndex = -1;

    // These store the colors selected for theming.
    //
    private int toolbarColor;
    /**
     * Stays -1 until onCreate fetches the app's default name id, which the share actions use when
     * they have no text of their own.
     */
    int defaultNameId = -1;
    /**
     * Both colours are replaced by applyTheme. activeColor tints the controls and any mode
     * indicator that is on, and inactiveColor tints the shuffle and repeat indicators while they
     * are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // These are used to exclude context menu items.
    //
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is always shown as a toolbar action with an icon; when false it is
     * removed from the menu.
     */
    private boolean shareAsAction = true;

    // This tells us if the activity is retaining its state across a configuration change.
    //
    private boolean retainingInstance;

    // This tells us if we have an audio service bound to this activity.
    //
    private boolean serviceBound = false;

    // This lets us know if we have started but not completed a service bind.
    //
    private boolean bindRequested = false;

    // This tells us if we have a cache service bound to this activity.
    //
    private boolean cacheBound;

    // This tells us if the seek bar position text is visible or not for blinking.
    //
    private boolean blinkVisible = false;

    // This handler is used to synchronize many callbacks onto the UI thread.
    //
    private final Handler handler = new Handler();

    // The player type selected by the user.
    //
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a quick second showToast replaces the text of the first instead
     * of queuing another toast.
     */
    private Toast toast = null;

    /**
     * A new task starts each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    // This stores the current display rotation for the activity.
    //
    private int displayRotation = -1;

    // This tracks the request code for the current permission request or
    // external activity launch, and the track it applies to.
    //
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, this holds the pending sound request across the confirm
     * dialog, the system settings screen and the permission callback; -1 in both means nothing is
     * pending. Request codes 1, 2 and 3 are the ringtone, notification and alarm menu groups.
     */
    private int permissionTrackIndex = -1;

    /**
     * Before API 23 (M) no write-settings grant is needed, so this returns true without asking;
     * from M on it asks Settings.System.canWrite.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean isWriteSettingsRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        return !isWriteSettingsRequired || Settings.System.canWrite(this);
    }

    /**
     * The pending request is stored first, because the system settings screen returns through
     * onActivityResult with request code 50 and only these fields say which sound and track to
     * continue with.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives both buttons this listener, so which tells them
                        // apart: only BUTTON_POSITIVE opens the settings screen, and the negative
                        // button clears the pending request like a cancel does.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.lorririx.goodapp"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * With storage permission already granted, the sound is set at once and the pending request
     * cleared. Otherwise the permission is requested, after a rationale dialog when the platform
     * advises one, and the outcome arrives in onRequestPermissionsResult under the same request
     * code, which is why the track is stored first.
     */
    private void applySoundWithStorageCheck(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored permissionRequestCode is passed, which holds
                                        // the requestCode this call set, so
                                        // onRequestPermissionsResult sees the same code.
                                        ActivityCompat.requestPermissions(
                                                Audio286071.this,
                                                new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Worked case: requestCode 2 with track 5 sets track 5 as the notification sound. A
            // code other than 1 to 3 starts nothing but still clears the pending request below.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    // This initiates the steps to save a playlist.
    //
    private void savePlaylist() {
        // The intent carries only the file name; the list itself goes through the manager's static
        // current-playlist slot. The outcome is expected as one of the broadcasts
        // PlaylistManagerReceiver listens for.
        Intent intent = new Intent("com.lorririx.goodapp.Audio286071.PlaylistManager.action.SAVE",
                null, Audio286071.this, Audio286071_PlaylistManager.class);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME",
                "Audio286071_playlist.json");
        // The slot is filled before startService so the manager finds this list when it handles
        // the SAVE action.
        Audio286071_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // This initiates the steps to load a playlist so it can be displayed
    // and manipulated within the app interface.
    //
    private void loadPlaylist(long loadAgeMillis) {
        // The max-age extra lets the manager refuse a saved file older than loadAgeMillis;
        // onCreate passes 86400000 milliseconds (one day) normally and 0 when the info dialog is
        // up. A success leads to PLAYLIST_LOADED and a refusal to PLAYLIST_NOT_LOADED, which then
        // expands the list.
        Intent intent = new Intent("com.lorririx.goodapp.Audio286071.PlaylistManager.action.LOAD",
                null, Audio286071.this, Audio286071_PlaylistManager.class);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME",
                "Audio286071_playlist.json");
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                loadAgeMillis);
        startService(intent);
    }

    // This initiates the steps to expand a playlist.
    //
    private void expandPlaylist() {
        // The expander builds a list that carries only the id, modes and owner name and puts it in
        // the static slot; the manager fills it from the resource arrays whose ids travel in the
        // intent, saves it afterwards, and reports through PLAYLIST_EXPANDED or an ERROR status.
        Intent intent = new Intent("com.lorririx.goodapp.Audio286071.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio286071_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio286071/playlist_772035_712673_286071";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio286071_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio286071_track_files);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio286071_track_titles);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio286071_track_descriptions);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio286071_track_types);
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.FILENAME",
                "Audio286071_playlist.json");
        intent.putExtra("com.lorririx.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The refresh spinner stays up until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or
        // onStop collapses it.
        expandRefreshItem();
    }

    // This retrieves the shared preferences for the audio activities.
    //
    private SharedPreferences getPrefs() {
        // A named preference file rather than getPreferences, so any code that opens the same name
        // shares these modes, while the list scroll and track position saved by savePlaybackState
        // stay private to this activity.
        return getSharedPreferences("com.lorririx.goodapp.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name under REPEAT_MODE wins, with OFF as the default. Enum valueOf never returns
     * null and throws on a name that is not a RepeatMode, so the fallbacks below run only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Check the shared preferences for a repeat setting.
        //
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", defaultValue));
        }

        // Did we have a repeat mode setting?
        //
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                // There's no playlist and we can't get a service value
                // so use the default.
                //
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The new mode goes to the service, the activity's list, the indicator and the preferences in
     * that order. commit writes synchronously, so a getRepeatMode call right after sees the new
     * value. The menu passes null text and so shows no toast, while the repeat button passes a
     * message.
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode,
                               final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null &&
                toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Works like getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default; a stored
     * name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Check the shared preferences for a shuffle setting.
        //
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", defaultValue));
        }

        // If we don't have a shuffle mode setting, use the
        // playlist and service values or a reasonable default.
        //
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Only a switch to SHUFFLE calls shuffle() and redraws the list; a switch to SEQUENTIAL only
     * sets the mode field on each list.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newShuffleMode,
                                final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Apply the mode to the service's playlist too, shuffling it unless
        // it is the playlist that was just shuffled.
        //
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        // Worked case: the service holds this very list, so matches is true and the list shuffled
        // above is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newShuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null &&
                toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // The playlist is active when the audio service is playing it.
    //
    private boolean isPlaylistActive() {
        // The gate used by the service receiver, the play/pause buttons, the seek bar and the
        // previous/next buttons; it is false whenever either the service or the activity's list is
        // missing.
        return audioService != null &&
                (playlist != null && playlist.isSame(audioService.getPlaylist()) );
    }

    // The steps of showTrackInfo for the tag callbacks: the finished fetch is cleared first
    static void clearTrackInfoState(Audio286071 activity) {
        // Clearing both fields marks that no fetch is pending, so onSaveInstanceState stores no
        // GettingTrackInfo item and cancelling the loading dialog finds no task.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    // Freshly fetched info opens scrolled to the top
    static void updateTrackInfoViews(Audio286071 activity) {
        // With the offset at 0, the next onPrepareDialog scrolls the description back to the top.
        activity.trackInfoScrollY = 0;
    }

    // showTrackInfo has no step of its own here; onPrepareDialog fills the dialog
    static void prepareTrackInfo(Audio286071 activity) {
    }

    /**
     * Worked cases: a null uri is never new; with lastFetchedHtml null any non-null uri is new; a
     * uri equal to lastFetchedHtml is not, and the dialog then shows without fetching stream data
     * again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null &&
                !uri.equals(lastFetchedHtml);
    }

    /**
     * The handler was created with the activity on the main thread, so the posted block changes
     * fields and dialogs there whatever thread the fetch callback runs on. The fetch state is
     * cleared before posting.
     */
    void showTrackInfo(final AudioItem details,
                               final ShoutcastInfo metaData) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is dismissed and dropped, so the next request creates it
                    // again and onPrepareDialog starts a new fetch.
                    removeDialog(cancelLoadingDlg);
                    String trackShoutcastData = "";

                    // The check is by identity with ShoutcastInfo.empty(), the value passed when a
                    // stream's info is shown without a new fetch. Worked case: title "Radio" and
                    // song title "Tune" give "Radio", two line separators, then "Tune"; an empty
                    // song title leaves just "Radio".
                    if (metaData != null &&
                            metaData != ShoutcastInfo.empty()) {
                        String separator =
                                System.getProperty("line.separator");

                        trackInfoTitle = metaData.getSongTitle().length() > 0 ?
                                details.title + separator + separator +
                                        metaData.getSongTitle() :
                                details.title;

                        // Five lines joined by the separator: online or offline depending on
                        // whether serverStatus is non-zero, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackShoutcastData =
                                getString(
                                        metaData.serverStatus != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                                separator +
                                                getString(R.string.metadata_current_listeners,
                                                        metaData.currentListeners,
                                                        metaData.uniqueListeners) +
                                                separator +
                                                getString(R.string.metadata_peak_listeners,
                                                        metaData.peakListeners) +
                                                separator +
                                                getString(R.string.metadata_max_listeners,
                                                        metaData.maxListeners) +
                                                separator +
                                                getString(R.string.metadata_bitrate,
                                                        metaData.bitrate);
                    }
                    else {
                        trackInfoTitle = details.title;
                    }
                    trackInfoShoutcast = trackShoutcastData;

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // only the title, the stream lines and the item's description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = details.description;
                    trackInfoScrollY = 0; // new data, new scroll position
                    showingTrackInfo = true;

                    showDialog(trackInfoDlg);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, and the cancel listener covers the back key and outside
     * taps, so every way out of the dialog either goes ahead or clears the pending request.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Null or empty text shows nothing and leaves the toast as it was.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio286071.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Custom theming and color support for the activity.
    //
    private void applyTheme(int newColor) {
        // -1 means take the primary text colour of the toolbar theme. If the theme attribute is
        // missing (id 0), activeColor keeps its earlier value. inactiveColor starts equal to
        // activeColor and becomes the theme's secondary text colour only when the theme is found.
        if (newColor == -1) {
            int defaultThemeId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                newColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, defaultThemeId));
                activeColor = newColor;
            }
        }
        else {
            activeColor = newColor;
        }
        inactiveColor = activeColor;

        int inactiveThemeId =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (inactiveThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, inactiveThemeId),
                    activeColor);
        }

        // The play, pause, previous and next icons and the title and time texts take the active
        // colour, and the two mode indicators take the inactive one; every view is optional in the
        // layout.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView currentTrack =
                (TextView) findViewById(R.id.track_title);
        if (currentTrack != null) {
            currentTrack.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalDuration =
                (TextView) findViewById(R.id.time_total);
        if (totalDuration != null) {
            totalDuration.setTextColor(activeColor);
        }
    }

    // APIs that manage file types available for setting as a ringtone.
    //
    private String soundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have a label. Any other value throws
        // IllegalArgumentException, so startSetRingtone must be given one of the three.
        int resID = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return getString(resID);
    }

    // This asks the ringtone service to set the selected track as the
    // given type of sound.
    //
    private void startSetRingtone(final int trackIndex,
                                  final int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist exists, the index is valid
        // and gives an item, the item is not a live stream, and the device has phone service when
        // the type is TYPE_RINGTONE. The first check that fails shows a long toast and nothing is
        // set.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(Audio286071.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                } else if (item.source.isLive()) {
                    String promptText =
                            getString(R.string.unable_to_set_live_stream,
                                    soundTypeName(
                                            ringtoneType));
                    Toast.makeText(Audio286071.this, promptText,
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!hasPhoneService() &&
                        ringtoneType ==
                                RingtoneManager.TYPE_RINGTONE) {
                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // can still be set on a device without it.
                    Toast.makeText(Audio286071.this,
                            R.string
                                    .unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    // The service receives the item, the playlist folder and the sound type;
                    // SetRingtoneReceiver, registered in onStart, listens for its RINGTONE_SET and
                    // ERROR actions.
                    Intent intent = new Intent(Audio286071.this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.lorririx.goodapp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "com.lorririx.goodapp.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.lorririx.goodapp.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(Audio286071.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            String promptText =
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType));
            Toast.makeText(Audio286071.this, promptText,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    // APIs that work with the OS device.
    //
    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having phone service, so only a device that reports
        // PHONE_TYPE_NONE is treated as having none.
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return tm == null ||
                tm.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    // The audio service must be bound to this view context in order
    // to control playback.
    //
    private ServiceConnection playerConnection =
            new ServiceConnection() {

        // The binder is expected to be a ServiceBinder, and its reference may yield null, which is
        // why later steps check audioService again. After the UI refresh, the service gets this
        // list when it has none, shares its list with the activity when it holds the same one,
        // then runs any pending auto-play and repaints the mode indicators.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();
            if (audioService != null &&
                    isPlaylistActive() &&
                    audioService.getState() ==
                            AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Check if the audio service has a playlist to display.
            if (playlist != null && audioService != null) {
                Playlist resultList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's list
                // without auto-start.
                if (resultList == null ||
                        resultList.size() == 0) {
                    // No playlist so set one without
                    // auto-start.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds this list, the activity takes the service's
                    // instance so both read the same current index and state, and the adapter is
                    // pointed at it too.
                    if (playlist.isSame(resultList)) {
                        playlist = resultList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(resultList);
                        }
                    }
                }

                // Auto-play also runs in setupPlaylistAdapter, and whichever sees both the
                // playlist and the service first consumes the flags. As there, the track plays
                // only when the service is stopped, or paused on another list.
                boolean idle = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                // Worked case: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays and both flags are cleared; had the service been playing, the flags would
                // still be cleared and nothing would start.
                if (autoPlayIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Update the shuffle and repeat indicators from whatever
            // is currently in SharedPreferences.
            //
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy, and
        // onStart will bind again because both serviceBound and bindRequested are false after
        // onStop.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // The connection to the audio cache service.
    //
    private ServiceConnection cacheConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // The shared cache data is preloaded before this activity's own file is
                    // selected, and only then does a new sync task start, so the task reads the
                    // state for this list.
                    cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheBound = true;

                    cacheService.preloadCache("audio_cache.dat");
                    cacheService.setCurrentFile("Audio286071_cache.dat");

                    cacheTask = new CacheSyncTask();
                    cacheTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    cacheListener = null;
                }
            };

    // This makes the current time text blink while playback is paused.
    //
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time text between visible and invisible; stopBlinking forces it
            // visible again so it never stays hidden after a pause ends.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reposts itself every 1000 ms only while the service reports playing, so
            // the chain ends by itself after a pause or stop. A position of -1 sets the time text
            // to "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // This hands the given playlist to the audio service, keeping the
    // service's current track selected in it.
    //
    private static void applyServicePlaylist(Audio286071 activity, Playlist newPlaylist) {
        // Cases: a service with no list just gets the new one. A service list matching the
        // activity's current list keeps its index untouched. A service list that is neither that
        // nor the same list as newPlaylist belongs to something else, and the method returns
        // without touching the service. Otherwise the current track is carried into the new list
        // before the handover.
        if (activity.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = activity.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                if (!currentPlaylist.matches(activity.playlist)) {
                    if (!currentPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Worked case: the service list's index is 4 but the item there is not the
                    // service's current item X, so X is searched for in the new list, first as an
                    // item and then by its uri. If it is found at 2 the new list's index becomes
                    // 2; if both searches give -1 the index is left as it was.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so savePlaybackState can store the player state from the
                // activity's list.
                newPlaylist.playerState = activity.audioService.getState();
            }
            // This is reached when the service had no playlist and after the index carry-over.
            // startIndex is reset to 0 whenever a list is handed to the service, as everywhere
            // else in this class.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    // This checks that a cached file is present in the cache folder.
    //
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // file at the service's cache path must exist on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    private void updatePlayPause(final boolean showPause) {
        // Worked case: the service is playing another activity's list, so updatePlayPause(true)
        // still shows the play button here, because the pause button is only for this list.
        boolean showing = showPause && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the same repeat icon and differ by tint, inactive for OFF and active
     * for ALL_TRACKS, while ONE_TRACK switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
        // Repeat indicator icon is not always present in the layout.
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (newRepeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike SEQUENTIAL, SHUFFLE sets no drawable; it keeps the current icon and only tints it
     * with the active colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode newShuffleMode) {
        // Shuffle indicator icon is not always present in the layout.
        final ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void refreshPlayerUi() {
        // The bar is looked up afresh on every call because onStop sets the cached one to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or while the service holds another list, the controls are reset
            // to an idle look with the no_track title, and the list is redrawn.
            if (audioService == null ||
                    !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the title view was dropped (by playTrack or
                    // onStop) or the text is missing or no_track, so an error message or other
                    // text shown earlier survives a refresh.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPosition = audioService.getPosition();
                    String currentTime;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormat.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String trackLength = "0:00";
                    // A duration of -1 shows as "0:00" rather than being formatted.
                    if (duration != -1) {
                        trackLength = TimeFormat.format(duration);
                    }
                    setTotalTimeText(trackLength);

                    if (audioService.isPlaying()) {
                        // This starts the once-a-second updater that keeps the bar moving while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // When the service has no track, progress is reset but the range and times
                    // keep their earlier values.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only user drags count. The service seeks only while it holds
                                // this list, but the time text follows the drag in every case.
                                if (fromUser &&
                                        audioService != null) {
                                    if (isPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(
                                            TimeFormat.format(
                                                    progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) { /* Not currently used */ }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) { /* Not currently used */ }
                        });

                // Set up the play or pause button.
                //
                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * The first call creates the adapter with the activity as all three listeners; later calls
     * only swap its playlist. The scroll position is then restored from "listIndex" in the
     * activity's private preferences, defaulting to row 0, before any pending auto-play runs.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio286071));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Recover last scroll position.
        //
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        if (playlist == null ||
                audioService == null) {
            return;
        }

        // Now if we should play an item after the adapter and service are
        // ready, we can do it here.
        //
        if (autoPlayIndex >= 0) {
            // Worked case: autoPlayIndex 2 and the service paused on another list, so track 2
            // plays; paused on this same list, nothing starts and the request is still dropped.
            boolean isPlaylist = playlist.isSame(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylist)) {
                playTrack(autoPlayIndex);
            }

            autoPlayIndex = -1;
            autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
            boolean isPlaylist = playlist.isSame(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylist)) {
                playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Before onCreateOptionsMenu has run there is no menu item, so the request is remembered in
     * pendingActionExpand, replayed when the menu is built and saved in the bundle across
     * recreation.
     */
    private void expandRefreshItem() {
        // If the menu item isn't ready yet, expand it once it is.
        //
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pendingActionExpand = false;
        }
        else {
            pendingActionExpand = true;
        }
    }

    /**
     * The pending flag is always cleared, so a spinner that was requested but never shown is not
     * shown later.
     */
    private void collapseRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        pendingActionExpand = false;
    }

    /**
     * The index is set on the activity's list first and the item is taken from the adapter; with
     * no adapter or no item at that index nothing plays. The list goes to the service and a play
     * intent with TRACK_INDEX starts it; if the activity is not bound yet, it binds with the same
     * intent, otherwise it refreshes the controls now.
     */
    private void playTrack(int index) {
        // Use the current list index to tell the service which track
        // we want to play.
        //
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.lorririx.goodapp.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view lets refreshPlayerUi overwrite whatever title is showing
            // with the new track's title.
            titleView = null;

            // Ensure that we are bound to the playback service.
            //
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                    findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when no title view exists, so later comparisons see the
        // latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlinking() {
        // When the time view was never looked up, the blinker is left alone, since nothing has
        // been hidden.
        if (blinker != null &&
                currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // A task that brings the cache state of the playlist's tracks in line
    // with the cached files and the player state.
    //
    final class CacheSyncTask extends AsyncTask {

        /**
         * The task reads the outer activity's fields through this alias from a background thread,
         * including the playlist and both services.
         */
        Audio286071 activity = Audio286071.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The task returns a Boolean that is true when any cache entry was changed. With the
            // audio service bound it also starts queued downloads, stops stale playing entries and
            // mirrors the player state; without it, it only brings the cached flags in line with
            // the files. The loops end early once the task is cancelled.
            Playlist trackList = activity.playlist;
            boolean cacheUpdated = false;
            if (trackList != null && activity.cacheService != null) {
                // Pull cache settings into local values for quick tests.
                //
                final boolean offlineReady = CachePrefs.isCachingEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service is on another list, an empty item is compared instead of
                    // the service's current item.
                    AudioItem currentItem =
                            isCurrentPlaylist ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    for (int index = 0;
                         index < trackCount && !isCancelled();
                         index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        final boolean isTrackItem = item.isSame(currentItem);

                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // Worked cases: an entry flagged cached while caching is turned off
                            // loses the flag; a DOWNLOADED entry whose file exists with caching on
                            // gets the flag, and without the file it goes back to NONE. Both count
                            // as updates.
                            if (cacheItem.cached) {
                                // A cached flag is kept only while caching is enabled and the
                                // cached file exists.
                                if (!(offlineReady &&
                                        activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // A finished download becomes cached when caching is enabled and
                                // the file exists. Otherwise it is reset to NONE.
                                if (offlineReady &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                cacheUpdated = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // With auto-download on, a QUEUED playable, non-live item starts
                            // downloading. Otherwise a PLAYING or STREAMING entry that is not the
                            // service's current item on this list becomes STOPPED.
                            if (autoDownload &&
                                    status == CacheItem.Status.QUEUED) {
                                if (item.isPlayable() &&
                                        !item.source.isLive()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            }
                            else if ((status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING) &&
                                    (!isCurrentPlaylist || !isTrackItem)) {
                                activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                cacheUpdated = true;
                            }
                        }

                        // Mirror the player state on the current track.
                        //
                        if (isCurrentPlaylist &&
                                isTrackItem) {
                            // Playing gives STREAMING or PLAYING depending on isStreaming, and
                            // paused gives PAUSED; any other player state leaves the entry
                            // unchanged and moves on to the next track.
                            CacheItem.Status playStatus;
                            if (activity.audioService.isPlaying()) {
                                playStatus = activity.audioService.isStreaming() ?
                                        CacheItem.Status.STREAMING :
                                        CacheItem.Status.PLAYING;
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playStatus = CacheItem.Status.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, playStatus);
                            cacheUpdated = true;
                        }
                    }
                }
                else {
                    // Without the audio service, only the cached flag and DOWNLOADED entries are
                    // reconciled, by the same rules as above; entries that need no change skip the
                    // update flag.
                    final int trackCount = activity.playlist.size();
                    for (int index = 0;
                         index < trackCount && !isCancelled();
                         index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.cached) {
                                if (offlineReady &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (offlineReady &&
                                        activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            cacheUpdated = true;
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and changed something.
            Boolean cacheUpdated = (Boolean) result;
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                // Redraw the playlist with the new cache states.
                //
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // A negative index, such as a row without a valid position, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        // Record an analytics event.
        //
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects its handler in onContextItemSelected and its item id carries
     * the track index. The ringtone entry also needs phone service, and for playable, non-live
     * items with the cache service bound exactly one cache entry is added: delete when cached,
     * cancel when queued or downloading, download otherwise.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist == null ||
                !playlist.isValidIndex(index))
        {
            return;
        }
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6,
                    index,
                    0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            // Revert to the default context menu title.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled &&
                hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // The cache entries that onContextItemSelected handles: download, cancel, delete.
        if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.source.isLive() && cacheService != null) {
            CacheItem cacheItem = cacheService.getCacheItem(selectedItem.uri);
            if (cacheItem.cached) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_from_cache);
            } else if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * The menu item id is the track index the entry was created for, so -1 marks an entry that is
     * not a track action and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ignore things marked for ignoring.
        //
        final int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound entries check write-settings access first; only with it granted does the
            // storage-permission step run, under the same request code.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithStorageCheck(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithStorageCheck(2, itemId);
                    }
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithStorageCheck(3, itemId);
                    }
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        // playlist.getItem is given the raw index, and a null item shows the error
                        // toast instead of a share sheet.
                        AudioItem itemToShare = playlist.getItem(itemId);
                        if (itemToShare != null) {
                            String shareText = buildListeningText(itemToShare);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        AppNameUtils.getDefaultName(this, defaultNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(Audio286071.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio286071.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // This option shows the track info dialog.
                //
                if (playlist != null) {
                    // The item is recorded and the loading dialog shown; onPrepareDialog for that
                    // dialog then starts the fetch that fills the track info.
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();

                        trackInfoItem = selectedItem;
                        showDialog(cancelLoadingDlg);
                    }
                }
                break;

            case 11:
                // This option downloads the file and plays it when done.
                //
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null &&
                            selectedItem.isPlayable() &&
                            !selectedItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // PendingIntents with the same request code and an equal intent would be
                        // treated as the same one and replace each other.
                        final int requestCode = IdGenerator.next();
                        final Playlist activePlaylist = playlist;
                        final String trackTitle = selectedItem.title;
                        // The play intent is wrapped in a PendingIntent so the cache service can
                        // start playback when the download completes, carrying the track index,
                        // the playlist id and a second PendingIntent that reloads the saved
                        // playlist.
                        Intent intent = new Intent("com.lorririx.goodapp.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.lorririx.goodapp.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.lorririx.goodapp.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            intent.putExtra("com.lorririx.goodapp.extra.PLAYLIST_ID",
                                    activePlaylist.id);
                        }
                        intent.putExtra("com.lorririx.goodapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio286071_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.lorririx.goodapp.extra.TITLE", trackTitle);
                        }

                        // Let the audio service reload the saved playlist.
                        //
                        Intent playlistManagerIntent =
                                Audio286071_PlaylistManager.createLoadIntent(this,
                                        "Audio286071_playlist.json");
                        intent.putExtra("com.lorririx.goodapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        playlistManagerIntent, 0));

                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(Audio286071.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound it is called directly; otherwise a DOWNLOAD
                        // intent carries the same uri and the autoplay PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true,
                                    autoPlayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.lorririx.goodapp.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.lorririx.goodapp.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.lorririx.goodapp.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.lorririx.goodapp.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(downloadIntent);
                        }

                        // Record an analytics event.
                        //
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // This option downloads the file.
                //
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ( selectedItem != null &&
                            selectedItem.isPlayable() &&
                            !selectedItem.source.isLive())
                    {
                        // Same fallback as the download-and-play entry, but AUTOPLAY is false and
                        // no PendingIntent is passed.
                        if (cacheService != null )
                        {
                            cacheService.startDownload(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.lorririx.goodapp.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lorririx.goodapp.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.lorririx.goodapp.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // This option cancels a download.
                //
                if (playlist != null &&
                        cacheService != null) {
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ( selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);

                // Record an analytics event.
                //
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the list the
            // service holds, so they never touch another list's playback.
            case 16:
                // Pause the selected track when it is the current one.
                //
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.getCurrentIndex() == itemId)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop the selected track when it is the current one.
                //
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.getCurrentIndex() == itemId)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Seek to the start of the selected track.
                //
                if (audioService != null &&
                        playlist != null)
                {
                    boolean isEventProcessed = false;
                    // On the current track the service seeks to 0 and the stored progress is
                    // reset; on any other track only the stored progress is reset, which needs the
                    // cache service. The list is redrawn only when one of these happened.
                    if (playlist.isSame(audioService.getPlaylist()) &&
                            playlist.getCurrentIndex() == itemId)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        isEventProcessed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        isEventProcessed = true;
                    }

                    if (isEventProcessed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // This option deletes the cached file of the selected item.
                //
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ( selectedItem != null) {
                        if (cacheService != null) {
                            // With the cache service bound the file is deleted directly; otherwise
                            // a DELETE intent carries the uri to it.
                            cacheService.deleteFromCache(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.lorririx.goodapp.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lorririx.goodapp.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedBundle) {
        // The order matters: views and listeners first, then the recycler and layout manager, then
        // bundle and launch values, and only then the playlist, since setupPlaylistAdapter needs
        // the recycler and the auto-play flags.
        super.onCreate(savedBundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio286071_activity_title);

        // Inflate the music controls.
        //
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it; a null
            // result hides the stub.
            controlStub.setInflatedId(View.NO_ID);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)
                findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)
                findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // Set up the shuffle and repeat indicators.
        //
        ImageButton shuffle = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)
                findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Make adjustments to the playlist view and adapter.
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // There is no null check here, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameId == -1) {
            defaultNameId = AppNameUtils.getDefaultNameId(this);
        }

        boolean isShowingTrackInfo = false;
        // A trackInfoItem in the bundle means a fetch was in flight at recreation, so the dialog
        // counts as showing even if ShowingTrackInfo was false, and the playlist load then accepts
        // a saved file of any age.
        if (savedBundle != null) {
            isShowingTrackInfo = savedBundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;

            lastFetchedHtml = savedBundle.getString("LastBad7Html");
            trackInfoItem = savedBundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedBundle.getString("TrackInfoTitle");
            trackInfoAlbum = savedBundle.getString("TrackInfoAlbum");
            trackInfoArtist = savedBundle.getString("TrackInfoArtist");
            trackInfoYear = savedBundle.getString("TrackInfoYear");
            trackInfoShoutcast = savedBundle.getString("TrackInfoShoutcast");
            trackInfoDescription = savedBundle.getString("TrackInfoDescription");
            trackInfoScrollY = savedBundle.getInt("TrackInfoScrollY", 0);

            statusText = savedBundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            pendingActionExpand = savedBundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedBundle.getBoolean("NeedRefreshAction");
            playlistExpandable = savedBundle.getBoolean("PlaylistIsExpandable");
        }

        // Capture new data intent values for processing.
        //
        boolean autoStartService = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // Defaults to -1, so a launch without AutoPlayTrack requests no track.
            autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);

            autoStartService = launchIntent.getBooleanExtra("fromNotification",
                    false);
        }

        // Play the first track on a fresh start that didn't come from a notification.
        //
        autoPlayFirst = savedBundle == null &&
                !autoStartService;

        // When the manager is already loading, no new request starts; its result arrives through
        // the receiver registered in onStart. On a fresh start the expandable and refresh flags
        // are worked out here, and an expand already in progress brings back the spinner.
        if (!Audio286071_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio286071_track_types,
                            R.array.Audio286071_track_files);
            if (playlistExpandable) {
                // This keeps the refresh item in the menu for an expandable list.
                refreshNeeded = true;

                // Load the playlist asynchronously. If we're showing its
                // info dialog, accept a saved playlist of any age.
                //
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ?
                        86400000L :
                        0L);
            }
            else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays with the saved modes, so the adapter can be set up at once without the
                // manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio286071/playlist_772035_712673_286071";

                Playlist.PlaylistExpander expanderWithCollection =
                        expander.withResources(this,
                                R.array.Audio286071_track_files,
                                R.array.Audio286071_track_titles,
                                R.array.Audio286071_track_descriptions,
                                R.array.Audio286071_track_types);
                expanderWithCollection.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanderWithCollection.shuffleMode = getShuffleMode();
                expanderWithCollection.repeatMode = getRepeatMode();
                expanderWithCollection.ownerName = getClass().getName();
                playlist = expanderWithCollection.build();

                setupPlaylistAdapter();
            }
        }
        else {
            // After recreation these flags came from the bundle, so they are only worked out again
            // on a fresh start.
            if (savedBundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio286071_track_types,
                        R.array.Audio286071_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio286071_PlaylistManager.isExpanding(this)) {
                expandRefreshItem();
            }
        }

        // While this activity is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme for the toolbar theme's colours; onToolbarSwatchReady may apply
        // another colour later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The base activity keeps each created dialog until removeDialog; the track info dialog is
        // built once and refilled, while the loading dialog is removed by showTrackInfo and so is
        // built again for each fetch.
        switch (id) {
            case trackInfoDlg:
                LayoutInflater inflator = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView =
                        inflator.inflate(R.layout.audio_track_info,  null);

                return new android.support.v7.app.AlertDialog.Builder(this)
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

            case cancelLoadingDlg:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Only a running task is cancelled and its state cleared; with no task the dialog
                // just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the track info task if it is in progress.
                        //
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(cancelLoadingDlg);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs before every showing. The track info case fills the sections from the
        // trackInfo* fields; the loading case starts the fetch for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case trackInfoDlg:
                // While showingTrackInfo is false the dialog keeps its earlier contents.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    // Show each section only when it has a value.
                    //
                    int visibility = 0;
                    View heading = null;
                    View line = null;
                    TextView label = null;
                    final boolean hasTrackTitle = trackInfoTitle != null &&
                            trackInfoTitle.length() > 0;
                    final boolean hasArtist = trackInfoArtist != null &&
                            trackInfoArtist.length() > 0;
                    final boolean hasAlbum = trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0;
                    final boolean hasYear = trackInfoYear != null &&
                            trackInfoYear.length() > 0;
                    final boolean hasShoutcast = trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0;
                    final boolean hasDescription = trackInfoDescription != null &&
                            trackInfoDescription.length() > 0;

                    label = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (label != null) {
                        // A blank title shows the track_has_no_title text instead; this is the one
                        // section that is never hidden.
                        label.setText(hasTrackTitle ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // A section's heading, divider and text share one visibility, so an empty
                    // value hides all three together.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    label = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    visibility = hasArtist ? View.VISIBLE : View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (label != null) {
                        if (visibility == View.VISIBLE) {
                            label.setText(trackInfoArtist);
                        }
                        label.setVisibility(visibility);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    label = (TextView) trackInfoView.findViewById(R.id.album_text);
                    visibility = hasAlbum ? View.VISIBLE : View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (label != null) {
                        if (visibility == View.VISIBLE) {
                            label.setText(trackInfoAlbum);
                        }
                        label.setVisibility(visibility);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    label = (TextView) trackInfoView.findViewById(R.id.year_text);
                    visibility = hasYear ? View.VISIBLE : View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (label != null) {
                        if (visibility == View.VISIBLE) {
                            label.setText(trackInfoYear);
                        }
                        label.setVisibility(visibility);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    visibility = hasShoutcast ? View.VISIBLE : View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (label != null) {
                        if (visibility == View.VISIBLE) {
                            label.setText(trackInfoShoutcast);
                        }
                        label.setVisibility(visibility);
                    }

                    // Descriptions can be very long, so restore their scroll position.
                    //
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    label = (TextView) trackInfoView.findViewById(R.id.description_text);
                    visibility = hasDescription ? View.VISIBLE : View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (label != null) {
                        if (visibility == View.VISIBLE) {
                            label.setText(trackInfoDescription);
                        }
                        label.setVisibility(visibility);
                        if (visibility == View.VISIBLE) {
                            final ScrollView scroller = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // The scroll is posted so it happens after the view has been laid
                                // out with the new text, whose height decides how far it can
                                // scroll.
                                scroller.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case cancelLoadingDlg:
                final AudioItem selectedItem = trackInfoItem;
                if (selectedItem != null) {
                    // Live streams fetch stream metadata, assets are read from the APK and other
                    // items are read remotely; each task gets a callback that is given the item.
                    if (selectedItem.source.isLive()) {
                        // Fetch stream metadata unless it was fetched for this stream already.
                        //
                        if (isNewHtml(selectedItem.uri)) {
                            trackInfoItem = selectedItem;
                            MetadataTask.PlaylistListener metadataCallback =
                                    new Audio286071MetadataCallback(this, selectedItem);
                            MetadataTask metadataTask =
                                    new MetadataTask(metadataCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(selectedItem.uri);
                        }
                        else {
                            // Same stream as the last fetch: the dialog opens with empty metadata,
                            // so only the title and description are shown.
                            showTrackInfo(selectedItem, ShoutcastInfo.empty());
                        }
                        break;
                    }

                    trackInfoItem = selectedItem;
                    InfoListener trackCallback =
                            new Audio286071TrackInfoCallback(this, selectedItem);

                    if (selectedItem.isAsset()) {
                        AssetTrackTask task = new AssetTrackTask(trackCallback);
                        trackInfoTask = task;
                        try {
                            String fileName = selectedItem.uri;
                            String folder = playlist.folder;
                            // Worked case: folder "audio" and uri "track1.mp3" open
                            // "audio/track1.mp3"; a null or empty folder opens "track1.mp3".
                            String assetName = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName :
                                    fileName;
                            // openFd throws IOException for a missing asset; the fetch state is
                            // then cleared and an error runnable is posted instead of starting the
                            // task.
                            task.execute(getAssets().openFd(assetName));
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio286071AssetErrorRunnable(this, selectedItem));
                            }
                        }
                        break;
                    }

                    RemoteInfoTask task = new RemoteInfoTask(trackCallback);
                    trackInfoTask = task;
                    task.execute(selectedItem.uri);
                }
                else if (handler != null) {
                    // With no item recorded, a runnable is posted to handle the empty case on the
                    // main thread.
                    handler.post(new Audio286071NoTrackRunnable(this));
                }
                break;
        }
    }

    /**
     * The share item is either pinned as an action with an icon or removed. The refresh item is
     * kept only when refreshNeeded, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (pendingActionExpand) {
                expandRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's own overload is called with the inflater and false rather than the
        // platform method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before each showing the radio item matching the current modes is checked: shuffle off or on,
     * and repeat off, single or all; any other repeat mode leaves off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find the submenu to update the shuffle mode.
        //
        MenuItem modeSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeSubmenuItem != null) {
            SubMenu subMenu = modeSubmenuItem.getSubMenu();
            if (subMenu != null) {
                int newModeMenuItem = getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(newModeMenuItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Find the submenu to update the repeat mode.
        //
        modeSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (modeSubmenuItem != null) {
            SubMenu subMenu = modeSubmenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int newModeMenuItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        newModeMenuItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        newModeMenuItem = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(newModeMenuItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private String buildListeningText(AudioItem selectedItem)
    {
        // Worked case: title "Song", artist "A", album "B" and no year give "Song (A, B)"; if the
        // item has a uri it is added after a space. With no title only the uri is used, and either
        // way the result is passed through the listening_to string.
        String shareText = "";
        if (selectedItem != null &&
                selectedItem.title != null &&
                selectedItem.title.length() > 0) {
            shareText = selectedItem.title;

            // If any of the tag fields has text, append it.
            //
            final boolean itemHasArtist = selectedItem.artist != null && selectedItem.artist.length() > 0;
            final boolean itemHasAlbum = selectedItem.album != null && selectedItem.album.length() > 0;
            final boolean itemHasYear = selectedItem.year != null && selectedItem.year.length() > 0;

            if (itemHasArtist || itemHasAlbum || itemHasYear) {
                shareText = shareText + " (";

                if (itemHasArtist) {
                    shareText += selectedItem.artist;
                    if (itemHasAlbum) {
                        shareText += ", " + selectedItem.album;
                    }
                    if (itemHasYear) {
                        shareText += ", " + selectedItem.year;
                    }
                }
                else if (itemHasAlbum) {
                    shareText += selectedItem.album;
                    if (itemHasYear) {
                        shareText += ", " + selectedItem.year;
                    }
                }
                else if (itemHasYear) {
                    shareText += selectedItem.year;
                }

                shareText += ")";
            }

            // Streams also get their URL appended.
            //
            if (selectedItem.hasUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += selectedItem.uri;
            }
        }
        else
        {
            if (selectedItem != null &&
                    selectedItem.uri != null &&
                    selectedItem.uri.length() > 0) {
                shareText = selectedItem.uri;
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        // Items left unhandled, including the shuffle items after they have acted, fall through to
        // the base class below.
        switch (menuItem.getItemId()) {
            case R.id.share:
                String shareText = "";
                // The service's now-playing text is preferred, but the "no track" text is never
                // shared. When the service has no track, the list's current item is used.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null &&
                            trackItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    shareText = buildListeningText(playlist.getCurrent());
                }

                // With nothing else to share, the app's default name goes into the listening_to
                // string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNameUtils.getDefaultName(this, defaultNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio286071.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll and track position are saved before the list is rebuilt, so
                // setupPlaylistAdapter can restore them when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();

                // Record an analytics event.
                //
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they are passed to the base class and
                // change nothing.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.stop:
                // Stop playback if it is active.
                //
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
        }

        if (handled) {
            return true;
        }
        else if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so every instance of this activity shares it.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finish a sound request once the user has granted write settings access.
        //
        if (requestCode == 50) {
            // The grant is read from canWriteSettings rather than resultCode; with it granted, a
            // stored request moves on to the storage-permission step, and without it the request
            // is dropped.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    applySoundWithStorageCheck(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones applySoundWithStorageCheck used. The sound is set only when
        // the first result is a grant, and the pending request is cleared after any result,
        // including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int base) {
        // -1 means no primary colour, so the controls bar keeps its background; base still goes to
        // applyTheme, where -1 selects the theme colours.
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout controls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(base);
    }

    /**
     * Play and pause talk to the service directly. Previous and next go through the service only
     * while it holds this list; otherwise they move the activity's own current index and redraw.
     * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            // Start playing from the current playlist state.
            //
            if ( audioService != null) {
                // Play hands over the activity's list and starts at its current index, or 0 when
                // there is no list, so the service plays whatever row the previous and next
                // buttons last selected.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                final int trackIndex = playlist != null ?
                        playlist.getCurrentIndex() : 0;
                intent.putExtra("com.lorririx.goodapp.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra("com.lorririx.goodapp.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                // Record an analytics event.
                //
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause the playback.

            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }

        // This is a separate if chain, so the play and pause ids also pass through it but match
        // none of its branches.
        if (id == R.id.stop) {
            // Stop the playback.
            //
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                if (audioService != null) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                }
            }
            else if (playlist != null) {
                // Without active playback, previous and next only move the selection; play then
                // starts from that row.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio286071.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                if (audioService != null) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                }
            }
            else if (playlist != null) {
                playlist.advance(
                        Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio286071.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode = getRepeatMode();
            switch (newMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch stops a task started by onPrepareDialog from running on after the
        // activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // Only an expandable list is refreshed. An EXPANDED status triggers a new expand; a SAVED
        // status reloads with the same 86400000 ms maximum age as onCreate; any other status does
        // nothing.
        super.onRestart();

        // Bring an expandable playlist up to date.
        //
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio286071_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // Scroll and player state are saved on every pause, so setupPlaylistAdapter restores them
        // whenever the list is next set up.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        // Binding is asked for only once per visible period, tracked by bindRequested, since the
        // connection may arrive later. The cache service is both started and bound on every start,
        // then the three receivers are registered and the controls refreshed.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Ensure that we're connected to the playback service.
        //
        if (!serviceBound &&
                !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0; playTrack binds with a
            // play intent instead when it runs before a binding exists.
            Intent intent = new Intent("com.lorririx.goodapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorririx.goodapp.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // the cache service is started as well as bound, so a download outlives this binding
        Intent cacheIntent = new Intent("com.lorririx.goodapp.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // This receiver manages audio playback events while the activity
        // is visible.
        //
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorririx.goodapp.broadcast.STATE_CHANGED");
            filter.addAction("com.lorririx.goodapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorririx.goodapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorririx.goodapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorririx.goodapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // This receiver accepts messages from the SetRingtoneService.
        //
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorririx.goodapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorririx.goodapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // This receiver manages playlist loading and expanding while the
        // activity is visible.
        //
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorririx.goodapp.Audio286071.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // Visible-period cleanup, in reverse of onStart: an expandable list is saved unless a save
        // is already under way, the sync task is cancelled, both services are unbound and the
        // receivers unregistered.
        super.onStop();

        // Save an expandable playlist unless a save is already under way.
        //
        if (playlistExpandable &&
                !Audio286071_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the playback service.
        //
        if (serviceBound || bindRequested) {
            // An unfinished bind is also unbound, since bindRequested is set before the connection
            // arrives.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);

        // Disable broadcast handling at the end of the visible lifecycle.
        //
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes the next refresh look them up again and lets
        // refreshPlayerUi rewrite the title.
        titleView = null;
        seekBar = null;

        // Collapsing also clears pendingActionExpand, so the spinner does not reappear by itself;
        // onCreate or a manager broadcast must ask for it again.
        collapseRefreshItem();
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and row 0 is stored instead.
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // Store the current position in the list and the current
            // settings for the player.
            //
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // These values go to the activity's private preferences rather than the shared
                    // audio ones, so they belong to this activity alone.
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // The keys mirror those read in onCreate. A recorded fetch item is saved so the recreated
        // activity treats the dialog as showing.
        if (trackInfoItem != null) {
            outBundle.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }
        outBundle.putString("LastBad7Html", lastFetchedHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing and its view exists;
        // otherwise onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", pendingActionExpand);
        outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ids for showDialog and removeDialog: 2 is the track info dialog and 3 is the loading dialog
     * that starts a fetch.
     */
    final static int trackInfoDlg = 2;
    final static int cancelLoadingDlg = 3;
}
