/*
 * Holds one MediaPlayer and the list being played. Actions come in through onStartCommand. A PLAY
 * for a list the service does not hold starts a manager load, and playback begins only when that
 * manager's PLAYLIST_LOADED broadcast arrives. Every track switch goes through playTrack, which
 * resets the player and prepares it asynchronously; onPrepared starts playback and onCompletion
 * moves along the list. Each state change goes through setState, which mirrors the state into the
 * playlist, broadcasts it and switches the foreground notification on or off.
 */
package com.lorririx.goodapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of whichever screen asked, with one MediaPlayer. The screens send it the actions
 * below with startService and bind it for the getters; every state and track change goes back to
 * them as a local broadcast. The playlist managers tell it about loaded and expanded playlists
 * through the static hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	/**
	 * The player state. Its name travels in the STATE extra and is read back with valueOf.
	 */
	public enum State {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION = "com.lorririx.goodapp.audio.action.";
	private static final String EXTRA = "com.lorririx.goodapp.extra.";
	private static final String BROADCAST = "com.lorririx.goodapp.broadcast.";
	private static final String CHANNEL = "audio_player";
	// The service that runs now, for the managers' hooks; set and read on the main thread only
	private static AudioService running;
	// The list a manager loaded last: its hook sets it before the manager broadcasts PLAYLIST_LOADED
	private static volatile Playlist loadedPlaylist;

	/**
	 * The track to play once a playlist that a PLAY waits for is loaded. The screens set it to 0,
	 * and autoStart to false, whenever they hand over a list of their own.
	 */
	public int startIndex;
	/**
	 * Set only by loadAndPlay. Any PLAY for a held list clears it, so a load that finishes later
	 * cannot take over playback.
	 */
	private boolean autoStart;
	/**
	 * The id that the load receiver compares the loaded list against.
	 */
	private String loadingPlaylistId;
	/**
	 * At most one load receiver is registered; a newer load replaces the older receiver.
	 */
	private BroadcastReceiver loadReceiver;
	private State state = State.Stopped;
	/**
	 * The last value from a bind or a start request. It is echoed in every STATE_CHANGED
	 * broadcast.
	 */
	private int playerType;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Set per track in playTrack; false for asset tracks and for cached files that exist on disk.
	 */
	private boolean streaming;
	private String trackTitle;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called on a manager's worker thread after a fresh playlist was loaded, before the broadcast.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
		// The field is set before the main-thread post, so the load receiver can already read it
		// when the broadcast arrives.
		updateRunning(playlist);
	}

	/**
	 * Called on a manager's worker thread after an expansion, with the expanded playlist.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		updateRunning(playlist);
	}

	private static void updateRunning(final Playlist list) {
		// Posting to the main looper keeps running and updatePlaylist on the main thread, while
		// the hooks themselves run on workers.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				if (running != null && list != null) {
					running.updatePlaylist(list);
				}
			}
		});
	}

	// A list with tracks replaces the same list in the service, keeping the current track current
	private void updatePlaylist(Playlist list) {
		// An empty list never replaces the held one. A list that isSame reports as different is
		// ignored.
		if (list.isSame(playlist) && list.size() > 0) {
			// The current track's position in the new list is made current and the state is copied
			// over, so screens reading the list stay in step with the player.
			list.setCurrentIndex(list.indexOf(currentItem));
			list.playerState = state;
			playlist = list;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from Android O on, and a foreground notification there needs
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		running = null;
		// A load still waiting for its broadcast is abandoned here.
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The previous player type is kept when the binding intent has no PLAYER_TYPE extra.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// START only brings the service up with its player type; the screens bind it that way
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				// PAUSE is ignored while Preparing, Paused or Stopped.
				if (state == State.Playing) {
					player.pause();
					setState(State.Paused);
				}
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getPrevAction().equals(action)) {
				// The new current track plays only when previous() reports true; otherwise nothing
				// changes.
				if (playlist != null && playlist.previous()) {
					playTrack(playlist.getCurrentIndex());
				}
			} else if (getNextAction().equals(action)) {
				if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
					playTrack(playlist.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX of the service's list, or resumes it when that track is the paused one. A
	 * PLAYLIST_ID the service does not hold is loaded first.
	 */
	private void play(Intent intent) {
		// A negative TRACK_INDEX is clamped. Example: -3 becomes 0.
		int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			loadAndPlay(intent, playlistId, index);
		} else if (playlist != null) {
			autoStart = false;
			// Resume happens only when the paused track is the one asked for; any other index
			// restarts from a fresh prepare.
			if (state == State.Paused && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
				player.start();
				setState(State.Playing);
			} else {
				playTrack(index);
			}
		}
	}

	// The cache's play intent can name a list the service does not hold: its manager loads it from
	// the saved file, and the asked track plays once the manager broadcasts PLAYLIST_LOADED.
	private void loadAndPlay(Intent intent, String playlistId, int index) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		// Without both extras the PLAY is dropped silently and the current state stays as it was.
		if (loadIntent == null || managerPrefix == null) {
			return;
		}
		loadingPlaylistId = playlistId;
		startIndex = index;
		autoStart = true;
		// The requested title is broadcast at once, so the screens show it while the list loads.
		setTrackTitle(intent.getStringExtra(EXTRA + "TITLE"));
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent loaded) {
				// The receiver is one-shot: it unregisters itself before anything else, whether or
				// not playback starts.
				broadcastManager.unregisterReceiver(this);
				loadReceiver = null;
				Playlist list = loadedPlaylist;
				// The hand-off field is cleared, so a later broadcast cannot reuse a stale list.
				loadedPlaylist = null;
				// All three checks must pass: a PLAY since the load cleared autoStart, and a
				// different list id means a different load finished.
				if (autoStart && list != null && list.id.equals(loadingPlaylistId)) {
					setPlaylist(list);
					playTrack(startIndex);
				}
			}
		};
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			// A cancelled intent is only logged, and the receiver stays registered until the next
			// load or onDestroy.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An asset track plays from the app's assets (folder + "/" + uri), a cached one from its file,
	 * any other from its uri.
	 */
	private void playTrack(int index) {
		AudioItem item = playlist.getItem(index);
		// Nothing happens and no state changes when getItem yields null for the index.
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		// TRACK_CHANGED goes out before the new title, and both go out before preparing, so
		// screens update even if preparing fails.
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		setTrackTitle(item.title);
		try {
			// The player is created once and reused; reset() returns it to the idle state before
			// each new data source.
			if (player == null) {
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
			}
			player.reset();
			streaming = false;
			if (item.isAsset()) {
				// Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3".
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				// A track downloaded into the screen's cache (index <folder>_cache.dat) plays from its file
				AudioCacheMap cache = AudioCacheService.getCacheMap(playlist.folder + "_cache.dat");
				String cached = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : null;
				// An entry marked downloaded whose file is gone from disk falls back to streaming
				// the uri.
				streaming = cached == null || !new File(cached).exists();
				player.setDataSource(streaming ? item.uri : cached);
			}
			// Preparing is set before prepareAsync, so the foreground notification is up while the
			// player loads.
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			error();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(State.Playing);
	}

	/**
	 * ONE_TRACK plays the track again; otherwise the list moves on, from the last track to the
	 * first with ALL_TRACKS, and the player stops after the last with OFF.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK || playlist.advance(Playlist.AdvanceMode.MANUAL))) {
			playTrack(playlist.getCurrentIndex());
		} else {
			// stop() also calls stopSelf, so finishing the list ends the service unless a screen
			// is still bound.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		error();
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	// The player stops first, so that the screens keep the message that follows in place of the title
	private void error() {
		// Both callers reach this only after currentItem has been set.
		player.reset();
		setState(State.Stopped);
		// An untitled track is named by its uri in the message.
		String name = currentItem.title != null ? currentItem.title : currentItem.uri;
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, name)));
	}

	private void stop() {
		if (player != null) {
			// With no player yet, only the state is reset.
			player.reset();
		}
		setState(State.Stopped);
		stopSelf();
	}

	// Only a track that is preparing or playing keeps the service in the foreground
	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// The state is mirrored into the list so screens holding the same list object can read
			// it.
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE",
				playerType));
		// A paused or stopped player leaves the foreground, and stopForeground(true) also removes
		// the notification.
		if (newState == State.Preparing || newState == State.Playing) {
			startForeground(R.id.audio_player_notification, notification());
		} else {
			stopForeground(true);
		}
	}

	/**
	 * The ongoing notification opens the screen that plays the list: each screen is named like its
	 * playlist's folder.
	 */
	private Notification notification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(trackTitle).setContentText(getString(R.string.app_name)).setOngoing(true);
		if (playlist != null) {
			// Example: folder "Audio286077" opens com.lorririx.goodapp.Audio286077. The
			// fromNotification extra lets the screen tell this launch apart from other launches.
			Intent screen = new Intent().setClassName(this, getPackageName() + "." + playlist.folder).putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT makes each new notification update the
			// extras of the same pending intent.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void setTrackTitle(String title) {
		trackTitle = title;
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
	}

	private void broadcast(Intent intent) {
		// Receivers register their filters with the default category, so every broadcast adds it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private boolean isPrepared() {
		// Preparing is excluded, so position, duration and seek never touch a player that has not
		// finished preparing.
		return state == State.Playing || state == State.Paused;
	}

	public State getState() {
		return state;
	}

	/**
	 * In ms; -1 when no track is prepared.
	 */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In ms; -1 when unknown.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			// The broadcast goes out only when a seek was actually issued.
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * The current track comes over the network rather than from the app's assets or the cache.
	 */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	public boolean hasTrack() {
		// A preparing track counts as a track.
		return state != State.Stopped;
	}

	public String getTrackTitle() {
		return trackTitle;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Only the reference changes; the player and the current track are left as they are.
		this.playlist = playlist;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Without a list the mode is not stored; getRepeatMode then reports OFF.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPrevAction() {
		return ACTION + "PREV";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}
}
