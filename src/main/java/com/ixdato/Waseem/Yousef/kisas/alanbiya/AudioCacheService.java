/*
 * Keeps a cache of downloaded audio files, keyed by source URI, for whichever named cache file is
 * active, and reports every change as a local broadcast. Downloads, loads, saves and updates of
 * other cache files run in separate services started with explicit intents. Their results come
 * back as local broadcasts to four inner receivers, which update the active AudioCacheMap, the
 * pending-download set and the active-download count. When that count reaches zero, the map is
 * saved if it changed and the foreground notification is removed. Maps are shared by filename
 * through a static registry, which lets the active map be swapped, merged or handed to the saver.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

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
 * Holds one active map at a time, for the file named in currentFilename. Callers may use it
 * through the service's public methods, through onStartCommand actions, or through the binder
 * returned by onBind.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Empty until setCurrentFile or activateFile names a file. Downloads are tagged with it, so a
     * download result for this file is handled even when the active map's isAvailable check fails.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends; each saver result starts a loader for it if it is
     * non-empty.
     */
    private String pendingFilename = "";

    /**
     * The four receivers are null whenever they are not registered, and onCreate and onDestroy use
     * that as the registration flag.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the file whose save is running. startSaver refuses a second save under the same
     * name, and only saver results that match it are acted on.
     */
    private String savingFilename;
    /**
     * Name of the file startLoader is loading, with the same one-at-a-time rule as savingFilename;
     * empty when no load is running.
     */
    private String loadingFilename;

    /**
     * URIs whose download this service is tracking and that have not ended. It is set back to null
     * rather than left empty, so every reader goes through isPending or a null check.
     */
    private Set<String> pendingDownloads;

    /**
     * Set by each status change and each finished load; compared with lastSaveTime in
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Captured when a save starts and copied into lastSaveTime only when that save reports SAVED.
     * Example: save starts at 1000, an item changes at 1500, SAVED arrives at 2000; lastSaveTime
     * becomes 1000 < 1500, so the map still counts as changed.
     */
    private long saveStartTime;

    /**
     * Number of downloads holding the foreground notification. It rises in
     * startForegroundNotification and falls when a pending download ends, and it is clamped at
     * zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification that startForeground
     * showed.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set to null in onDestroy, which is why every public accessor checks it first.
     */
    private AudioCacheMap cacheMap;

    /**
     * Static so maps outlive a single service instance. It is created lazily by registerCacheMap
     * and is readable through the public getCacheMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheStatusListener statusListener;

    /**
     * Every call must be balanced by a decrement in one of the receivers, or the notification is
     * never stopped. Repeated calls with the same id replace the shown notification rather than
     * adding one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles the downloader's lifecycle broadcasts. An event is acted on when it carries the
     * current cache filename, or when the active map's isAvailable accepts its URI; other events
     * are ignored, except DOWNLOADED, which is forwarded for other files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.AUDIO_CACHE_FILENAME");
            // True only for downloads started while the same cache file was active. A missing
            // filename counts as another file.
            final boolean currentFile = (filename != null && filename.equals(currentFilename));

            // Adding the URI to the pending set here means the later DOWNLOADED, CANCELLED or
            // ERROR for it takes the active path that lowers the count.
            if ("com.example.kisas.alanbiya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kisas.alanbiya.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isAvailable(fromUri))) {
                    String path = intent.getStringExtra("com.example.kisas.alanbiya.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }

            // A DOWNLOADED for another file whose URI the active map also accepts passes both
            // blocks below. The active map is marked saved, and the updater also records the
            // download in the file it was started for.
            if ("com.example.kisas.alanbiya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kisas.alanbiya.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.isAvailable(fromUri)) {
                        String path = intent.getStringExtra("com.example.kisas.alanbiya.extra.TO_PATH");
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        
                        // Sends the PendingIntent supplied to startDownload. A cancelled one is
                        // ignored and does not stop the bookkeeping that follows.
                        if (intent.getBooleanExtra("com.example.kisas.alanbiya.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.kisas.alanbiya.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Evaluated before the URI is removed from the pending set; after the
                        // removal, isPending would report false.
                        boolean active = currentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);

                        // Example: two downloads leave the count at 2. The first DOWNLOADED brings
                        // it to 1 and the notification stays; the second brings it to 0, so a save
                        // starts if anything changed and stopForeground(true) removes the
                        // notification.
                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file by the updater
                    if (!currentFile) {
                        String path = intent.getStringExtra("com.example.kisas.alanbiya.extra.TO_PATH");
                        // All three values are needed by the updater. If any is missing, the
                        // download is not recorded in its own cache file.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.kisas.alanbiya.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, including AUTOPLAY and
                            // its intent. KEY and PATH are then set explicitly from the values
                            // checked above.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.kisas.alanbiya.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.kisas.alanbiya.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.kisas.alanbiya.extra.PATH", path);
                            // On Android 8 and later, ContextCompat uses startForegroundService
                            // here; on older versions it falls back to startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

                return;
            }

            // Progress changes only the notification; the map state and the broadcasts are left as
            // they are.
            if ("com.example.kisas.alanbiya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kisas.alanbiya.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isAvailable(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.example.kisas.alanbiya.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.kisas.alanbiya.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.kisas.alanbiya.extra.TO_PATH");
                    if (path == null) {
                        path = "";
                    } else {
                        // Keeps only the last path segment. Example: "/files/audio/a12.mp3"
                        // becomes "a12.mp3". A backslash is looked for only when there is no
                        // forward slash, so "C:\x\b.mp3" becomes "b.mp3".
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = path.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            path = path.substring(slashIndex + 1);
                        }
                    }
                    // The arguments are max then progress, so totalBytes is the bar's maximum.
                    // Missing extras default to 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int)totalBytes ,(int)progressBytes,false)
                            .build();
                    // Uses the foreground notification's id, so the running notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // A cancelled download is not marked saved and no DOWNLOADED is broadcast. The pending
            // set and the count are handled as in DOWNLOADED.
            if ("com.example.kisas.alanbiya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kisas.alanbiya.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isAvailable(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                    boolean active = currentFile || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (active) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Marks the item ERROR and reports it. The count is lowered as for the other end
            // states, so a failed download still releases the notification.
            if ("com.example.kisas.alanbiya.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.kisas.alanbiya.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isAvailable(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.State.ERROR);
                    boolean active = currentFile || isPending(fromUri);
                    // A non-empty downloader message travels in ERROR_MESSAGE, with the key in
                    // FILE. Without one a generic error with an empty FILE is sent.
                    String message = intent.getStringExtra("com.example.kisas.alanbiya.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.kisas.alanbiya.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.kisas.alanbiya.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.example.kisas.alanbiya.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // This removal comes after the error broadcast, unlike DOWNLOADED, where it
                    // precedes the broadcast. Nothing between the two reads the set.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (active) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. A load started by loadFile carries MERGE_AND_DELETE; one
     * started by startLoader does not, and it matters only while its filename is still current or
     * still loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.kisas.alanbiya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the map loaded for another file takes in the active map's
                    // entries and becomes the active map under currentFilename, and the other file
                    // is then removed.
                    if (intent.getBooleanExtra("com.example.kisas.alanbiya.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete its file
                        if (!filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry under its own name. If
                            // none is registered, nothing is merged and no LOADED is broadcast.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusCallback = statusCallback;
                                // The order of the merge is map.mergeFrom(cacheMap), so the active
                                // entries go into the loaded map, not the reverse.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // Registered under the current name, so later saves write the
                                // merged map to the current file.
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted in the
                                // background.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // The result is not used.
                                        }
                                    })).execute(path);
                                }
                                // Recorded in preferences so loadFile does not merge this file
                                // again. The registry entry for the old name is dropped too.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Makes the merged map count as unsaved, so the next
                                // saveCacheIfChanged writes it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Normal mode: activateFile finds the map registered under this name and
                        // merges the active map into it.
                        if (filename.equals(currentFilename)) {
                            activateFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Cleared after the broadcast. That is the point where startLoader may
                            // start another load of the same file.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // A late result still ends its load, so the file can be loaded again.
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            // Only the load in progress can be cancelled. The CANCELLED broadcast reports the
            // filename, not a URI.
            if ("com.example.kisas.alanbiya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.example.kisas.alanbiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.FILENAME");
                // In merge mode a missing file is only recorded, so loadFile skips it next time. A
                // null filename is ignored by markNotFound.
                if (intent.getBooleanExtra("com.example.kisas.alanbiya.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.example.kisas.alanbiya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.FILENAME");
                // Loader errors in merge mode are dropped without a broadcast; only the load in
                // progress reports one.
                if (!intent.getBooleanExtra("com.example.kisas.alanbiya.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

	/**
	 * Reacts only to results for savingFilename, so results for a save that was replaced or
	 * forgotten are ignored. Each of the three outcomes frees the slot and then starts any pending
	 * load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.kisas.alanbiya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			    String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.FILENAME");
			    if (filename != null && filename.equals(savingFilename)) {
                    // The time the save started: changes made while it ran stay unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
			        savingFilename = "";
			        if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        // startLoader clears pendingFilename itself when it starts; clearing it
                        // here as well drops the request when startLoader refuses, such as when
                        // that file is already loading.
                        pendingFilename = "";
                    }
                }
				return;
			}

			// A cancelled save leaves lastSaveTime as it was, so the same changes still count as
			// unsaved.
			if ("com.example.kisas.alanbiya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
				return;
			}

			// A failed save also leaves lastSaveTime unchanged, so a later saveCacheIfChanged
			// tries again.
			if ("com.example.kisas.alanbiya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
			}
		}
	}

    /**
     * Handles the results of SET_DOWNLOADED jobs that FileDownloaderReceiver sends to
     * AudioCacheUpdater for downloads tagged with another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.kisas.alanbiya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.kisas.alanbiya.extra.KEY");
                // A result without a key cannot be matched to a download and is dropped.
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.example.kisas.alanbiya.extra.PATH");

                if (intent.getBooleanExtra("com.example.kisas.alanbiya.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.kisas.alanbiya.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignore) {
                        }
                    }
                }

                // Only a download this service still tracks as pending lowers the count. Others
                // are only broadcast as downloaded.
                boolean active = isPending(key);
                if (active) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }

                return;
            }

            if ("com.example.kisas.alanbiya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.kisas.alanbiya.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // Cancelled and failed updates send no broadcast; they only release the download's
                // share of the count.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.example.kisas.alanbiya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.kisas.alanbiya.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * When no map is registered under the name, a new empty one becomes active, is registered and
     * is filled by a loader; the previous active map is then not merged, whatever merge says. When
     * one is registered, this service's callbacks are attached to it, and with merge the active
     * entries are copied into it first. currentFilename is set last, after the map is chosen.
     */
    private void activateFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * startSaver also refuses to start when the same file is already being saved.
     */
    private void saveCacheIfChanged() {
	    if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Strictly greater: a change in the same millisecond as the recorded save start does not
     * count.
     */
    private boolean hasUnsavedChanges() {
	    return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on Android 8 and later.
     * setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The size given to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Instance field initializers run before this body, so deleteCallback is already set here.
     * statusCallback is attached later, in onCreate.
     */
    public AudioCacheService() {
        currentFilename = "";
        pendingFilename = "";
        cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    /**
     * Saves without checking hasUnsavedChanges, unlike saveCacheIfChanged.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Creates the set on first use, matching the rule that an empty set is stored as null.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Skips empty names and the file already loading, so repeated requests start a single load.
     * loadingFilename is set before the service start and is cleared by the loader receiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.kisas.alanbiya.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8. Low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache"
                    ,getString(R.string.audio_manager_notification_channel)
                    ,NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or AudioCacheMap.EMPTY_MAP is replaced so that statusCallback can be
        // attached to a map of this service's own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;

        // Each receiver is registered only while its field is null. The save and load names are
        // reset together with their receivers, so no stale name blocks the first request.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.kisas.alanbiya.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.kisas.alanbiya.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.kisas.alanbiya.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.kisas.alanbiya.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.kisas.alanbiya.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.kisas.alanbiya.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.kisas.alanbiya.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.kisas.alanbiya.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFilename = "";
		}

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.kisas.alanbiya.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.kisas.alanbiya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.kisas.alanbiya.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.kisas.alanbiya.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.kisas.alanbiya.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.kisas.alanbiya.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.kisas.alanbiya.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
	}

	@Override
	public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map under its name first, so it stays reachable through
        // getCacheMap after cacheMap is cleared below.
        saveCacheIfChanged();

        // The active map stays in the static registry, so its callbacks are cleared to keep it
        // from reaching this service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        // So are the maps of files switched away from, which keep this service's callbacks.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                // Matching on statusCallback identity picks only maps that still carry this
                // instance's callbacks.
                if (map.statusCallback == statusCallback) {
                    map.statusCallback = null;
                    map.deleteCallback = null;
                }
            }
        }

        // From here on, the public accessors return their empty defaults.
        cacheMap = null;

	    super.onDestroy();
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals("com.example.kisas.alanbiya.AudioCache.action.START")) {
        } else if (action.equals("com.example.kisas.alanbiya.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.FILENAME");
            // An empty filename falls back to the current one. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the file is saved unconditionally.
            if (!intent.getBooleanExtra("com.example.kisas.alanbiya.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.kisas.alanbiya.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.kisas.alanbiya.extra.FILENAME");
            // The same fallback as for saving. startLoader ignores an empty name or one already
            // loading.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.example.kisas.alanbiya.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.kisas.alanbiya.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.kisas.alanbiya.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.kisas.alanbiya.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.kisas.alanbiya.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.kisas.alanbiya.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.kisas.alanbiya.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.kisas.alanbiya.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

		return Service.START_NOT_STICKY;
	}

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A null map removes the entry, and an empty filename changes nothing. The ConcurrentHashMap
     * is created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name or a registry that was never created.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Stored as "notfound_" plus the filename in the private "AudioCacheService" preferences, the
     * key loadFile reads. apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                edit.apply();
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, so it is found under the
     * name sent in the intent. A save for another file replaces savingFilename, so results for the
     * earlier file are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saverIntent.putExtra("com.example.kisas.alanbiya.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Switching from one named file to another registers and saves the old map unconditionally,
     * then activates the new file without merging. The first file named after an empty start
     * merges the entries gathered so far. Example: from "a" to "b", "a" is saved and "b"'s
     * registered map, or a freshly loaded one, becomes active.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }

            if (currentFilename == null || currentFilename.length() <= 0) {
                activateFile(filename, true);
                return;
            }

            // Registering first keeps the old map reachable under its name once cacheMap points
            // elsewhere.
            registerCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename);
        }

        // Also reached when cacheMap is null, after onDestroy, where there is nothing to save or
        // merge.
        activateFile(filename, false);
    }

    /**
     * The four item setters below do nothing when no map is active.
     */
    public void setItemState(String key, CacheItem.State state) {
	    if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public void setItemSize(String key, int sizeBytes) {
	    if (cacheMap != null) {
            cacheMap.setSize(key, sizeBytes);
        }
    }

    public void setItemSizeAndState(String key, int sizeBytes, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setSizeAndState(key, sizeBytes, state);
        }
    }

    public void setItemSaved(String key, boolean saved) {
	    if (cacheMap != null) {
            cacheMap.setSaved(key, saved);
        }
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file present, or a
     * download was started. It returns false for an empty URI, no active map, or when
     * AudioAlerts.isConnected() reports false.
     */
    @SuppressWarnings("SameParameterValue")
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        Intent intent;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only skips this cache lookup; the downloader is always sent OVERWRITE
            // false below.
            if (!overwrite && cacheMap.contains(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (AudioAlerts.isConnected()) {
                cacheMap.setState(fromUri, CacheItem.State.QUEUED);
                // Makes sure the cache directory exists before the temporary path is handed out;
                // the mkdirs result is not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.getTempPath(fromUri);
                // The temporary path is stored on the item before the download starts, so the
                // TO_PATH sent below is the same one getPath returns.
                cacheMap.setPath(fromUri, path);
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.kisas.alanbiya.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.kisas.alanbiya.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.example.kisas.alanbiya.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.kisas.alanbiya.extra.AUTOPLAY", autoplay);
                // Tags the download with the active file. If the user switches files before it
                // finishes, FileDownloaderReceiver routes the result to the updater instead.
                intent.putExtra("com.example.kisas.alanbiya.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.kisas.alanbiya.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.kisas.alanbiya.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.kisas.alanbiya.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.kisas.alanbiya.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                // Raised only for a download that starts, whose end lowers the count again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Adding it to the pending set is what makes isPending return true on a repeated
                // request and makes its end lower the count.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The count and pending set are not touched
     * here; FileDownloaderReceiver adjusts them on a CANCELLED broadcast.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State state = cacheMap.getState(fromUri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.example.kisas.alanbiya.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.example.kisas.alanbiya.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.kisas.alanbiya.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.example.kisas.alanbiya.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloadIntent);
            }
        }
    }

    /**
     * The three lookups below return an empty string when no map is active.
     */
    public String getCacheDirectory() {
	    if (cacheMap != null) {
	        return cacheMap.getDirectory();
        }
        return "";
    }

    public String getFileKey(String path) {
	    if (cacheMap != null) {
	        return cacheMap.getKey(path);
        }
        return "";
    }

    public String getFilePath(String key) {
	    if (cacheMap != null) {
	        return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Returns true whenever the URI is in the map and AudioAlerts.isConnected() holds, even if the
     * path is empty or the file is already gone. Deleting an existing file runs in the background;
     * a missing file is reset to READY at once.
     */
    public boolean deleteCachedFile(final String fromUri) {

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (AudioAlerts.isConnected() && cacheMap.contains(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The result marks the map that held the file, which onDestroy or a
                        // switch of files may have let go of by then.
                        final AudioCacheMap map = cacheMap;
                        (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    map.setSaved(fromUri, false);
                                    map.setState(fromUri, CacheItem.State.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        cacheMap.setSaved(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * With no active map, CacheItem.empty() is returned instead of null.
     */
    public CacheItem getCacheItem(String fromUri) {
	    if (cacheMap != null) {
	        return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean isAvailable(String fromUri) {
	    if (cacheMap != null) {
	        return cacheMap.isAvailable(fromUri);
        }
        return false;
    }

    public boolean containsFile(String fromUri) {
	    if (cacheMap != null) {
	        return cacheMap.contains(fromUri);
        }
        return false;
    }

    /**
     * Starts a merge-mode load of another file; the loader receiver then folds the active map into
     * it and deletes that file. Files marked not found and the current file are skipped.
     * loadingFilename is not set, so this is not limited to one at a time.
     */
    public void loadFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref != null) {
            notFound = pref.getBoolean("notfound_" + filename, false);
        }

        if (notFound || filename.equals(currentFilename)) {
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.example.kisas.alanbiya.extra.FILENAME", filename);
        loaderIntent.putExtra("com.example.kisas.alanbiya.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
    }

    /**
     * Each status change counts as a change for the save check. Its identity is what onDestroy
     * uses to find maps still tied to this service.
     */
    private CacheStatusListener statusCallback = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStateChanged(key, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Reports the result of the map's own deletions: DELETED on success, otherwise an ERROR with a
     * message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Sent by startDownload when the cached file exists, in place of a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kisas.alanbiya.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kisas.alanbiya.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.kisas.alanbiya.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kisas.alanbiya.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kisas.alanbiya.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.kisas.alanbiya.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE and no message, used when no detail is available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.kisas.alanbiya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kisas.alanbiya.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.kisas.alanbiya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kisas.alanbiya.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.kisas.alanbiya.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name string.
     */
    private void broadcastStateChanged(String fromUri, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.example.kisas.alanbiya.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kisas.alanbiya.extra.STATUS", state.name());
        intent.putExtra("com.example.kisas.alanbiya.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kisas.alanbiya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kisas.alanbiya.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.kisas.alanbiya.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kisas.alanbiya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kisas.alanbiya.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.kisas.alanbiya.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a cache filename, for cancelled loads or saves, not a URI.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.kisas.alanbiya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kisas.alanbiya.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.kisas.alanbiya.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kisas.alanbiya.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.kisas.alanbiya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kisas.alanbiya.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI or when no downloads are pending, since the set is null then.
     */
    boolean isPending(String fromUri) {
	    return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }
}
