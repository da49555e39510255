/*
 * Keeps a map of audio URLs to cache items, starts downloads of those URLs through a separate
 * downloader service, and saves or loads the map under a filename through saver and loader
 * services. Requests arrive as actions in onStartCommand or as direct calls from a bound client.
 * Results come back as local broadcasts, which four inner receivers turn into item status changes
 * and re-broadcast under this service's own actions. The receivers and methods share cacheMap,
 * currentFilename, pendingUrls, activeCount and the pending load and save names; the pending names
 * drop duplicate requests for a file that is already being handled. When activeCount drops to zero
 * the service saves any changes and leaves the foreground.
 */
package com.bravorio.lgurepvblikoffln;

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
 * Manages caching of audio files.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {

    /**
     * Every AudioCacheMap built here gets this capacity of 1024: the field initializer, the
     * replacement in onCreate and the new map in selectCache.
     */
    static int getCapacity() { return 1024; }

    /**
     * Carries every broadcast this service sends and receives; it is obtained in onCreate, so the
     * listeners and receivers that use it assume onCreate has already run.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * URLs whose download this service started or saw start. The set is created lazily and set
     * back to null whenever it empties, so null means nothing is pending; isPending handles that
     * case.
     */
    private Set<String> pendingUrls;
    /**
     * Counts foreground jobs: showForeground adds one per started download, and each download that
     * ends with a release subtracts one. It is clamped at zero, and reaching zero saves if changed
     * and calls stopForeground.
     */
    private int activeCount;
    /**
     * Stamped by every status change and by each completed load; isChanged compares it with
     * lastSaveTime. Example: change at 1000 ms, save confirmed at 1500 ms, so no change; a new
     * change at 2000 ms makes it changed again.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the pending filename, not when a save is
     * merely started.
     */
    private long lastSaveTime;
    /**
     * Name of the load in flight, or "" when none. startLoad drops a second request for the same
     * name, and the loader receiver ignores cancel and error results for any other name.
     */
    private String pendingLoadFilename;
    /**
     * Name of the save in flight, or "" when none. startSaver drops a repeat request for it, and
     * the saver receiver handles only results whose filename matches it.
     */
    private String pendingSaveFilename;
    /**
     * Name the active cacheMap is saved under and the tag put on each download, so that downloader
     * results can be matched to this map. While it is empty, saveIfChanged does nothing, because
     * startSaver rejects empty names.
     */
    String currentFilename = "";
    /**
     * When it is not empty, the saver receiver starts a load for this name once the pending save
     * finishes, is cancelled or fails; startLoad clears it when that name is requested.
     */
    private String queuedFilename = "";

    /**
     * Static, so it is shared across service instances and readable by other components through
     * getCacheMap. It is created on the first register; ConcurrentHashMap rejects null keys and
     * values, which is why register screens both.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * A non-null cache is stored under the name, replacing any earlier one; a null cache removes
     * that entry. Example: register("a", null) drops "a". A null or empty name is ignored.
     */
    public static void register(String filename, AudioCacheMap cache) {
        if(filename == null || filename.length() == 0) return;
        if(caches == null) { caches = new ConcurrentHashMap<>(); }
        if(cache != null) {
            caches.put(filename, cache);
        }
        else if(caches.containsKey(filename)) {
            caches.remove(filename);
        }
    }

    /**
     * Writes the boolean flag "notfound_" plus the filename into the private "AudioCacheService"
     * preferences; apply writes asynchronously. It is called after a merged cache file is deleted
     * and when the loader reports a merge source missing.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return ((filename != null) && (filename.length() > 0) && (caches != null)) ? caches.get(filename) : null;
    }

    /**
     * Receives results of deletions performed by the map itself: success becomes a DELETED
     * broadcast, failure an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public final void onDeleteResult(String url, String path, boolean success) {
            if(success) { broadcastDeleted(url, path); }
            else { broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path)); }
        }
    };

    /**
     * Built when the instance is constructed, before onCreate; onCreate replaces it if it is null
     * or the shared EMPTY map, and then attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCapacity(), cacheListener);

    /**
     * Attached to whichever map is active. Each change stamps lastChangeTime so that isChanged
     * turns true, broadcasts STATUS_CHANGE with the status name and URL, and then forwards to
     * externalListener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.exampledev.lgurepvblikoffln.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.exampledev.lgurepvblikoffln.extra.STATUS", status.name());
            intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if(externalListener != null) { externalListener.onStatusChanged(url, status); }
        }
    };

    /**
     * Optional second receiver of status changes; it is called after the local broadcast has been
     * sent.
     */
    private StatusListener externalListener;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind returns a new binder that wraps this instance, so clients call its public
        // methods directly on the service.
        return new AudioCacheBinder<AudioCacheService>(this);
    }

    /**
     * Each call counts one more active job and posts the same notification id, so several
     * downloads share one foreground notification that is updated in place.
     */
    private void showForeground(Notification notification) {
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later require a channel before a notification can be posted; the id
        // "audio_cache" matches the one getNotificationBuilder uses. The channel is low importance
        // and hidden on the lock screen, with no badge, lights or vibration.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) { cacheMap = new AudioCacheMap(getCapacity(), cacheListener); }
        // Without this the map's status changes would produce no STATUS_CHANGE broadcasts and
        // would not mark the cache as changed.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if its field is null, which keeps a repeated onCreate
        // from adding a second copy. The local manager delivers only broadcasts sent inside this
        // process.
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.exampledev.lgurepvblikoffln.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.exampledev.lgurepvblikoffln.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.exampledev.lgurepvblikoffln.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Clears any stale in-flight save name, so the first save request after registration
            // is not dropped.
            pendingSaveFilename = "";
        }

        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.exampledev.lgurepvblikoffln.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.exampledev.lgurepvblikoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.exampledev.lgurepvblikoffln.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.exampledev.lgurepvblikoffln.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Clears any stale in-flight load name for the same reason.
            pendingLoadFilename = "";
        }

        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.exampledev.lgurepvblikoffln.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.exampledev.lgurepvblikoffln.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.exampledev.lgurepvblikoffln.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no downloader, saver or loader result reaches the
        // service once it is being torn down.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Still starts a save of the current map if it changed; startSaver registers the map under
        // currentFilename first, so it can be looked up by that name after the service drops its
        // reference.
        saveIfChanged();
        if(cacheMap != null) {
            // Detaching both listeners keeps the map, which may remain in the static registry,
            // from calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; an action that matches no branch is ignored. START
        // needs no work beyond starting the service.
        String action = intent.getAction();
        if(action.equals("com.exampledev.lgurepvblikoffln.AudioCache.action.START")) {
        }
        else if(action.equals("com.exampledev.lgurepvblikoffln.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                // A missing filename falls back to currentFilename; if both are empty, saveCache
                // reaches startSaver, which returns without doing anything.
                if(currentFilename != null && currentFilename.length() > 0) { filename = currentFilename; }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.exampledev.lgurepvblikoffln.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and no change since the last confirmed save, the request is
            // dropped; otherwise a save starts even if nothing changed.
            if(onlyIfChanged && !isChanged()) {
            }
            else {
                saveCache(filename);
            }
        }
        else if(action.equals("com.exampledev.lgurepvblikoffln.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) { filename = currentFilename; }
            }
            // Same fallback to currentFilename; startLoad ignores an empty name and a load already
            // in flight for the same name.
            startLoad(filename);
        }
        else if(action.equals("com.exampledev.lgurepvblikoffln.AudioCache.action.SET_ITEM")) {
            String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI");
            String status = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.STATUS");
            // Status.valueOf throws IllegalArgumentException for a name that is not a Status
            // constant.
            if(url != null && status != null) { setItemStatus(url, CacheItem.Status.valueOf(status)); }
        }
        else if(action.equals("com.exampledev.lgurepvblikoffln.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.exampledev.lgurepvblikoffln.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.exampledev.lgurepvblikoffln.extra.AUTOPLAY", false);
            // The autoplay intent travels with the download and is sent when the download
            // completes.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev.lgurepvblikoffln.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.exampledev.lgurepvblikoffln.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI");
            deleteCached(url);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private boolean isChanged() { return lastChangeTime > lastSaveTime; }

    final boolean isPending(String url) {
        if((pendingUrls == null) || (url == null)) { return false; }
        return pendingUrls.contains(url);
    }

    /**
     * ArraySet keeps one copy of each URL, so adding a URL that is already pending changes
     * nothing.
     */
    private void addPending(String url) {
        if(pendingUrls == null) { pendingUrls = new ArraySet<String>(); }
        pendingUrls.add(url);
    }

    private void saveIfChanged() {
        if(isChanged()) {
            // Always saves the active map under currentFilename, not under any other registered
            // name.
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Rejects an empty name or null map and drops a request while a save of the same name is in
     * flight. The map is registered under the name before the saver starts, so it can be found
     * through getCacheMap. startForegroundService is used because on Android O and later a
     * background app may not start a plain service.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if(filename == null || filename.length() == 0 || cache == null) return;
        if(filename.equals(pendingSaveFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        register(filename, cache);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME", filename);
        pendingSaveFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The pass-throughs below do nothing, or return empty defaults, once onDestroy has cleared
     * cacheMap.
     */
    public final void setItemProgress(String url, int progress) {
        if(cacheMap != null) { cacheMap.setProgress(url, progress); }
    }

    public final void setItemProgressStatus(String url, int progress, CacheItem.Status status) {
        if(cacheMap != null) { cacheMap.setProgress(url, progress, status); }
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if(cacheMap != null) { cacheMap.setStatus(url, status); }
    }

    public final CacheItem getItem(String url) { return (cacheMap != null) ? cacheMap.getItem(url) : CacheItem.empty(); }
    public final boolean isDownloading(String url) { return (cacheMap != null) ? cacheMap.isDownloading(url) : false; }
    public final boolean isCached(String url) { return (cacheMap != null) ? cacheMap.isCached(url) : false; }
    public final String getCachedPath(String url) { return (cacheMap != null) ? cacheMap.getCachedPath(url) : ""; }
    public final String getFilePath(String url) { return (cacheMap != null) ? cacheMap.getFilePath(url) : ""; }

    public final void setPinned(String url, boolean pinned) {
        if(cacheMap != null) { cacheMap.setPinned(url, pinned); }
    }

    public final boolean queueDownload(String url) {
        // A plain download: no overwrite and no autoplay.
        return download(url, false, false, null);
    }

    /**
     * Returns true if the URL is already pending, if it is cached and its file still exists, or
     * once a download has been started. It returns false for an empty URL, no map, or unavailable
     * storage. A cached entry whose file is gone falls through and is downloaded again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPending(url)) { return true; }
        if(cacheMap != null && url != null && url.length() > 0) {
            // overwrite only skips this cache check; the downloader itself is always told not to
            // overwrite.
            if(!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getCachedPath(url);
                if(new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            if(StorageUtil.isAvailable()) {
                // The item is marked QUEUED and its file path recorded before the downloader
                // starts, so getCachedPath below returns the target path for TO_PATH.
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String filePath = cacheMap.getDownloadPath(url);
                cacheMap.setFilePath(url, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI", url);
                intent.putExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH", cacheMap.getCachedPath(url));
                intent.putExtra("com.exampledev.lgurepvblikoffln.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.exampledev.lgurepvblikoffln.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file name; the downloader receiver
                // compares this tag with currentFilename to decide whether a result belongs to
                // this map.
                intent.putExtra("com.exampledev.lgurepvblikoffln.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.exampledev.lgurepvblikoffln.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) { intent.putExtra("com.exampledev.lgurepvblikoffln.extra.AUTOPLAY_INTENT", autoplayIntent); }
                intent.putExtra("com.exampledev.lgurepvblikoffln.extra.OVERWRITE", false);
                // The downloader is told to reject text/html responses, such as an error page
                // served in place of audio.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.exampledev.lgurepvblikoffln.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Foreground comes before starting the download, and the URL is added to pending
                // last; a result that arrives is then released against a counted job. The content
                // text is reset, but any earlier progress bar stays on the reused builder.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false unless there is a map, a non-empty URL, available storage and a cached entry;
     * otherwise it returns true even when the path is empty and nothing happens.
     */
    public final boolean deleteCached(String url) {
        if(cacheMap == null || url == null || url.length() <= 0 || !StorageUtil.isAvailable() || !cacheMap.isCached(url)) {
            return false;
        }
        String path = cacheMap.getCachedPath(url);
        if(path != null && path.length() > 0) {
            File file = new File(path);
            if(file.exists()) {
                // The file is removed on a FileDeleteTask and the map is updated in its callback:
                // success unpins the item and sets it READY, then broadcasts DELETED; failure
                // broadcasts an error naming the path.
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if(success) {
                            cacheMap.setPinned(url, false);
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                            broadcastDeleted(url, path);
                        }
                        else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }}).execute(path);
            }
            else {
                // If the file is already gone, the entry is reset the same way but no DELETED
                // broadcast is sent.
                cacheMap.setPinned(url, false);
                cacheMap.setStatus(url, CacheItem.Status.READY);
            }
        }
        return true;
    }

    public final String getCacheDirectory() { return (cacheMap != null) ? cacheMap.getDirectory() : ""; }

    /**
     * Built once and reused, so later builds keep the text and progress set by earlier progress
     * updates unless they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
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

    /**
     * If no map is registered under the name, a new empty map becomes current, is registered, and
     * a load is started; the loaded data comes back later through the loader receiver. Otherwise
     * the registered map gets both listeners and, with merge, absorbs the entries of the map being
     * replaced. currentFilename is set in both cases.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if(map == null) {
            cacheMap = new AudioCacheMap(getCapacity(), cacheListener);
            cacheMap.statusListener = statusListener;
            register(filename, cacheMap);
            startLoad(filename);
        }
        else {
            map.listener = cacheListener;
            map.statusListener = statusListener;
            if(merge && (cacheMap != null) && (map != cacheMap)) {
                map.absorb(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Rejects an empty name and a load already in flight for the same name. The loader is started
     * with startService, unlike the saver, and a queued request for this name is cleared once it
     * is issued.
     */
    final void startLoad(String filename) {
        if(filename == null || filename.length() == 0) return;
        if(filename.equals(pendingLoadFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME", filename);
        pendingLoadFilename = filename;
        startService(intent);
        if(filename.equals(queuedFilename)) { queuedFilename = ""; }
    }

    /**
     * Generic error with an empty FILE extra, used when no URL or message is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.lgurepvblikoffln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast that carries the failing URL and a readable message.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.lgurepvblikoffln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.lgurepvblikoffln.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.lgurepvblikoffln.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI", url);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.lgurepvblikoffln.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI", url);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.lgurepvblikoffln.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI", url);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.lgurepvblikoffln.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles downloader results. A result counts as this map's when its cache-file tag equals
     * currentFilename, or otherwise when the map reports the URL as downloading. A result that
     * passes neither test changes nothing here, although a DOWNLOADED result for another cache
     * file is still forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.AUDIO_CACHE_FILENAME");
            boolean matched = (filename != null) && filename.equals(currentFilename);
            if("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI");
                // Marks the item DOWNLOADING, adds the URL to pending so that its completion can
                // be released, and re-broadcasts under this service's action.
                if(url != null && url.length() > 0 && (matched || cacheMap.isDownloading(url))) {
                    String path = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPending(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.exampledev.lgurepvblikoffln.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(matched || cacheMap.isDownloading(url)) {
                        String path = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED before autoplay and
                        // before the DOWNLOADED broadcast.
                        cacheMap.setPinned(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.exampledev.lgurepvblikoffln.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.exampledev.lgurepvblikoffln.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null) {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // swallowed, so autoplay is simply skipped.
                                try { pendingIntent.send(); }
                                catch (PendingIntent.CanceledException exception) {}
                            }
                        }
                        // Computed before the URL leaves pendingUrls, because isPending would
                        // return false afterward.
                        boolean release = matched || isPending(url);
                        if(pendingUrls != null) {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty()) { pendingUrls = null; }
                        }
                        broadcastDownloaded(url, path);
                        if(release) {
                            activeCount--;
                            // The count never goes below zero; the last finished job saves changes
                            // and removes the notification, since stopForeground(true) also
                            // removes it.
                            if(activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // downloads started for another cache file are recorded in that file
                    if(!matched) {
                        String path = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH");
                        // Forwards the result only when the tag, URL and path are all non-empty;
                        // the updater records the download in that other cache file.
                        if(filename != null && filename.length() > 0
                                && url != null && url.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.exampledev.lgurepvblikoffln.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra from the downloader, such as AUTOPLAY and
                            // AUTOPLAY_INTENT, so the updater's SAVED broadcast can carry them
                            // back. The keys set afterward override copied ones.
                            if(intent != null) { updaterIntent.putExtras(intent.getExtras()); }
                            updaterIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.KEY", url);
                            updaterIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI");
                if(url != null && url.length() > 0 && (matched || cacheMap.isDownloading(url))) {
                    // The byte counts are cast to int for the notification, so counts above
                    // Integer.MAX_VALUE wrap; a missing extra reads as 0.
                    long progress = intent.getLongExtra("com.exampledev.lgurepvblikoffln.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.exampledev.lgurepvblikoffln.extra.TOTAL_BYTES", 0);
                    String filePath = "";
                    String path = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.TO_PATH");
                    if(path != null) {
                        filePath = path;
                        // Shows only the file name: "/data/a/song.mp3" becomes "song.mp3". A
                        // backslash is searched for only when there is no slash, and a path with
                        // neither is shown whole.
                        int sep = filePath.lastIndexOf('/');
                        if(sep < 0) { sep = filePath.lastIndexOf('\\'); }
                        if(sep >= 0) { filePath = filePath.substring(sep + 1); }
                    }
                    Notification notification = getNotificationBuilder().setContentText(filePath).setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI");
                if(url != null && url.length() > 0 && (matched || cacheMap.isDownloading(url))) {
                    // The item is marked CANCELLED; the job is released only if it was tagged for
                    // this map or is still pending here.
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if(matched || isPending(url)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty()) { pendingUrls = null; }
                        }
                        activeCount--;
                        if(activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.exampledev.lgurepvblikoffln.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FROM_URI");
                if(url != null && url.length() > 0 && (matched || cacheMap.isDownloading(url))) {
                    // The item is marked ERROR and the downloader's message is re-broadcast when
                    // present; otherwise a generic error goes out. The release rule is the same as
                    // for a cancel.
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) { broadcastErrorMessage(url, errorMessage); }
                    else { broadcastError(); }
                    if(matched || isPending(url)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty()) { pendingUrls = null; }
                        }
                        activeCount--;
                        if(activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles only results for the save in flight. SAVED stamps lastSaveTime, so isChanged stays
     * false until the next change. Each of the three outcomes clears the pending name and starts
     * any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.exampledev.lgurepvblikoffln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME");
                if(filename != null && filename.equals(pendingSaveFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.exampledev.lgurepvblikoffln.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    pendingSaveFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.exampledev.lgurepvblikoffln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME");
                if(filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.exampledev.lgurepvblikoffln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME");
                if(filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE, a loaded map for a different file takes over
     * as the current map after absorbing the current entries. Without it, only the load of the
     * current file is accepted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.exampledev.lgurepvblikoffln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.exampledev.lgurepvblikoffln.extra.MERGE_AND_DELETE", false);
                    if(merge) {
                        // merge the loaded cache into the current one, then delete its file
                        if(!filename.equals(currentFilename)) {
                            // The loader must have registered the map under this name; if it has
                            // not, the merge does nothing.
                            AudioCacheMap map = getCacheMap(filename);
                            if(map != null) {
                                map.listener = cacheListener;
                                map.statusListener = statusListener;
                                if((map != cacheMap) && (cacheMap != null)) { map.absorb(cacheMap); }
                                cacheMap = map;
                                // Trace: current "main" and loaded "old". The "old" map absorbs
                                // the "main" entries, becomes cacheMap and is registered as
                                // "main"; the "old" file is deleted, flagged not found and dropped
                                // from the registry.
                                register(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onDeleted(boolean success) {}}).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if(filename != null && filename.length() > 0 && caches != null && caches.containsKey(filename)) {
                                    caches.remove(filename);
                                }
                                // Marks the merged map as changed, so the next saveIfChanged
                                // writes it under currentFilename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if(filename.equals(currentFilename)) {
                        // With merge set to true, the loaded map absorbs whatever the placeholder
                        // map gathered while the load ran, such as status changes for new
                        // downloads.
                        selectCache(filename, true);
                        if(filename.equals(queuedFilename)) { queuedFilename = ""; }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if("com.exampledev.lgurepvblikoffln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME");
                if(filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastCancelled(filename);
                    pendingLoadFilename = "";
                }
            }
            else if("com.exampledev.lgurepvblikoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.exampledev.lgurepvblikoffln.extra.MERGE_AND_DELETE", false);
                // For a merge source, a missing file only sets the not-found flag and sends no
                // error broadcast.
                if(merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }
            else if("com.exampledev.lgurepvblikoffln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.exampledev.lgurepvblikoffln.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are ignored; only the pending load of a
                // non-merge request reports them.
                if(!merge && filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles results of recording a download into another cache file. SAVED sends the autoplay
     * intent and always broadcasts DOWNLOADED; it and the CANCELLED and ERROR results release the
     * job only when the URL is pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.exampledev.lgurepvblikoffln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.KEY");
                if(url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.exampledev.lgurepvblikoffln.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.exampledev.lgurepvblikoffln.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try { pendingIntent.send(); }
                            catch (PendingIntent.CanceledException exception) {}
                        }
                    }
                    // A pending URL is released before DOWNLOADED is broadcast; a URL that is not
                    // pending only gets the broadcast.
                    if(isPending(url)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty()) { pendingUrls = null; }
                        }
                        broadcastDownloaded(url, path);
                        activeCount--;
                        if(activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(url, path);
                    }
                }
            }
            else if("com.exampledev.lgurepvblikoffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.KEY");
                // A cancel or error for a URL not pending here changes nothing.
                if(url != null && url.length() > 0 && isPending(url)) {
                    if(pendingUrls != null) {
                        pendingUrls.remove(url);
                        if(pendingUrls.isEmpty()) { pendingUrls = null; }
                    }
                    activeCount--;
                    if(activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("com.exampledev.lgurepvblikoffln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.exampledev.lgurepvblikoffln.extra.KEY");
                if(url != null && url.length() > 0 && isPending(url)) {
                    if(pendingUrls != null) {
                        pendingUrls.remove(url);
                        if(pendingUrls.isEmpty()) { pendingUrls = null; }
                    }
                    activeCount--;
                    if(activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
