/*
 * Keeps the audio cache maps, one per cache file, and runs their downloads, saves and loads by
 * starting helper services and reacting to the local broadcasts those helpers send. The active map
 * is cacheMap and is tied to currentFile; the static registry lets other maps be parked and reused
 * by file name. startDownload counts a download, shows the foreground notification and records the
 * URL as pending, and onDownloadFinished undoes that once each download ends. Every state change
 * stamps lastChangeTime through statusCallback, and every successful save stamps lastSaveTime;
 * comparing the two decides whether a save is needed. Results are re-sent to listeners as
 * AudioCache broadcasts.
 */
package com.ixdaren.acc;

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

/**
 * onBind wraps this instance in a ServiceBinder, and the public final methods below act on the
 * active cacheMap. They return neutral values once onDestroy has cleared that map.
 */
public class AudioCacheService extends Service implements CacheCallback {
    /**
     * Static registry of maps keyed by cache file name, shared by every instance of the service.
     * registerCache creates it on first use, so getCache returns null before any registration.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Number of downloads raised by startDownload and not yet released by onDownloadFinished. It
     * is clamped so it never drops below zero.
     */
    private int activeDownloads;
    /**
     * Both stamps come from System.currentTimeMillis(). With a change at 2000 and a save at 1500,
     * hasUnsavedChanges is true until the next SAVED broadcast stamps a later save time.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Extra listener that statusCallback forwards each state change to, but only when it is
     * non-null.
     */
    private CacheCallback.StatusListener statusListener;
    /**
     * An empty value means no file has been activated yet. setActiveFile treats that as a first
     * activation and merges instead of saving.
     */
    private String currentFile = "";
    /**
     * URLs whose download is in flight. The set is null whenever it is empty, so isPending only
     * needs the null check.
     */
    private Set<String> pendingDownloads;
    /**
     * A file whose load waits for the current save. Each saver outcome starts it, and startLoader
     * clears it once its load starts.
     */
    private String pendingLoadFile = "";
    /**
     * File now being saved or loaded. Both serve as single-flight guards for startSaving and
     * startLoader, and each receiver matches incoming events against them.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * Sends in-process broadcasts and registers the receivers. It is set in onCreate, so no
     * broadcast helper may run before that.
     */
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Mirrors FileDownloader events into the active map. An event is handled when it names the
     * current cache file, or when the active map already tracks its URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.ixdaren.acc.extra.AUDIO_CACHE_FILENAME");
            // A missing cache file name counts as not current. Such an event still updates the map
            // if cacheMap contains the URL.
            final boolean cacheFileIsCurrent = cacheFile != null ? cacheFile.equals(currentFile) : false;

            if ("com.ixdaren.acc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.ixdaren.acc.extra.FROM_URI");
                if (url != null && url.length() > 0 && (cacheFileIsCurrent || cacheMap.contains(url))) {
                    final String file = intent.getStringExtra("com.ixdaren.acc.extra.TO_PATH");
                    cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);
                    // The URL is recorded here as well as in startDownload, so later DOWNLOADED,
                    // CANCELLED or ERROR events see it as pending. ArraySet ignores the second
                    // add.
                    addPendingDownload(url);
                    broadcastDownloading(url, file);
                }
            }
            if ("com.ixdaren.acc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.ixdaren.acc.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cacheFileIsCurrent || cacheMap.contains(url)) {
                        final String file = intent.getStringExtra("com.ixdaren.acc.extra.TO_PATH");
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay if enabled
                        if (intent.getBooleanExtra("com.ixdaren.acc.extra.AUTOPLAY", false)) {
                            // A PendingIntent that was cancelled meanwhile throws
                            // CanceledException, and that only skips autoplay.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixdaren.acc.extra.AUTOPLAY_INTENT");
                            try {
                                if (autoPlayIntent != null) {
                                    autoPlayIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        // Decrement active downloads, stop foreground notification if no active downloads left
                        // and save the cache to the persistent model.
                        final boolean pending = cacheFileIsCurrent || isPending(url);
                        removePendingDownload(url);
                        broadcastDownloaded(url, file);
                        // The count is only lowered for downloads this service counted, which
                        // keeps activeDownloads balanced with startDownload.
                        if (pending) {
                            onDownloadFinished();
                        }
                    }

                    // If downloaded when a file other than the current file is active, then proceed to invoke
                    // AudioCacheUpdater to set the downloaded flag and file path in the persistent model.
                    if (!cacheFileIsCurrent) {
                        final String file = intent.getStringExtra("com.ixdaren.acc.extra.TO_PATH");
                        requestDownloadUpdate(cacheFile, url, file, intent);
                    }
                }
            }
            else if ("com.ixdaren.acc.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.ixdaren.acc.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cacheFileIsCurrent || cacheMap.contains(url)) {
                        // Byte counts arrive as long values and are cast to int for the progress
                        // bar. For example, 5,000,000 of 10,000,000 bytes shows the bar half full.
                        final long progress = intent.getLongExtra("com.ixdaren.acc.extra.PROGRESS_BYTES", 0);
                        final long max = intent.getLongExtra("com.ixdaren.acc.extra.TOTAL_BYTES", 0);
                        final String file = intent.getStringExtra("com.ixdaren.acc.extra.TO_PATH");
                        final String filename = file != null ? AudioCacheService.baseName(file) : "";
                        // The shared builder is changed and rebuilt each time. Notifying with the
                        // same id that startForeground used replaces the foreground notification
                        // rather than adding a second one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)max, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.ixdaren.acc.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.ixdaren.acc.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cacheFileIsCurrent || cacheMap.contains(url)) {
                        cacheMap.setState(url, CacheItem.CacheState.CANCELLED);
                        // A cancelled download releases its slot in the count only when the
                        // download is current or pending, the same rule that DOWNLOADED follows.
                        if (cacheFileIsCurrent || isPending(url)) {
                            removePendingDownload(url);
                            onDownloadFinished();
                        }
                    }
                }
            }
            else if ("com.ixdaren.acc.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.ixdaren.acc.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cacheFileIsCurrent || cacheMap.contains(url)) {
                        cacheMap.setState(url, CacheItem.CacheState.ERROR);
                        // The downloader's message is re-sent in the FILE extra of an AudioCache
                        // ERROR broadcast. Without a message, broadcastError sends an empty FILE.
                        final String errmsg = intent.getStringExtra("com.ixdaren.acc.extra.ERROR_MESSAGE");
                        if (errmsg != null && errmsg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixdaren.acc.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixdaren.acc.extra.FILE", errmsg);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // Decrement active downloads, stop foreground notification if no active downloads left
                        if (cacheFileIsCurrent || isPending(url)) {
                            removePendingDownload(url);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Only events for savingFile are handled, so a late broadcast from an older save is ignored.
     * Every outcome clears savingFile and starts a deferred load, so that load runs even if the
     * save failed. Only SAVED stamps lastSaveTime, so after a cancel or an error hasUnsavedChanges
     * stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixdaren.acc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // savingFile is saved
                final String file = intent.getStringExtra("com.ixdaren.acc.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // With the save now later than the last change, hasUnsavedChanges turns false
                    // until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFile = "";
                    // Check if a file load is pending
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // startLoader clears pendingLoadFile only when it starts a load. The reset
                        // after it also covers the case where that file was already loading and
                        // startLoader did nothing.
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.ixdaren.acc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.ixdaren.acc.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // TODO: What if cancelled?
                    broadcastCancelled(file);
                    savingFile = "";
                    // Check if a file load is pending
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.ixdaren.acc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.ixdaren.acc.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // TODO: What if error?
                    broadcastError();
                    savingFile = "";
                    // Check if a file load is pending
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * MERGE_AND_DELETE marks a preload sent by preloadFile, which merges and deletes the stored
     * file. Without it, a load from startLoader activates the file, but only if it is still
     * current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixdaren.acc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // loadingFile is loaded
                final String file = intent.getStringExtra("com.ixdaren.acc.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.ixdaren.acc.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // preloadFile starts the loader directly and never sets loadingFile, so a
                        // merge leaves loadingFile unchanged. mergeCache returns false, and
                        // nothing is broadcast, when no map is registered for the file or the file
                        // is the current one.
                        if (mergeCache(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else if (file.equals(currentFile)) {
                        // With preload true, activateFile re-reads the map registered for the file
                        // and merges the previous active map into it when the two differ.
                        activateFile(file, true);
                        if (file.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.ixdaren.acc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.ixdaren.acc.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    // TODO: What if cancelled?
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.ixdaren.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.ixdaren.acc.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.ixdaren.acc.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing preload file is remembered in SharedPreferences, so later
                    // preloadFile calls for it are skipped.
                    markNotFound(AudioCacheService.this, file);
                }
                else if (file != null && file.equals(loadingFile)) {
                    // TODO: What if file not found?
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.ixdaren.acc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.ixdaren.acc.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.ixdaren.acc.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && file != null && file.equals(loadingFile)) {
                    // TODO: What if error?
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Ends downloads that were handed to AudioCacheUpdater, which are keyed by URL in the KEY
     * extra. Only keys that are still pending lower activeDownloads, which stops a URL from being
     * released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixdaren.acc.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // File cache item is saved
                final String key = intent.getStringExtra("com.ixdaren.acc.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String file = intent.getStringExtra("com.ixdaren.acc.extra.PATH");
                    // Autoplay if enabled
                    if (intent.getBooleanExtra("com.ixdaren.acc.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixdaren.acc.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoPlayIntent != null) {
                                autoPlayIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // A SAVED event always broadcasts DOWNLOADED. The pending check only decides
                    // whether the count and the pending set change too.
                    if (isPending(key)) {
                        // Decrement active downloads, stop foreground notification if no active downloads left
                        removePendingDownload(key);
                        broadcastDownloaded(key, file);
                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(key, file);
                    }
                }
            }
            else if ("com.ixdaren.acc.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixdaren.acc.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Decrement active downloads, stop foreground notification if no active downloads left
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.ixdaren.acc.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixdaren.acc.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Decrement active downloads, stop foreground notification if no active downloads left
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' if there is no '/'. Null gives
     * "". For "a/b\\c.mp3" the '/' at index 1 wins, so the result is "b\\c.mp3".
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }
    /**
     * Does nothing unless all three strings are non-empty, so a DOWNLOADED event without a cache
     * file name is dropped here. The original extras are copied first, and the three explicit
     * extras then overwrite any that share their keys.
     */
    private void requestDownloadUpdate(String audioFile, String key, String path, Intent intent) {
        if (audioFile != null && audioFile.length() > 0
                && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            Intent updateIntent = new Intent("com.ixdaren.acc.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.ixdaren.acc.extra.AUDIO_CACHE_FILENAME", audioFile);
            updateIntent.putExtra("com.ixdaren.acc.extra.KEY", key);
            updateIntent.putExtra("com.ixdaren.acc.extra.PATH", path);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * A null map removes the entry and a non-null map replaces it. Null or empty names are
     * ignored, which also keeps null keys out of ConcurrentHashMap.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, before any registration, or when no map is registered for
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // broadcaster is set before any receiver is registered and before statusCallback can
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The "audio_cache" channel used by getNotificationBuilder exists only from Android O on.
        // It is quiet: low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map. It is only replaced here when it is null or
        // the EMPTY sentinel, and the status callback is attached so that changes stamp
        // lastChangeTime and are broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusCallback;

        // Each receiver is created and registered only once, because its field is null only before
        // registration or after onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdaren.acc.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixdaren.acc.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixdaren.acc.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixdaren.acc.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixdaren.acc.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdaren.acc.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixdaren.acc.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixdaren.acc.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdaren.acc.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixdaren.acc.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixdaren.acc.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixdaren.acc.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdaren.acc.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixdaren.acc.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixdaren.acc.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * Sends each action to its handler. START_NOT_STICKY means the system does not restart the
     * service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.ixdaren.acc.AudioCache.action.START")) {
            // Nothing to do for this action.
        }
        else if (action.equals("com.ixdaren.acc.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixdaren.acc.extra.FILENAME");
            // Without a FILENAME extra the save uses currentFile. ONLY_IF_CHANGED skips the save
            // when nothing has changed since the last successful save.
            if ((filename == null || filename.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            if (!intent.getBooleanExtra("com.ixdaren.acc.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.ixdaren.acc.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixdaren.acc.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // LOAD_CACHE follows the same currentFile fallback. startLoader ignores an empty name,
            // and a file that is already loading.
            startLoader(filename);
        }
        else if (action.equals("com.ixdaren.acc.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        }
        else if (action.equals("com.ixdaren.acc.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("com.ixdaren.acc.extra.FROM_URI");
            // OVERWRITE is passed on as preload, which forces a fresh download even when the item
            // is cached with a file on disk.
            final boolean preload = intent.getBooleanExtra("com.ixdaren.acc.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.ixdaren.acc.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixdaren.acc.extra.AUTOPLAY_INTENT");
            startDownload(url, preload, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.ixdaren.acc.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.ixdaren.acc.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }
    /**
     * This is called if the service is currently running and the user has
     * removed a task that comes from the service's application.  If you have
     * set {@link ServiceInfo#FLAG_STOP_WITH_TASK ServiceInfo.FLAG_STOP_WITH_TASK}
     * then you will not receive this callback; instead, the service will simply
     * be stopped.
     *
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Starts a save of the active map under currentFile only if a change came after the last
     * successful save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Asks AudioCacheLoader to read a file in merge-and-delete mode, without going through
     * startLoader. The current file is skipped, and so is any file that markNotFound has flagged
     * in SharedPreferences.
     */
    public final void preloadFile(String file) {
        if (file.length() <= 0) {
            return;
        }
        boolean markedNotFound = false;
        if (file.length() > 0) {
            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean("notfound_" + file, false);
            }
        }
        if (!markedNotFound && !file.equals(currentFile)) {
            Intent preloadIntent = new Intent(this, AudioCacheLoader.class);
            preloadIntent.putExtra("com.ixdaren.acc.extra.FILENAME", file);
            preloadIntent.putExtra("com.ixdaren.acc.extra.MERGE_AND_DELETE", true);
            startService(preloadIntent);
        }
    }

    /**
     * On the first activation the new file's map absorbs the existing active map. When switching,
     * the old map is registered and saved under the old name, and the new file is activated
     * without a merge. If cacheMap is null it goes straight to activateFile.
     */
    public final void setActiveFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    // Current file already active
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    activateFile(file, true);
                    return;
                }
                registerCache(currentFile, cacheMap);
                saveFile(currentFile);
            }
            activateFile(file, false);
        }
    }
    // Merges the active cache into the registered cache of 'file', makes that the active cache
    // and deletes the stored file.
    private boolean mergeCache(String file) {
        // A call for the current file returns false. Example: with current "a" and a preload of
        // "b", the merged map becomes active and caches["a"] points to it. "b" is removed from the
        // registry, and notfound_b is set so "b" is not preloaded again.
        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
            AudioCacheMap map = AudioCacheService.getCache(file);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = statusCallback;
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    registerCache(currentFile, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The stored file is deleted in the background, and the result is ignored.
                File f = getFileStreamPath(file);
                String path = f.getAbsolutePath();
                if (f.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                        @Override
                        public void onResult(boolean wasDeleted) {
                        }
                    }).execute(path);
                }
                markNotFound(this, file);
                if (file != null && file.length() > 0 && caches != null) {
                    caches.remove(file);
                }
                return true;
            }
        }
        return false;
    }
    private void activateFile(String file, boolean preload) {
        // Make the cache registered for 'file' the active one, or create, register and load
        // a new cache if none is registered.
        AudioCacheMap map = AudioCacheService.getCache(file);
        // When no map is registered, a new one is registered first and then loaded in the
        // background. The loader's LOADED broadcast later calls activateFile(file, true) to pick
        // up the registered map.
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusCallback;
            registerCache(file, cacheMap);
            startLoader(file);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;
            if (preload && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // currentFile is set last in both branches, so during the load the new map is already
        // active under the new name.
        currentFile = file;
    }
    /**
     * loadingFile is set before the service starts, so a second request for the same file made
     * meanwhile is dropped.
     */
    final void startLoader(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ixdaren.acc.extra.FILENAME", file);
            loadingFile = file;
            startService(loaderIntent);
            if (file.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }
    /**
     * The map is registered under the file before the saver starts, so getCache(file) returns this
     * map while the save runs. A second save of the file already being saved is skipped.
     */
    private void startSaving(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(file, map);
            saverIntent.putExtra("com.ixdaren.acc.extra.FILENAME", file);
            savingFile = file;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }
    private void saveFile(final String file) {
        startSaving(file, cacheMap);
    }
    /**
     * The set is created lazily. ArraySet keeps each URL once, so adding it again does nothing.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }
    /**
     * The set is dropped once it is empty, which keeps the rule that an empty pending set is null.
     */
    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }
    /**
     * With a count of 2 this only lowers it to 1. With 1 it reaches 0, a save starts if anything
     * changed, and stopForeground(true) removes the notification. The clamp keeps extra finish
     * calls from pushing the count below zero.
     */
    private void onDownloadFinished() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Stores true under "notfound_" plus the file name in the "AudioCacheService" preferences.
     * apply() writes to disk in the background.
     */
    private static void markNotFound(final Context context, final String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns true when the URL is already pending, when it is already cached, or when a download
     * was started. Returns false for an empty URL, a missing cacheMap, or a disabled cache. The
     * count and the foreground notification are raised before the URL is checked, and released
     * again on the exits that start no download.
     */
    public final boolean startDownload(final String url, boolean preload, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(url)) {
            // Already downloading
            return true;
        }
        // The shared builder is reused with its text cleared. The count is raised and the service
        // moves to the foreground before the URL is checked, which is why each early exit below
        // calls onDownloadFinished.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && url != null && url.length() > 0) {
            // A cached item whose file still exists is reported as READY and ALREADY_IN_CACHE, and
            // autoplay fires at once. If the file is gone, the code falls through to a new
            // download.
            if (!preload && cacheMap.isCached(url)) {
                final String path = cacheMap.getPath(url);
                if (new File(path).exists()) {
                    cacheMap.setState(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.ixdaren.acc.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ixdaren.acc.extra.FROM_URI", url);
                    intent.putExtra("com.ixdaren.acc.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    if (autoPlay && autoPlayIntent != null) try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                    onDownloadFinished();
                    return true;
                }
            }
            // With caching disabled, or with no map or no URL, control reaches the release and
            // false is returned at the end.
            if (CacheSettings.isCacheEnabled()) {
                // State and temp path are recorded before the downloader starts. TO_PATH is read
                // back from the map, so it always matches the path that was stored.
                cacheMap.setState(url, CacheItem.CacheState.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                final String fname = cacheMap.getTempPath(url);
                cacheMap.setPath(url, fname);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.ixdaren.acc.extra.FROM_URI", url);
                downloadIntent.putExtra("com.ixdaren.acc.extra.TO_PATH", cacheMap.getPath(url));
                downloadIntent.putExtra("com.ixdaren.acc.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ixdaren.acc.extra.AUTOPLAY", autoPlay);
                // Tags the download with currentFile. FileDownloaderReceiver compares that extra
                // in later events with currentFile.
                downloadIntent.putExtra("com.ixdaren.acc.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.ixdaren.acc.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.ixdaren.acc.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // OVERWRITE is always false for the downloader. HTML responses are listed as
                // unacceptable types.
                downloadIntent.putExtra("com.ixdaren.acc.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ixdaren.acc.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(downloadIntent);
                addPendingDownload(url);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * A plain download: no forced refresh and no autoplay.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }
    /**
     * Only items that are QUEUED or DOWNLOADING get a cancel request. The outcome comes back as a
     * CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    public final void cancelDownload(String url) {
        if (cacheMap == null) {
            return;
        }
        if (url != null && url.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.ixdaren.acc.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ixdaren.acc.extra.FROM_URI", url);
                cancelIntent.putExtra("com.ixdaren.acc.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ixdaren.acc.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }
    /**
     * Returns false when there is no map, no URL, caching is disabled, or the item is not cached.
     * Otherwise it returns true at once, while the file is deleted in the background and the
     * callback resets the item or reports the failure. A file already gone is reset with no
     * broadcast.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cacheMap == null || url == null || url.length() <= 0
            || !CacheSettings.isCacheEnabled()
            || !cacheMap.isCached(url)) {
            return false;
        }
        String fname = cacheMap.getPath(url);
        if (fname != null && fname.length() > 0) {
            File f = new File(fname);
            if (f.exists()) {
                final String path = fname;
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                    @Override
                    public void onResult(boolean wasDeleted) {
                        if (wasDeleted) {
                            cacheMap.setDownloaded(url, false);
                            cacheMap.setState(url, CacheItem.CacheState.READY);
                            broadcastDeleted(url, path);
                        }
                        else {
                            // Failed to delete
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(fname);
            }
            else {
                cacheMap.setDownloaded(url, false);
                cacheMap.setState(url, CacheItem.CacheState.READY);
            }
        }
        return true;
    }
    /**
     * This and the accessors below do nothing, or return false, "" or CacheItem.empty(), while
     * cacheMap is null, as it is after onDestroy.
     */
    public final void setDownloadFlag(String url, boolean downloaded) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setDownloaded(url, downloaded);
    }
    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setState(url, status);
    }
    public final void setProgress(String url, int progress) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setProgress(url, progress);
    }
    public final boolean isTracked(String url) {
        if (cacheMap == null) {
            return false;
        }
        return cacheMap.contains(url);
    }
    public final boolean isCached(String url) {
        if (cacheMap == null) {
            return false;
        }
        return cacheMap.isCached(url);
    }
    public final String getCachePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        else {
            return "";
        }
    }
    public final CacheItem getCacheItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        else {
            return CacheItem.empty();
        }
    }

    /**
     * Each helper sends an in-process broadcast with CATEGORY_DEFAULT, the same category the
     * service's own filters add.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.acc.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.acc.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdaren.acc.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.acc.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.acc.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdaren.acc.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.acc.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.acc.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdaren.acc.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.acc.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.acc.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.acc.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.acc.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.acc.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.acc.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.acc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.acc.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }
    /**
     * FILE carries the URL, or key, of the item the error is about, and ERROR_MESSAGE carries the
     * text.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.ixdaren.acc.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.acc.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.ixdaren.acc.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    //
    // File delete error listener
    //
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Called for deletions that a map starts. On success a DELETED broadcast goes out, and on
        // failure an error with the unable_to_delete_file text.
        @Override
        public final void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                // Successfully deleted key
                broadcastDeleted(key, path);
            }
            else {
                // Failed to delete key
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * This must come after deleteListener, because field initializers run in textual order.
     * statusCallback is declared later, so this first map gets its status listener only in
     * onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    //
    // Status change listener: marks the cache as changed and broadcasts the new status
    //
    private CacheCallback.StatusListener statusCallback = new CacheCallback.StatusListener() {
        // Each state change stamps lastChangeTime, which makes hasUnsavedChanges true, and
        // broadcasts STATUS_CHANGE with the state name and the URL in FILE. It then forwards to
        // statusListener if one is set.
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixdaren.acc.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixdaren.acc.extra.STATUS", newState.name());
            intent.putExtra("com.ixdaren.acc.extra.FILE", url);
            broadcaster.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, newState);
            }
        }
    };
    /**
     * Built once and shared, so changes persist between builds. For example, startDownload clears
     * the content text but keeps whatever progress the last PROGRESS event set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
