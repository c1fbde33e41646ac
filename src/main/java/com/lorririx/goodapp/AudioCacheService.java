/*
 * Android service that keeps a cache of downloaded audio for a named cache file, holding each
 * item's status in the current AudioCacheMap and passing loads, saves, downloads and updates to
 * separate services. Start intents and the CacheSyncHelper methods bring requests in. The four
 * receiver classes take the results back, update the map, the pending-download set and a counter
 * of active downloads, and re-announce them as AudioCache local broadcasts. The service stays in
 * the foreground with a progress notification until that counter returns to zero, then saves if
 * anything changed. A static registry maps cache file names to maps, so maps outlive this instance
 * and can be swapped in when the current file changes. onCreate sets the broadcast manager and
 * registers the receivers, so it has to run before any broadcast is sent or received.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSyncHelper {
    /**
     * Handles results from AudioCacheLoader for two kinds of request: ordinary loads started by
     * loadCache, whose file name is held in loadingFilename, and MERGE_AND_DELETE preloads started
     * by preloadCache, which are folded into the current cache and whose file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorririx.goodapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorririx.goodapp.extra.FILENAME");
                // A LOADED broadcast with no file name is ignored and returns at once.
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.lorririx.goodapp.extra.MERGE_AND_DELETE", false)) {
                        // Take over the loaded cache as the current one and delete its file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry by its file name;
                            // if nothing is registered under that name, the broadcast is dropped
                            // without touching the current cache.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // The map now belongs to this service, so its delete and status
                                // callbacks are pointed at this instance before it becomes
                                // current.
                                map.deleteListener = mapListener;
                                map.statusCallback = statusListener;
                                // The in-memory entries of the current map are merged into the
                                // loaded one, so items tracked since the last save are kept. When
                                // both are the same object, the merge is skipped.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map is registered under the current file name, not
                                // the preloaded one, so from here on the preloaded entries are
                                // saved as part of the current file.
                                registerCache(currentFilename, cacheMap);
                                // The preloaded file is deleted in the background only if it is
                                // still on disk. Its entries now live in the current map.
                                File fileStreamPath = getFileStreamPath(filename);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                            // The result of deleting the merged file is not used.
                                        }
                                    }).execute(absolutePath);
                                }
                                // Marking the source file as not found makes later preloadCache
                                // calls skip it, and removing its registry entry stops getCacheMap
                                // from returning it under the old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                // Stamping the change time makes hasChanges true, so the next
                                // saveIfChanged writes the merged map.
                                lastChangedTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            // Clearing the pending name here stops the saver receiver from
                            // starting the same load again once a save finishes.
                            pendingFilename = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFilename lets a later loadCache for the same name start
                        // a new load.
                        loadingFilename = "";
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
            String filenameKey = "com.lorririx.goodapp.extra.FILENAME";
            // A cancellation is reported only when it matches the load in flight, so stale
            // cancellations from earlier loads send nothing.
            if ("com.lorririx.goodapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(filenameKey);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.lorririx.goodapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(filenameKey);
                // For a preload, a missing file is only recorded so that preloadCache skips it
                // next time. For the ordinary load in flight, a generic error is broadcast
                // instead.
                if (intent.getBooleanExtra("com.lorririx.goodapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.lorririx.goodapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(filenameKey);
                // Errors from a preload are silent. Only the ordinary load in flight turns an
                // error into a broadcast.
                if (!intent.getBooleanExtra("com.lorririx.goodapp.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome counts only if its file name matches
     * savingFilename, and each then clears that name and starts the load held in pendingFilename,
     * so a load requested during a save runs once the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filenameKey = "com.lorririx.goodapp.extra.FILENAME";
            if ("com.lorririx.goodapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(filenameKey);
                if (filename != null && filename.equals(savingFilename)) {
                    // savingTime was taken when the save started, so changes made during the save
                    // stay newer than lastSavedTime. For example, with a change at 100, a save
                    // starting at 150 and a change at 160, SAVED sets lastSavedTime to 150, and
                    // hasChanges stays true because 160 > 150.
                    lastSavedTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.lorririx.goodapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.lorririx.goodapp.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name before loading the pending file lets a later putCacheMap
                    // for the same name start a new save.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.lorririx.goodapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(filenameKey);
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSavedTime alone, so hasChanges still reports the
                    // unsaved changes.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.lorririx.goodapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(filenameKey);
                if (filename != null && filename.equals(savingFilename)) {
                    // After a failed save, lastSavedTime is not moved either, so a later
                    // saveIfChanged tries again.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The downloader receiver starts the updater for downloads
     * tagged with a cache file other than the current one, so these broadcasts end such downloads
     * for the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String keyExtra = "com.lorririx.goodapp.extra.KEY";
            if ("com.lorririx.goodapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(keyExtra);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lorririx.goodapp.extra.PATH");
                    // The autoplay intent is sent here because the downloader receiver does not
                    // send it for downloads recorded in another cache file. A cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.lorririx.goodapp.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorririx.goodapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // The autoplay target is gone; nothing to play.
                            }
                        }
                    }
                    // Only a key still in the pending set decrements the counter, so a download
                    // already finished through another path is not counted twice.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it empties, so a null set means no
                                // download is pending.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // When the last counted download ends, the counter is clamped at zero,
                        // changes are saved and the foreground notification is removed. The same
                        // steps end every counted download in these receivers.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending is still announced as downloaded, but the
                        // counter is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lorririx.goodapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(keyExtra);
                // A cancellation from the updater affects the counter only when the key is still
                // pending. Otherwise it is ignored.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lorririx.goodapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(keyExtra);
                // Updater errors follow the same rule as cancellations: only a pending key is
                // removed and counted, and no error broadcast is sent here.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each carries the cache file name the download was started
     * for, which is compared with currentFilename, because the current file can change while a
     * download runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String toPathKey = "com.lorririx.goodapp.extra.TO_PATH";
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.lorririx.goodapp.extra.AUDIO_CACHE_FILENAME");
            // Cleared only for a finished download that belongs to another cache and is not
            // pending here, so the counter is decremented just for downloads this instance
            // counted.
            boolean countDownload = true;
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.lorririx.goodapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorririx.goodapp.extra.FROM_URI");
                // A broadcast for another cache file is still handled when the current map also
                // tracks the URI. Otherwise it is left to the updater path below.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(toPathKey);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // A download started elsewhere becomes pending when its first DOWNLOADING
                    // broadcast arrives. Adding a URI that is already pending has no effect on the
                    // set.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.lorririx.goodapp.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.lorririx.goodapp.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.lorririx.goodapp.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // DOWNLOADED is checked with a fresh if after the DOWNLOADING branch. The two actions
            // cannot both match, so at most one of the branches runs.
            if ("com.lorririx.goodapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorririx.goodapp.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentCache || cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra(toPathKey);
                    // The item is marked as downloaded before anyone is told, so a listener that
                    // reads the map on DOWNLOADED already sees the file as cached.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.lorririx.goodapp.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorririx.goodapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // The autoplay target is gone; nothing to play.
                            }
                        }
                    }
                    // A download from another cache file that was never pending here was not
                    // counted by this instance, so it must not lower activeDownloads.
                    if (!isCurrentCache && !isPendingDownload(fromUri)) {
                        countDownload = false;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (countDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with another cache file is passed to AudioCacheUpdater so that
                // file's map records it. This runs even when the current map also tracks the URI.
                if (!isCurrentCache) {
                    // The download belongs to another cache file; let the updater record it there.
                    String toPath = intent.getStringExtra(toPathKey);
                    // Without the cache file, the URI or the target path, the updater would have
                    // nothing to record, so the request is dropped.
                    if (cacheFilename == null || cacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
                        return;
                    }
                    Intent updateIntent = new Intent("com.lorririx.goodapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // The original extras, including any autoplay flag and intent, are copied
                        // first. The three explicit extras are then written over any copies with
                        // the same keys.
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.lorririx.goodapp.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updateIntent.putExtra("com.lorririx.goodapp.extra.KEY", fromUri);
                    updateIntent.putExtra("com.lorririx.goodapp.extra.PATH", toPath);
                    // The updater is started as a foreground service, so it can run while the app
                    // is in the background on API 26 and later.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }
            } else if ("com.lorririx.goodapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorririx.goodapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.lorririx.goodapp.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.lorririx.goodapp.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(toPathKey);
                    // The notification shows only the last path segment. For example,
                    // /data/audio/song.mp3 shows song.mp3, a path without '/' such as a\b.mp3
                    // falls back to '\' and shows b.mp3, and a bare name such as track is shown
                    // whole.
                    String shownName = "";
                    if (toPath != null) {
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        shownName = toPath;
                        if (separator >= 0) {
                            shownName = toPath.substring(separator + 1);
                        }
                    }
                    // The progress builder is shared and changed in place. Reusing the
                    // notification id of startForeground replaces the foreground notification
                    // instead of adding a second one.
                    Notification notification = getNotificationBuilder().setContentText(shownName)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.lorririx.goodapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorririx.goodapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The counter is lowered for downloads of the current cache or ones pending
                    // here, matching how they were counted.
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lorririx.goodapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorririx.goodapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.lorririx.goodapp.extra.ERROR_MESSAGE");
                    // Without a message, the generic error with an empty FILE extra is sent.
                    // Otherwise the broadcast carries the message and the failed URI.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lorririx.goodapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lorririx.goodapp.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.lorririx.goodapp.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Extra key shared by the error and status broadcasts to name the affected item.
     */
    private static final String EXTRA_FILE = "com.lorririx.goodapp.extra.FILE";
    /**
     * Name of the preferences file that records cache files found missing, read by preloadCache
     * and written by markNotFound.
     */
    private static final String NOT_FOUND_PREFS_NAME = "AudioCacheService";
    /**
     * Static registry of cache maps by file name, shared by every instance and kept after a
     * service is destroyed. It is created on first registration, so it is null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * The map of the current cache file. It is set to null by onDestroy, which the public query
     * methods check for.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager localBroadcastManager;
    /**
     * URIs handed to the downloader and not yet finished. It is null rather than empty when none
     * are pending.
     */
    private Set<String> pendingDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * hasChanges compares the change stamp with this value. The saver receiver sets it from
     * savingTime when a save succeeds.
     */
    private long lastSavedTime;
    /**
     * The time the last save was started, so changes made after that moment still count as
     * unsaved.
     */
    private long savingTime;
    private long lastChangedTime;
    /**
     * The number of downloads that keep the service in the foreground. The receivers lower it, and
     * reaching zero saves the cache and leaves the foreground.
     */
    private int activeDownloads;
    private String currentFilename;
    /**
     * A load deferred behind a running save. It is cleared once that load starts.
     */
    private String pendingFilename;
    /**
     * File name of the save in flight. putCacheMap skips a second save for the same name while it
     * is set.
     */
    private String savingFilename;
    /**
     * File name of the load in flight. loadCache skips a second load of it, and the loader
     * receiver matches results against it.
     */
    private String loadingFilename;
    /**
     * An optional extra receiver of status changes. It is called after the broadcast only when it
     * is not null.
     */
    private CacheSyncHelper.CacheStatusCallback listener;
    private AudioCacheMap.MapListener mapListener;
    private CacheSyncHelper.CacheStatusCallback statusListener;

    /**
     * The file name fields start as empty strings rather than null, so their length and equals
     * checks can run before any file is set.
     */
    public AudioCacheService() {

        currentFilename = "";
        pendingFilename = "";
        // mapListener is created before the map is built, because AudioCacheMap takes it in its
        // constructor. When success is false, the error message is built from path.
        mapListener = new AudioCacheMap.MapListener() {
            @Override
            public final void onFileDeleted(String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        cacheMap = new AudioCacheMap(mapListener);
        // Each status change stamps lastChangedTime, which makes hasChanges true. It then
        // broadcasts the new status name with the item key and forwards it to listener. It uses
        // localBroadcastManager, which onCreate sets.
        statusListener = new CacheSyncHelper.CacheStatusCallback() {
            @Override
            public void onStatusChanged(String filename, CacheItem.Status status) {
                lastChangedTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.lorririx.goodapp.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lorririx.goodapp.extra.STATUS", status.name());
                intent.putExtra("com.lorririx.goodapp.extra.FILE", filename);
                localBroadcastManager.sendBroadcast(intent);
                if (listener != null) {
                    listener.onStatusChanged(filename, status);
                }
            }
        };
    }

    /**
     * Unsaved changes exist only when the last change is strictly later than the start of the last
     * successful save. Equal stamps count as saved.
     */
    private boolean hasChanges() {
        return this.lastChangedTime > this.lastSavedTime;
    }

    /**
     * Called when the last counted download ends and from onDestroy. It starts a save of the
     * current map only if something changed.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            this.putCacheMap(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * A null map removes the entry, because ConcurrentHashMap does not accept null values. Empty
     * or null names are ignored, and an existing entry for the same name is replaced.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, when no registry exists yet, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            map = caches.get(filename);
        }
        return map;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers are registered and before any broadcast or status
        // callback runs, since they all send through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. Download progress stays quiet and hidden on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The map built in the constructor is kept. Only a null map or the EMPTY instance is
        // replaced by a fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusCallback = statusListener;
        // Each receiver is registered once, guarded by its null check, and onDestroy unregisters
        // it and sets the field back to null, so a new onCreate can register it again.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.lorririx.goodapp.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lorririx.goodapp.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lorririx.goodapp.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lorririx.goodapp.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lorririx.goodapp.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lorririx.goodapp.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lorririx.goodapp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lorririx.goodapp.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // The saving and loading names are reset to empty when their receivers are
                // registered, so equals checks against them see no save or load in flight.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lorririx.goodapp.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorririx.goodapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lorririx.goodapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorririx.goodapp.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lorririx.goodapp.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lorririx.goodapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lorririx.goodapp.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast changes state while the service tears
        // down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save must come before cacheMap is set to null, because saveIfChanged passes the
        // current map to the saver.
        this.saveIfChanged();
        if (caches != null) {
            // Registered maps outlive this instance in the static registry. Those still wired to
            // this instance's listener are detached, so they stop calling back into a destroyed
            // service.
            for (AudioCacheMap map : caches.values()) {
                if (map.statusCallback == statusListener) {
                    map.statusCallback = null;
                    map.deleteListener = null;
                }
            }
        }
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Every start intent must carry an action; a null intent or action throws here. With
     * START_NOT_STICKY the system does not recreate the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START needs no work beyond bringing the service up, which runs onCreate the first time.
        if (action.equals("com.lorririx.goodapp.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("com.lorririx.goodapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lorririx.goodapp.extra.FILENAME");
            // A save with no file name falls back to the current file. If both are empty,
            // putCacheMap ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the file is saved every time. With it, the save runs only
            // when hasChanges is true.
            if (!intent.getBooleanExtra("com.lorririx.goodapp.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.lorririx.goodapp.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lorririx.goodapp.extra.FILENAME");
            // A load with no file name reloads the current file. A load of the name already in
            // flight is skipped by loadCache.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            loadCache(fileName);
        } else if (!action.equals("com.lorririx.goodapp.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.lorririx.goodapp.AudioCache.action.DOWNLOAD")) {
                // The DOWNLOAD extras map one to one onto download, which returns its result
                // without it being used here.
                download(intent.getStringExtra("com.lorririx.goodapp.extra.FROM_URI"), intent.getBooleanExtra("com.lorririx.goodapp.extra.OVERWRITE", false), intent.getBooleanExtra("com.lorririx.goodapp.extra.AUTOPLAY", false), intent.getParcelableExtra("com.lorririx.goodapp.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.lorririx.goodapp.AudioCache.action.DELETE")) {
                deleteFromCache(intent.getStringExtra("com.lorririx.goodapp.extra.FROM_URI"));
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * apply() writes in the background, so a read made right after still
     * sees the new value from the in-memory preferences.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(NOT_FOUND_PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // The key is "notfound_" followed by the file name, the same key preloadCache
                    // reads to skip the file.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public final void setCurrentFile(String filename) {
        // A null name throws here. An empty name does nothing.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Setting the current file again does nothing.
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no current file yet, the entries in memory are kept and merged into the new
                // file's map, so items tracked before any file was set are not lost.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The old file's map is registered and saved under its own name before the switch.
                // Passing workMap false then gives the new file its registered map, or a fresh
                // one, without the old entries merged in.
                registerCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    private void putCacheMap(String filename, AudioCacheMap map) {
        // A save is skipped for an empty name, a null map, or a file whose save is already in
        // flight.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name. The map is registered under that name
            // before the saver is started.
            registerCache(filename, map);
            intent.putExtra("com.lorririx.goodapp.extra.FILENAME", filename);
            savingFilename = filename;
            // The start time is recorded so that SAVED can set lastSavedTime to it.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCache(String filename) {
        this.putCacheMap(filename, cacheMap);
    }

    /**
     * If no map is registered for the name, the current map (when workMap keeps its entries) or an
     * empty one is registered and a load is started. The
     * LOADED broadcast later calls this again with workMap true. If a registered map differs from
     * the current one, workMap decides whether the current entries are merged into it.
     */
    private void switchCache(String filename, boolean workMap) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // For example, with no registered map, the first setCurrentFile keeps the in-memory
            // map under the new name, while a switch from a set file builds an empty one. The load
            // that follows fills it in either case.
            cacheMap = workMap && cacheMap != null ? cacheMap : new AudioCacheMap(mapListener);
            cacheMap.statusCallback = statusListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusCallback = statusListener;
            if (workMap && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // The name is set after the map is in place, so the LOADED broadcast for this file matches
        // currentFilename.
        this.currentFilename = filename;
    }

    final void loadCache(String filename) {
        // Repeating a load already in flight is skipped. A different name replaces
        // loadingFilename, so results for the earlier load no longer match it.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorririx.goodapp.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            // A load deferred behind a save is cleared once it has started, so the saver receiver
            // does not start it twice.
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    public final void preloadCache(String filename) {
        // A null name throws here. Files recorded as not found and the current file are skipped.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(NOT_FOUND_PREFS_NAME, Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lorririx.goodapp.extra.FILENAME", filename);
                // MERGE_AND_DELETE routes the loader result to the merge branch of the loader
                // receiver. loadingFilename is not set, so a preload does not block an ordinary
                // load.
                intent.putExtra("com.lorririx.goodapp.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorririx.goodapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty because the error is not tied to one item, unlike
        // broadcastFileError, which names the key and adds a message.
        intent.putExtra(EXTRA_FILE, "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int  progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemFlag(String filename, boolean flag) {
        if (cacheMap != null) {
            // The flag is stored as the item's downloaded state in the current map.
            cacheMap.setDownloaded(filename, flag);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorririx.goodapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorririx.goodapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.lorririx.goodapp.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorririx.goodapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorririx.goodapp.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorririx.goodapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorririx.goodapp.extra.FROM_URI", key);
        intent.putExtra("com.lorririx.goodapp.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorririx.goodapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorririx.goodapp.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastFileError(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lorririx.goodapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorririx.goodapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorririx.goodapp.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // One builder is created lazily and reused for every progress update. Its channel id
            // matches the channel made in onCreate, and only-alert-once keeps repeated updates
            // from alerting again.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            // An ArraySet is created only when the first URI is added. It is set back to null when
            // it empties, which isPendingDownload treats as none pending.
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String filename) {
        // A null URI is never pending.
        return this.pendingDownloads != null && filename != null && this.pendingDownloads.contains(filename);
    }

    @Override
    public final boolean startDownload(String uri) {
        // A plain start asks for no overwrite and no autoplay.
        return this.download(uri, false, false, null);
    }

    /**
     * A URI already pending returns true without being counted again. Otherwise the counter goes
     * up and the service enters the foreground only when the download is handed to the downloader.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An item already downloaded whose file still exists is reported as ALREADY_IN_CACHE
            // and set READY without touching the counter. If the file is gone, it is downloaded
            // again.
            if (!overwrite && this.cacheMap.isDownloaded(fromUri)) {
                String cachedPath = this.cacheMap.getPath(fromUri);
                if (new File(cachedPath).exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.lorririx.goodapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorririx.goodapp.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lorririx.goodapp.extra.TO_PATH", cachedPath);
                    this.localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // With caching disabled, nothing is queued and the call returns false.
            if (CachePrefs.isCachingEnabled()) {
                Notification notification = this.getNotificationBuilder().setContentText("").build();
                // The counter goes up before entering the foreground. The terminal broadcasts in
                // the receivers lower it again.
                this.activeDownloads++;
                this.startForeground(R.id.audio_download_notification, notification);
                this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The directory is created before the downloader is started, so the target path
                // has a parent.
                new File(this.cacheMap.getDirectory()).mkdirs();
                String cacheName = this.cacheMap.makeFileName(fromUri);
                this.cacheMap.setFileName(fromUri, cacheName);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.lorririx.goodapp.extra.FROM_URI", fromUri);
                String path = this.cacheMap.getPath(fromUri);
                i.putExtra("com.lorririx.goodapp.extra.TO_PATH", path);

                i.putExtra("com.lorririx.goodapp.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.lorririx.goodapp.extra.AUTOPLAY", autoplay);
                // The download is tagged with the current file, so the receivers can tell whether
                // its results still belong to the current cache.
                i.putExtra("com.lorririx.goodapp.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                i.putExtra("com.lorririx.goodapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    i.putExtra("com.lorririx.goodapp.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The downloader is always told not to overwrite, whatever was passed in. The
                // overwrite argument only bypasses the already-cached check above.
                i.putExtra("com.lorririx.goodapp.extra.OVERWRITE", false);
                // text/html is listed as a type the downloader should refuse.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.lorririx.goodapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(i);
                // The URI becomes pending after the downloader is started. The DOWNLOADING
                // broadcast adds it again without effect.
                this.addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean deleteFromCache(final String filename) {
        // It returns false with caching disabled, with no map, or when the item is not marked as
        // downloaded.
        if (this.cacheMap != null && filename != null && filename.length() > 0 && CachePrefs.isCachingEnabled() && this.cacheMap.isDownloaded(filename)) {
            final String path = this.cacheMap.getPath(filename);
            if (path != null && path.length() > 0) {
                // An existing file is deleted in the background. The item is reset to not
                // downloaded and READY only once the delete succeeds, otherwise an error naming
                // the path is broadcast.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(filename, false);
                                cacheMap.setStatus(filename, CacheItem.Status.READY);
                                broadcastDeleted(filename, path);
                                return;
                            }
                            broadcastFileError(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                // When the file is already gone, the item is reset at once and nothing is
                // broadcast.
                this.cacheMap.setDownloaded(filename, false);
                this.cacheMap.setStatus(filename, CacheItem.Status.READY);
            }
            // True means the request was accepted, not that a file was removed. An empty path also
            // returns true.
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(filename);
        }
        // After onDestroy, the query methods give empty answers: an empty item here, false for
        // isTracked and isCached, and an empty path from getCachePath.
        return CacheItem.empty();
    }

    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = this.cacheMap.getStatus(fromUri);
            // Only queued or running downloads are cancelled. The status change and counter update
            // come later from the downloader's CANCELLED broadcast.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.lorririx.goodapp.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lorririx.goodapp.extra.FROM_URI", fromUri);
                intent.putExtra("com.lorririx.goodapp.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorririx.goodapp.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }
    }

    @Override
    public final boolean isTracked(String filename) {
        return this.cacheMap != null ? this.cacheMap.contains(filename) : false;
    }

    @Override
    public final boolean isCached(String filename) {
        return this.cacheMap != null ? this.cacheMap.isDownloaded(filename) : false;
    }

    public final String getCachePath(String key) {
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }
}
