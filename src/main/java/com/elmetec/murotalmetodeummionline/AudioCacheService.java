package com.elmetec.murotalmetodeummionline;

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

public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Assigned in onCreate; every receiver registration and every broadcast below goes through it,
     * so these rely on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the active map belongs to. SAVE_CACHE and LOAD_CACHE fall back to it
     * when their FILENAME extra is empty. Download broadcasts are also matched against it to
     * decide whether they belong to this map.
     */
    String currentFile = "";
    /**
     * File whose load is in flight, or empty for none; startLoader refuses a second start for the
     * same name until a loader broadcast clears it.
     */
    private String loadingFile;
    /**
     * Raised by each foreground notification shown for a started download and lowered by
     * onDownloadFinished, which never lets it go below zero.
     */
    private int activeDownloads;
    /**
     * Static, so it outlives any single service instance. It is created lazily by registerCache
     * and keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * File whose save is in flight, or empty; startSaver skips a name equal to it, and the saver
     * receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * URIs with a download under way; created lazily by addPending and set back to null once it
     * empties, so null means the same as empty here.
     */
    private Set<String> pendingDownloads;
    /**
     * Millisecond stamps: a change later than the last confirmed save means unsaved changes. Both
     * start at 0, so nothing counts as changed until a status change or load stamps changeTime.
     */
    private long changeTime;
    private long saveTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A load waiting for the current save to end; each saver outcome starts it through startLoader
     * and then resets it to empty.
     */
    private String queuedLoad = "";
    private PlaylistLoader.StatusListener statusListener;
    /**
     * Reports the outcome of deletions started by the map: success becomes a DELETED broadcast,
     * failure an ERROR broadcast carrying the localized message with the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String uri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Built when the instance is constructed, before onCreate; onCreate replaces it only when it
     * is null or AudioCacheMap.EMPTY, then attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheSize(), deleteListener);
    /**
     * Every status change stamps changeTime, so saveIfChanged will later write the map. It then
     * broadcasts STATUS_CHANGE with the status enum name and the URI, and finally forwards the
     * change to statusListener if one is set.
     */
    private PlaylistLoader.StatusListener broadcastStatusListener = new PlaylistLoader.StatusListener() {

        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            changeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.elmetec.murotalmetodeummionline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.STATUS", status.name());
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned on each bind.
        return new WeakServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * On Android O and later, notifications must name a channel, so the low-importance
     * "audio_cache" channel is created here before getNotificationBuilder uses that id. Each
     * receiver is created and registered only while its field is null, so the four registrations
     * happen once per instance. The last three are undone in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioManagerChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioManagerChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerChannel.setShowBadge(false);
            audioManagerChannel.enableLights(false);
            audioManagerChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerChannel);
        }
        // Keeps a map already set on this instance and only swaps in a fresh one for null or the
        // shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheSize(), deleteListener);
        }
        // Without this listener, status changes in the map would never reach broadcasts or
        // changeTime.
        cache.statusListener = broadcastStatusListener;

        // Listens for all five FileDownloader outcomes; FileDownloaderReceiver sorts them by
        // action.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.elmetec.murotalmetodeummionline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.elmetec.murotalmetodeummionline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.elmetec.murotalmetodeummionline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.elmetec.murotalmetodeummionline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.elmetec.murotalmetodeummionline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.elmetec.murotalmetodeummionline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.elmetec.murotalmetodeummionline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.elmetec.murotalmetodeummionline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registration resets the in-flight save marker so no earlier name blocks the
                // first save.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.elmetec.murotalmetodeummionline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.elmetec.murotalmetodeummionline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.elmetec.murotalmetodeummionline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.elmetec.murotalmetodeummionline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same reset for the in-flight load marker.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.elmetec.murotalmetodeummionline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.elmetec.murotalmetodeummionline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.elmetec.murotalmetodeummionline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only keep the service started.
     * START_NOT_STICKY tells Android not to recreate the service after it is killed while no start
     * intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename;
        String uri;
        String action = intent.getAction();
        if (action.equals("com.elmetec.murotalmetodeummionline.AudioCache.action.START")) {
        } else if (action.equals("com.elmetec.murotalmetodeummionline.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFile; if both are empty,
            // startSaver ignores the empty name and nothing is saved.
            filename = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save happens only when changeTime is later than
            // saveTime; without it, the save is started unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elmetec.murotalmetodeummionline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || changedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elmetec.murotalmetodeummionline.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // startLoader skips empty names and the file already loading.
            startLoader(filename);
        } else if (action.equals("com.elmetec.murotalmetodeummionline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elmetec.murotalmetodeummionline.AudioCache.action.DOWNLOAD")) {
            uri = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI");
            // Missing boolean extras default to false, so a plain DOWNLOAD intent neither
            // overwrites nor autoplays.
            boolean overwrite = intent.getBooleanExtra("com.elmetec.murotalmetodeummionline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elmetec.murotalmetodeummionline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elmetec.murotalmetodeummionline.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elmetec.murotalmetodeummionline.AudioCache.action.DELETE")) {
            uri = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI");
            // Deletion needs connectivity and a cached item; see delete.
            delete(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are removed first so no helper broadcast reaches this instance once teardown
     * starts. savingFile is cleared before saveIfChanged, so the final save starts even if a save
     * of the same file was still in flight. The save must run while cache is still set, because
     * startSaver skips a null map. Listeners are detached afterwards because startSaver leaves the
     * map in the static registry, where it would otherwise keep calling back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * loadingFile is set before the loader starts so a repeat request during the load is ignored.
     * A queued load of the same file is cleared because this start satisfies it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(this.queuedLoad)) {
                this.queuedLoad = "";
            }
        }
    }

    final void saveCache(String filename) {
        // The active map is always the one written, whatever name is given; the name only says
        // where.
        startSaver(filename, cache);
    }

    // Returns the last path segment, accepting '/' or '\' as separator.
    static String fileNameOf(String pathOrUri) {
        if (pathOrUri == null) {
            return "";
        }
        // For "x\\y/z.mp3" the '/' wins and gives "z.mp3", while "x/y\\z.mp3" gives "y\\z.mp3",
        // since a backslash is looked for only when no '/' is present. A string with neither
        // separator comes back whole.
        String name = pathOrUri;
        int index = pathOrUri.lastIndexOf('/');
        if (index < 0) {
            index = pathOrUri.lastIndexOf('\\');
        }
        if (index >= 0) {
            name = name.substring(index + 1);
        }
        return name;
    }

    static int cacheSize() {
        // Every AudioCacheMap this service creates receives this same value.
        return 1024;
    }

    private boolean changedSinceSave() {
        // Strictly later: with changeTime 1000 and saveTime 1000 this is false, so a change
        // stamped in the same millisecond as the save counts as saved.
        return (changeTime > saveTime);
    }

    private void saveIfChanged() {
        if (changedSinceSave()) {
            // Saved under currentFile; when that is empty, startSaver does nothing.
            saveCache(currentFile);
        }
    }

    /**
     * This and the lookups below delegate to the active map. They do nothing, or return empty
     * values, false or CacheItem.empty(), once onDestroy has set cache to null.
     */
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setProgress(String uri, int progressBytes, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgress(uri, progressBytes, status);
        }
    }

    public final void setCached(String uri, boolean keep) {
        if (cache != null) {
            cache.setCached(uri, keep);
        }
    }

    public final CacheItem getItem(String match) {
        if (cache != null) {
            return cache.getItem(match);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String match) {
        if (cache != null) {
            return cache.contains(match);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }

    /**
     * Built once and reused, so progress updates only change text and progress on the same
     * builder. Ongoing plus alert-once keeps the notification pinned without sounding on each
     * update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // The counter rises once per started download and is matched by onDownloadFinished; the id
        // is the same one the PROGRESS handler posts under, so progress updates replace this
        // notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    final boolean isPendingDownload(String uri) {
        // A null URI or an absent set both count as not pending.
        if (pendingDownloads != null) {
            if (uri != null) {
                return pendingDownloads.contains(uri);
            }
        }
        return false;
    }

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            // ArraySet ignores duplicates, so adding a URI twice still needs only one removal.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    private static void removePendingDownload(AudioCacheService service, String uri) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(uri);
            // Dropping the empty set restores the null state that addPending and isPendingDownload
            // expect.
            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    static boolean isNotFound(Context context, String uri) {
        // Reads the flag markNotFound stores under "notfound_" plus the URI in the private
        // "AudioCacheService" preferences; an unset flag reads as false.
        if (uri.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(("notfound_" + uri), false);
            }
        }
        return false;
    }

    private static void markNotFound(Context context, String uri) {
        // Only ever sets the flag to true; apply() writes the preferences asynchronously.
        if (uri != null && uri.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean(("notfound_" + uri), true);
                    edit.apply();
                }
            }
        }
    }

    // Records a download that belongs to another cache file in that file.
    static void startCacheUpdate(AudioCacheService service, String filename, String key, String path, Intent extras) {
        // All three of file name, key and path must be non-empty, otherwise no update is started.
        if (filename != null && !filename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    final Intent intent = new Intent("com.elmetec.murotalmetodeummionline.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
                    if (extras != null) {
                        // Copying every extra of the downloader broadcast first carries over
                        // values such as AUTOPLAY and AUTOPLAY_INTENT. The three puts that follow
                        // then override any same-named keys.
                        intent.putExtras(extras.getExtras());
                    }
                    intent.putExtra("com.elmetec.murotalmetodeummionline.extra.AUDIO_CACHE_FILENAME", filename);
                    intent.putExtra("com.elmetec.murotalmetodeummionline.extra.KEY", key);
                    intent.putExtra("com.elmetec.murotalmetodeummionline.extra.PATH", path);
                    // Started as a foreground service, so on Android O and later the updater must
                    // call startForeground soon after it starts.
                    ContextCompat.startForegroundService(service, intent);
                }
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap theCache) {
        // A save of the file already being saved is skipped, as is any call with an empty name or
        // a null map.
        if (filename != null && filename.length() > 0 && theCache != null && !filename.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so findCache under this name returns the map
            // being saved by the time the saver runs.
            registerCache(filename, theCache);
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map removes the name's entry; a null or empty name is ignored. The ConcurrentHashMap
     * allows concurrent access to this static map.
     */
    public static void registerCache(final String uri, final AudioCacheMap theCache) {
        if (uri != null && uri.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (theCache != null) {
                    cacheMaps.put(uri, theCache);
                } else {
                    cacheMaps.remove(uri);
                }
            }
        }
    }

    public static AudioCacheMap findCache(final String uri) {
        // Returns null for an empty name, an unregistered name or before anything was registered.
        if (uri != null && uri.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(uri);
        }
        return null;
    }

    // Merges a loaded cache into the current one, then deletes its file and marks it as not found.
    static boolean mergeLoadedCache(AudioCacheService service, String filename) {
        // Loading the current file itself is never merged this way, and a name with no registered
        // map returns false without changes.
        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFile)) {
            final AudioCacheMap theCache = findCache(filename);
            if (theCache != null) {
                // The loaded map takes over this service's listeners, so its changes now broadcast
                // and stamp changeTime.
                theCache.deleteListener = service.deleteListener;
                theCache.statusListener = service.broadcastStatusListener;
                if (theCache != service.cache) {
                    if (service.cache != null) {
                        // The active map is passed to mergeFrom on the loaded one, and the loaded
                        // map then becomes the active map under currentFile.
                        theCache.mergeFrom(service.cache);
                    }
                }
                service.cache = theCache;
                AudioCacheService.registerCache(service.currentFile, service.cache);
                final File theFile = service.getFileStreamPath(filename);
                String filepath = theFile.getAbsolutePath();
                if (theFile.exists()) {
                    // The merged file is deleted in the background and its result ignored;
                    // markNotFound then flags the name so isNotFound reports it.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteFinished(final boolean success) {
                        }
                    }).execute(new String[] { filepath });
                }
                markNotFound(service, filename);
                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                    // The merged name's registry entry is dropped, leaving the map reachable only
                    // under currentFile.
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    final void setCurrentFile(String filename, boolean merge) {
        // Without a registered map, a fresh empty map becomes active and is registered under the
        // name; a load of that file is then started. The merge flag is ignored in that branch, so
        // entries of the previous map are not carried over. currentFile is assigned last, and the
        // loader's LOADED broadcast is matched against that value.
        final AudioCacheMap theCache = findCache(filename);
        if (theCache == null) {
            cache = new AudioCacheMap(cacheSize(), deleteListener);
            cache.statusListener = broadcastStatusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            // With a registered map, that map takes over the listeners and, when merge is set, the
            // previous active map is passed to its mergeFrom.
            theCache.deleteListener = deleteListener;
            theCache.statusListener = broadcastStatusListener;
            if (merge) {
                if (cache != null) {
                    if (theCache != cache) {
                        theCache.mergeFrom(cache);
                    }
                }
            }
            cache = theCache;
        }
        currentFile = filename;
    }

    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    // A file name from the cache to its path in the cache directory.
    public final String getFilePath(String path) {
        // For a directory "/d" and a name "a.mp3" this gives "/d/a.mp3".
        return new File(getDirectory(), path).getPath();
    }

    // Makes the entry the most recently used one and sets its progress.
    public final void moveToFront(String uri, int progress) {
        // Nothing happens once cache is null.
        if (cache != null) {
            cache.moveToFront(uri, progress);
        }
    }

    public final boolean download(String uri) {
        // A plain download: no overwrite, no autoplay.
        return download(uri, false, false, null);
    }

    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A URI already pending reports true at once without starting a second download.
        final boolean pending = isPendingDownload(uri);
        if (pending) {
            return true;
        }
        if ((cache == null) || (uri == null)) {
            return false;
        }
        if ((uri == null) || (uri.length() <= 0)) {
            return false;
        }
        // Unless overwriting, a map entry marked cached whose file still exists is answered from
        // the cache. It is set READY, ALREADY_IN_CACHE is broadcast, and nothing is downloaded. A
        // cached entry whose file is gone falls through to a fresh download.
        if (!overwrite) {
            if (cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                final File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
        }
        // Offline, the result is false and the item's status is left untouched.
        final boolean online = ConnectivityUtil.isAvailable();
        if (online) {
            cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
            final File cachedir = new File(cache.getDirectory());
            // The mkdirs result is ignored; an existing directory is fine.
            cachedir.mkdirs();
            String name = cache.createFileName(uri);
            // The new file name is stored before getPath is read, so TO_PATH points at it.
            cache.setFileName(uri, name);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI", uri);
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.TO_PATH", cache.getPath(uri));
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.AUTOPLAY", autoplay);
            // The current file name rides along so the receiver can tell whether the finished
            // download belongs to the active map.
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.elmetec.murotalmetodeummionline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is always sent OVERWRITE false; the overwrite argument only decides
            // whether the cached-file shortcut above is skipped.
            intent.putExtra("com.elmetec.murotalmetodeummionline.extra.OVERWRITE", false);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            // Responses of type text/html are listed as unacceptable.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.elmetec.murotalmetodeummionline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Only a started download shows the notification, so each show is matched by one
            // onDownloadFinished.
            final Notification notification = this.getNotificationBuilder().setContentText("").build();
            showForegroundNotification(notification);
            this.startService(intent);
            // The URI is marked pending only after the downloader is started.
            addPending(uri);
            return true;
        }
        return false;
    }

    public final boolean delete(final String uri) {
        // Returns false for a null map, an empty URI, no connectivity or an item not marked
        // cached. Otherwise it returns true before any background deletion finishes.
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            if (ConnectivityUtil.isAvailable()) {
                if (cache.isCached(uri)) {
                    final String path = cache.getPath(uri);
                    if ((path != null) && (path.length() > 0)) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // Removal of an existing file runs in the background. Only on success
                            // is the entry uncached, set READY and announced with DELETED; on
                            // failure an ERROR with the path is broadcast and the entry stays
                            // cached.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onDeleteFinished(final boolean success) {
                                    if (success) {
                                        cache.setCached(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(new String[] { path });
                        } else {
                            // A file already gone only needs the entry reset; no DELETED broadcast
                            // is sent in this case.
                            cache.setCached(uri, false);
                            cache.setStatus(uri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    final void broadcastLoaded(final String uri) {
        final Intent intent = new Intent();
        intent.setAction("com.elmetec.murotalmetodeummionline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cache file name goes out in the FILENAME extra.
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String uri, final String path) {
        final Intent intent = new Intent();
        // Sent when a download request is answered from an existing file.
        intent.setAction("com.elmetec.murotalmetodeummionline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI", uri);
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.elmetec.murotalmetodeummionline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI", uri);
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.elmetec.murotalmetodeummionline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI", uri);
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.elmetec.murotalmetodeummionline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty and no ERROR_MESSAGE is set, unlike broadcastErrorMessage.
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String file, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.elmetec.murotalmetodeummionline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same action as broadcastError, with the message and the file or URI it concerns.
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String uri) {
        final Intent intent = new Intent();
        intent.setAction("com.elmetec.murotalmetodeummionline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cancelled cache file name goes out in FILENAME.
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME", uri);
        broadcastManager.sendBroadcast(intent);
    }

    // Leaves the foreground state once no download is active any more.
    final static void onDownloadFinished(AudioCacheService service) {
        service.activeDownloads--;
        // Clamping at zero keeps an extra finish from driving the count negative. Two started
        // downloads give 2: the first finish leaves 1 and stays in the foreground. The second
        // reaches 0, saves changes if any, and stopForeground(true) removes the notification.
        if (service.activeDownloads <= 0) {
            service.activeDownloads = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * An event counts as this service's when its AUDIO_CACHE_FILENAME equals currentFile or
         * the active map already holds the URI; other events are ignored. The one exception is
         * DOWNLOADED, which always forwards a download for a different cache file to the updater.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.AUDIO_CACHE_FILENAME");
            boolean current = false;
            if (filename != null) {
                if (filename.equals(currentFile)) {
                    current = true;
                }
            }

            if ("com.elmetec.murotalmetodeummionline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0) {
                        final boolean mine = current || cache.contains(uri);
                        if (mine) {
                            final String path = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.TO_PATH");
                            // Marking it pending makes further download calls for this URI return
                            // true at once.
                            cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                            addPending(uri);
                            broadcastDownloading(uri, path);
                        }
                    }
                }
            }
            if ("com.elmetec.murotalmetodeummionline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0) {
                        final boolean mine = current || cache.contains(uri);
                        if (mine) {
                            final String path = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.TO_PATH");
                            // The entry is marked cached before the DOWNLOADED status is set.
                            cache.setCached(uri, true);
                            cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                            final boolean autoplay = intent.getBooleanExtra("com.elmetec.murotalmetodeummionline.extra.AUTOPLAY", false);
                            if (autoplay) {
                                final PendingIntent playIntent = intent.getParcelableExtra("com.elmetec.murotalmetodeummionline.extra.AUTOPLAY_INTENT");
                                if (playIntent != null) {
                                    try {
                                        // A cancelled PendingIntent is ignored; the download still
                                        // counts as finished.
                                        playIntent.send();
                                    } catch (final PendingIntent.CanceledException ignored) {
                                    }
                                }
                            }
                            boolean wasPending = false;
                            // Pending is decided before removePendingDownload runs, since
                            // afterwards isPendingDownload would be false. A download for the
                            // current file counts as pending even when it is not in the set.
                            if (current || isPendingDownload(uri)) {
                                wasPending = true;
                            }
                            removePendingDownload(AudioCacheService.this, uri);
                            broadcastDownloaded(uri, path);
                            if (wasPending) {
                                onDownloadFinished(AudioCacheService.this);
                            }
                        }
                        // A download recorded against another cache file is handed to the updater
                        // so that file's map records it; a null file name is ignored there.
                        if (!current) {
                            final String path = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.TO_PATH");
                            startCacheUpdate(AudioCacheService.this, filename, uri, path, intent);
                        }
                    }
                }
            }
            if ("com.elmetec.murotalmetodeummionline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0) {
                        final boolean mine = current || cache.contains(uri);
                        if (mine) {
                            final long progressBytes = intent.getLongExtra("com.elmetec.murotalmetodeummionline.extra.PROGRESS_BYTES", 0);
                            final long totalBytes = intent.getLongExtra("com.elmetec.murotalmetodeummionline.extra.TOTAL_BYTES", 0);
                            String name = "";
                            final String path = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.TO_PATH");
                            if (path != null) {
                                // A path ending in "/x.mp3" shows "x.mp3" as the notification
                                // text.
                                name = fileNameOf(path);
                            }
                            // The shared builder is updated and posted under the foreground id,
                            // replacing the current notification in place.
                            final Notification notification = getNotificationBuilder().setContentText(name)
                                    .setProgress((int) totalBytes, (int) progressBytes, false).build();
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            }
            if ("com.elmetec.murotalmetodeummionline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0) {
                        final boolean mine = current || cache.contains(uri);
                        if (mine) {
                            // The status becomes CANCELLED, but the item's cached flag is left as
                            // it was.
                            cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                            boolean wasPending = false;
                            if (current) {
                                wasPending = true;
                            } else if (isPendingDownload(uri)) {
                                wasPending = true;
                            }
                            // Only downloads counted as pending end a foreground slot, matching
                            // the DOWNLOADED case.
                            if (wasPending) {
                                removePendingDownload(AudioCacheService.this, uri);
                                onDownloadFinished(AudioCacheService.this);
                            }
                        }
                    }
                }
            }
            if ("com.elmetec.murotalmetodeummionline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0) {
                        final boolean mine = current || cache.contains(uri);
                        if (mine) {
                            cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                            final String errorMessage = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.ERROR_MESSAGE");
                            // A non-empty message goes out with the URI in FILE; a null or empty
                            // one falls back to the generic error with an empty FILE.
                            if (errorMessage != null) {
                                if (errorMessage.length() > 0) {
                                    final Intent errorIntent = new Intent();
                                    errorIntent.setAction("com.elmetec.murotalmetodeummionline.AudioCache.broadcast.ERROR");
                                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    errorIntent.putExtra("com.elmetec.murotalmetodeummionline.extra.ERROR_MESSAGE", errorMessage);
                                    errorIntent.putExtra("com.elmetec.murotalmetodeummionline.extra.FILE", uri);
                                    broadcastManager.sendBroadcast(errorIntent);
                                } else {
                                    broadcastError();
                                }
                            } else {
                                broadcastError();
                            }
                            boolean wasPending = false;
                            if (current) {
                                wasPending = true;
                            } else if (isPendingDownload(uri)) {
                                wasPending = true;
                            }
                            // Same cleanup as CANCELLED: pending entries are removed and their
                            // foreground slot released.
                            if (wasPending) {
                                removePendingDownload(AudioCacheService.this, uri);
                                onDownloadFinished(AudioCacheService.this);
                            }
                        }
                    }
                }
            }
        }

    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.elmetec.murotalmetodeummionline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME");
                if (filename != null) {
                    if (filename.length() > 0) {
                        boolean merge = intent.getBooleanExtra("com.elmetec.murotalmetodeummionline.extra.MERGE_AND_DELETE", false);
                        if (merge) {

                            // Only a successful merge stamps changeTime, so the merged map gets
                            // saved later, and broadcasts LOADED.
                            boolean merged = mergeLoadedCache(AudioCacheService.this, filename);
                            if (merged) {
                                changeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        } else {
                            if (filename.equals(currentFile)) {
                                // setCurrentFile with merge set activates the map now registered
                                // under this name and merges the previous active map into it; the
                                // change stamp marks the result for saving.
                                setCurrentFile(filename, true);
                                if (filename.equals(queuedLoad)) {
                                    queuedLoad = "";
                                }
                                changeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                loadingFile = "";
                            } else if (filename.equals(loadingFile)) {
                                // A dropped load ends too, so a later request for its file starts.
                                loadingFile = "";
                            }
                        }
                    }
                }
            } else if ("com.elmetec.murotalmetodeummionline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME");
                if (filename != null) {
                    // Only the load in flight is reported as cancelled; other names are ignored.
                    if (filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.elmetec.murotalmetodeummionline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elmetec.murotalmetodeummionline.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // A missing file in a merge is only flagged as not found; no broadcast is
                    // sent.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        // For a plain load, a missing file of the tracked load is reported as a
                        // generic error and the load marker cleared.
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.elmetec.murotalmetodeummionline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elmetec.murotalmetodeummionline.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped; plain loads of the tracked file report a
                // generic error.
                if (!merge) {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elmetec.murotalmetodeummionline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.KEY");
                if (uri != null) {
                    if (uri.length() > 0) {
                        String path = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.PATH");
                        boolean autoplay = intent.getBooleanExtra("com.elmetec.murotalmetodeummionline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.elmetec.murotalmetodeummionline.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (final PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        boolean wasPending = false;
                        if (isPendingDownload(uri)) {
                            wasPending = true;
                        }
                        if (wasPending) {
                            // The pending entry is removed before DOWNLOADED goes out, and the
                            // foreground slot is released after it.
                            removePendingDownload(AudioCacheService.this, uri);
                            broadcastDownloaded(uri, path);
                            onDownloadFinished(AudioCacheService.this);
                        } else {
                            broadcastDownloaded(uri, path);
                        }
                    }
                }
            } else if ("com.elmetec.murotalmetodeummionline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.KEY");
                if (uri != null) {
                    if (uri.length() > 0) {
                        // Cancelled or failed updates only release their pending slot; no
                        // broadcast is sent.
                        if (isPendingDownload(uri)) {
                            removePendingDownload(AudioCacheService.this, uri);
                            onDownloadFinished(AudioCacheService.this);
                        }
                    }
                }
            } else if ("com.elmetec.murotalmetodeummionline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.KEY");
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isPendingDownload(uri)) {
                            removePendingDownload(AudioCacheService.this, uri);
                            onDownloadFinished(AudioCacheService.this);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.elmetec.murotalmetodeummionline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // Only a confirmed save moves saveTime, so after CANCELLED or ERROR the
                        // changes still count as unsaved.
                        saveTime = System.currentTimeMillis();
                        broadcastSaved(filename);
                        savingFile = "";
                        if (queuedLoad != null) {
                            if (queuedLoad.length() > 0) {
                                // savingFile is already cleared here, so a queued load of the same
                                // file is not held back by the finished save.
                                startLoader(queuedLoad);
                                queuedLoad = "";
                            }
                        }
                    }
                }
            } else if ("com.elmetec.murotalmetodeummionline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // Reports the cancellation; saveTime stays, leaving changes marked
                        // unsaved.
                        broadcastCancelled(filename);
                        savingFile = "";
                        if (queuedLoad != null) {
                            if (queuedLoad.length() > 0) {
                                startLoader(queuedLoad);
                                queuedLoad = "";
                            }
                        }
                    }
                }
            } else if ("com.elmetec.murotalmetodeummionline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFile)) {
                        // Reports a generic error with an empty FILE extra.
                        broadcastError();
                        savingFile = "";
                        if (queuedLoad != null) {
                            if (queuedLoad.length() > 0) {
                                startLoader(queuedLoad);
                                queuedLoad = "";
                            }
                        }
                    }
                }
            }
        }
    }

    final void broadcastDownloading(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.elmetec.murotalmetodeummionline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent once a download for this map reports it has started, with its source URI and target
        // path.
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FROM_URI", uri);
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.elmetec.murotalmetodeummionline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent only after a confirmed save of the file in flight.
        intent.putExtra("com.elmetec.murotalmetodeummionline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        // Nothing changes once onDestroy has set cache to null.
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }
}
