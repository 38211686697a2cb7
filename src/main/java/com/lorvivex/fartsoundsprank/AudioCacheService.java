/*
 * Tracks the cache state of downloadable audio URLs in an in-memory AudioCacheMap tied to a named
 * cache file, and coordinates the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services that do the actual work. Requests arrive through the public methods
 * (via the binder from onBind) or through onStartCommand actions. Each started download raises
 * activeDownloads and puts the service in the foreground. Results come back as local broadcasts to
 * the four inner receivers, which update the map, re-announce the event under AudioCache actions,
 * and save the map and leave the foreground once the count falls to zero. State shared across
 * these paths includes the static registry of maps by file name, the current, loading, saving and
 * queued file names, the pending URL set and the download count.
 */
package com.lorvivex.fartsoundsprank;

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

public class AudioCacheService extends Service implements AudioCacheControl {
    
    /**
     * Static registry of cache maps keyed by cache file name, shared by every instance of this
     * class. startSave registers the map here before starting the saver, whose intent carries only
     * the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * A null or empty name is ignored, and a null map removes that name's entry instead of storing
     * null. The registry is created on first use.
     */
    public static void registerMap( String filename, AudioCacheMap map ) {
        if (filename == null || filename.length() < 1 )
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }
    
    /**
     * Returns null for an empty name, before any registration, or for an unknown name; setCurrent
     * reads null as "no map loaded for this file yet".
     */
    public static AudioCacheMap getCacheMap( String filename ) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }
    /**
     * Saves only when a status change has been stamped after the last confirmed save, and always
     * under currentFile.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            System.currentTimeMillis();
            startSave(currentFile, cache);
        }
    }
    /**
     * Sets a per-file flag in the private "AudioCacheService" preferences; for a file named
     * "old.cache" the key is "notfound_old.cache". loadIfNeeded reads this flag and skips that
     * file from then on.
     */
    private static void markNotFound(Context context, String filename ) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }
    /**
     * Starts AudioCacheSaver for one file and records it in savingFile until the saver receiver
     * clears it. On Android 8 and later, startForegroundService requires the started service to
     * call startForeground itself soon after starting.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMap == null)
            return;
        // A second save request for a file whose save is still in flight is dropped rather than
        // queued.
        if (filename.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map must be in the registry under this name before the saver starts, because only
        // the name is passed.
        registerMap(filename, cacheMap);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FILENAME", filename);

        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);

    }
    /**
     * Name of the cache file the in-memory cache belongs to; empty until the first setCurrentFile,
     * which setCurrentFile treats as a special case.
     */
    private String currentFile = "";
    /**
     * Name of a file whose load waits for the in-flight save; the saver receiver starts that load
     * on any save outcome and then clears this field.
     */
    private String queuedFile = "";

    /**
     * Makes filename the current file. If no map is registered under it, a fresh empty map is
     * registered and a load is started; when the loader's LOADED arrives, setCurrent runs again
     * and finds the registered map. If a map exists, this service's listeners are attached to it,
     * and with mergeAndDelete the entries of the in-memory cache are merged into it before it
     * replaces the cache.
     */
    private void setCurrent(String filename, boolean mergeAndDelete) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // The constructor argument wires the delete listener; the status listener must be set
            // separately.
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = cacheStatusListener;
            registerMap(filename, cache);
            loadFile(filename);
        }
        else {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = cacheStatusListener;
            if (mergeAndDelete && cache != null && cacheMap != cache)
                cacheMap.mergeFrom(cache);
            cache = cacheMap;
        }
        currentFile = filename;
    }
    /**
     * Both stamps are wall-clock milliseconds. lastSaveTime moves only when a SAVED result matches
     * savingFile. lastChangeTime moves on every status change and after each load.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * False at start, when both stamps are 0, and when the change and the save fall in the same
     * millisecond.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Built once and reused, so progress updates modify the same builder. It posts to the
     * "audio_cache" channel that onCreate creates on Android 8 and later; setOnlyAlertOnce keeps
     * repeated progress updates from alerting again.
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
     * Saves the current in-memory map under the given name, which need not equal currentFile (see
     * SAVE_CACHE in onStartCommand).
     */
    private void saveFile(String filename) {
        startSave(filename, cache);
    }
    /**
     * The set is created lazily, and every removal site sets it back to null when it empties, so
     * readers must check for null.
     */
    private void addPending(String url) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Generic error broadcast carrying an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.fartsoundsprank.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Starts AudioCacheLoader unless the same file is already loading. loadingFile is cleared by
     * the loader receiver on a matching LOADED (for the current file), CANCELLED, FILE_NOT_FOUND
     * or ERROR. Unlike saves, this uses a plain startService.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // A direct load of the queued file satisfies the queue entry, so the saver receiver will
        // not load it a second time.
        if (filename.equals(queuedFile))
            queuedFile = "";
    }


    
    /**
     * Name of the save in flight, or "" when none. Only one name is held, so the saver receiver
     * matches results against the most recently started save only.
     */
    private String savingFile;
    
    private AudioCacheSaverReceiver saverReceiver;
    LocalBroadcastManager localBroadcastManager;
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose download this service started or saw begin (from download() and from DOWNLOADING
     * events). It is null when empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download(); only that method increments it. Terminal
     * downloader and updater events decrement it and clamp it at 0, and reaching 0 triggers a save
     * and stopForeground.
     */
    private int activeDownloads;
    /**
     * Turns map deletion results into DELETED or ERROR local broadcasts. The error text names the
     * target path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String from, String to, boolean success) {
            if (success)
                broadcastDeleted(from, to);
            else
                broadcastErrorMessage(from,
                        getString(R.string.unable_to_delete_file, to) );

        }
    };
    /**
     * The map for currentFile. setCurrent and merge-mode loads replace it, and onDestroy sets it
     * to null; that is why the public accessors check it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    
    /**
     * Every status change stamps lastChangeTime, which makes isChanged true until the next
     * confirmed save. It then re-broadcasts STATUS_CHANGE with the state's enum name and the item
     * key, and finally forwards to statusListener if one is set.
     */
    private AudioCacheControl.StatusListener cacheStatusListener = new AudioCacheControl.StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorvivex.fartsoundsprank.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorvivex.fartsoundsprank.extra.STATUS", status.name() );
            intent.putExtra("com.lorvivex.fartsoundsprank.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };
    private AudioCacheControl.StatusListener statusListener;

    /**
     * Handles results from AudioCacheSaver. Results for any file other than savingFile are
     * ignored. Each of the three outcomes clears savingFile and then starts a queued load, so a
     * load waiting behind a save runs whether the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvivex.fartsoundsprank.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FILENAME");
                if (filename != null && filename.equals(savingFile) ) {
                    // Only a confirmed save marks the cache clean; cancelled or failed saves leave
                    // isChanged as it was, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lorvivex.fartsoundsprank.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Clearing savingFile before starting the queued load lets a later save of the
                    // same file start.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0 ) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.lorvivex.fartsoundsprank.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FILENAME");
                if (filename != null && filename.equals(savingFile) ) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0 ) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.lorvivex.fartsoundsprank.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FILENAME");
                if (filename != null && filename.equals(savingFile) ) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0 ) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
        
    }

    
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles progress and result events from FileDownloader. An event counts as current when its
     * AUDIO_CACHE_FILENAME equals currentFile. An event tagged with another cache file is still
     * applied here when the current map reports its URL as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.AUDIO_CACHE_FILENAME");

            // A null tag never matches, so such events depend on cache.isDownloaded alone.
            boolean currentBroadcast = (audioCacheFileName != null
                    && audioCacheFileName.equals(currentFile));
            // A download beginning is marked DOWNLOADING and added to pending, so its later
            // terminal event counts down even if it arrives tagged with another file.
            if ("com.lorvivex.fartsoundsprank.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentBroadcast || cache.isDownloaded(fromUri) ) ) {
                    String toPath = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    Intent ci = new Intent();
                    ci.setAction("com.lorvivex.fartsoundsprank.AudioCache.broadcast.DOWNLOADING");
                    ci.addCategory(Intent.CATEGORY_DEFAULT);
                    ci.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", fromUri);
                    ci.putExtra("com.lorvivex.fartsoundsprank.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(ci);
                }
            }
            // Records the file in the map, optionally fires the caller's autoplay intent, and
            // re-broadcasts DOWNLOADED. A cancelled PendingIntent is ignored, so bookkeeping
            // continues.
            if ("com.lorvivex.fartsoundsprank.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 ) {
                    if (currentBroadcast || cache.isDownloaded(fromUri) ) {
                        String toPath = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.TO_PATH");
                        cache.setInCache(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", false);
                        if (autoplay ) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch( PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Computed before the URL leaves the pending set; after removal isPending
                        // would always be false here.
                        boolean decrement = currentBroadcast || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started give activeDownloads 2. The first
                        // DOWNLOADED leaves 1 and changes nothing else; the second reaches 0,
                        // saves the map if changed and removes the foreground notification.
                        if (decrement) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This block can run in the same event as the one above when a non-current URL
                    // is also known to the current map. The updater's result comes back to
                    // AudioCacheUpdaterReceiver.
                    if (!currentBroadcast) {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.lorvivex.fartsoundsprank.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null ) {
                                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first, and the three explicit extras below then
                                // override any same-named ones.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lorvivex.fartsoundsprank.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.lorvivex.fartsoundsprank.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lorvivex.fartsoundsprank.extra.PATH", toPath);
                            // The updater is started as a foreground service, so on Android 8 and
                            // later it must call startForeground itself soon after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.lorvivex.fartsoundsprank.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0  &&
                        (currentBroadcast || cache.isDownloaded(fromUri) )) {
                    long progress = intent.getLongExtra("com.lorvivex.fartsoundsprank.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.lorvivex.fartsoundsprank.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.TO_PATH");
                    // Keeps the last path segment: "/data/cache/abc.mp3" becomes "abc.mp3". A
                    // backslash is used only when no '/' exists; a path without separators is used
                    // whole, and a null path gives "".
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int i = filename.lastIndexOf('/');
                        if (i < 0)
                            i = filename.lastIndexOf('\\');
                        if (i >= 0)
                            filename = filename.substring(i + 1);
                    }
                    // Byte counts are narrowed to int, so sizes above 2147483647 bytes wrap. Both
                    // counts default to 0 when their extras are missing.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in download(), so the foreground
                    // notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.lorvivex.fartsoundsprank.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentBroadcast || cache.isDownloaded(fromUri) )) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (currentBroadcast || isPending(fromUri) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lorvivex.fartsoundsprank.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentBroadcast || cache.isDownloaded(fromUri) )) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lorvivex.fartsoundsprank.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lorvivex.fartsoundsprank.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    if (currentBroadcast || isPending(fromUri) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        --activeDownloads;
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
     * Only QUEUED or DOWNLOADING items are cancelled. Nothing changes locally here; the
     * downloader's CANCELLED event, tagged with currentFile, does the state and count bookkeeping.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(url);
            if (status != null &&
                    (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) ) {
                Intent intent = new Intent("com.lorvivex.fartsoundsprank.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", url);
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }
    /**
     * The setters below are no-ops once onDestroy has set cache to null.
     */
    public final void setInCache( String key, boolean inCache ) {
        if (cache != null)
            cache.setInCache(key, inCache);
    }
    public final void setProgress( String key, int progress ) {
        if (cache != null)
            cache.setProgress(key, progress);
    }
    public final void setStatus( String key, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    /**
     * filename must be non-null, since its length is read first. On the first switch (currentFile
     * empty), the map built in onCreate is merged into the new file's map. Otherwise the old map
     * is re-registered and saved under the old name before switching, without a merge. Example:
     * current "a", call with "b": the map is saved as "a", then "b" is adopted or loaded fresh.
     */
    public final void setCurrentFile(String filename) {

        if (filename.length() <= 0)
            return;

        if (cache != null) {
            if (filename.equals(currentFile))
                return;
            // This return skips the save below; there is no earlier file to save to.
            if (currentFile == null || currentFile.length() <= 0) {
                setCurrent(filename, true);
                return;
            }
            registerMap(currentFile, cache);
            saveFile(currentFile);
        }

        setCurrent(filename, false);
    }
    /**
     * Runs a merge-mode load of another cache file, whose entries are folded into the current map
     * by the loader receiver. After a merge or a not-found answer the file is flagged and later
     * calls return early; after a loader ERROR it is not flagged, so a later call retries.
     * loadingFile is not set, so these loads bypass the de-duplication in loadFile.
     */
    public final void loadIfNeeded(String filename) {
        if (filename.length() <= 0)
            return;

        boolean notFound = false;
        if (filename != null && filename.length() > 0 ) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (notFound || filename.equals(currentFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FILENAME", filename);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
    /**
     * False for a null key and whenever the set has been dropped to null.
     */
    final boolean isPending(String key) {
        return ( pendingDownloads != null &&
            key != null && pendingDownloads.contains(key) );
        
    }
    /**
     * Plain download: keeps an existing cached file, no autoplay.
     */
    public final boolean downloadFile(String url) {

        return download(url, false, false, null);
    }
    /**
     * Returns false when there is no map, the URL is empty, the device is offline or the URL is
     * not cached. A true result means the deletion was handled or started, not that it succeeded;
     * the outcome arrives later as DELETED or ERROR.
     */
    public final boolean deleteCached(String url) {
        if (cache == null)
            return false;
        if (url == null || url.length() <= 0)
            return false;
        if (!NetworkState.isConnected())
            return false;
        if (!cache.isCached(url))
            return false;
        String path = cache.getPath(url);
        // A cached entry without a path is reported as handled with no state change.
        if (path == null || path.length() <= 0) {
            return true;
        }
        // The file is already gone, so only the state is reset to READY; no DELETED broadcast is
        // sent.
        if (!new File(path).exists()) {
            cache.setInCache(url, false);
            cache.setStatus(url, CacheItem.CacheState.READY);
            return true;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onResult(boolean success) {
                if (success) {
                    cache.setInCache(url, false);
                    cache.setStatus(url, CacheItem.CacheState.READY);
                    broadcastDeleted(url, path);
                }
                else
                    broadcastErrorMessage(url,
                        getString(R.string.unable_to_delete_file, path));
            }
        }).execute(path);
        return true;
    }

    /**
     * Returns true when the URL is already pending, already present on disk, or a download was
     * started. It returns false with no map, an empty URL, or no network. A cached entry whose
     * file is missing falls through to a fresh download.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        if (isPending(url))
            return true;
        // The notification is built before any checks and is used only if a download actually
        // starts.
        Notification notif = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache != null && url != null && url.length() > 0 ) {
            // If not overwriting, try to find an existing
            // file to use.
            if (!overwrite && cache.isCached(url) ) {
                String path = cache.getPath(url);
                if (new File(path).exists() ) {
                    cache.setStatus(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.lorvivex.fartsoundsprank.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", url);
                    intent.putExtra("com.lorvivex.fartsoundsprank.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if ( NetworkState.isConnected() ) {
                // The item is marked QUEUED first, the cache directory is created, and a fresh
                // path is stored in the map before the intent reads it back for TO_PATH.
                cache.setStatus(url, CacheItem.CacheState.QUEUED);
                new File(cache.getCacheDir()).mkdirs();
                String path = cache.createPath(url);
                cache.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", url);
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file; the receiver later compares the
                // tag with currentFile to decide how to book the result.
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null ) {
                    intent.putExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told OVERWRITE false. The overwrite parameter only
                // decides whether the existing-file shortcut above is skipped.
                intent.putExtra("com.lorvivex.fartsoundsprank.extra.OVERWRITE", false);
                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lorvivex.fartsoundsprank.extra.UNACCEPTABLE_MIME_TYPES",
                        invalidMimeTypes);
                // The count goes up and the service goes foreground only for a download that a
                // downloader event will end.
                ++activeDownloads;
                // Each started download re-posts the foreground notification with empty text;
                // PROGRESS events then fill in the name and bar.
                startForeground(R.id.audio_download_notification, notif);
                startService(intent);
                addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty(), false or "" after onDestroy has cleared the map.
     */
    public final CacheItem getItem(String url) {
        if (cache != null)
            return cache.getItem(url);
        return CacheItem.empty();
    }
    public final boolean isDownloaded( String url ) {
        if (cache != null)
            return cache.isDownloaded(url);
        return false;
    }
    public final boolean isCached(String url) {
        if (cache != null)
            return cache.isCached(url);
        return false;
    }
    public final String getCachePath(String url)
    {
        if (cache != null)
            return cache.getPath(url);
        return "";
    }

    /**
     * The LOADED, DELETED, DOWNLOADED and CANCELLED broadcasts below all use the default category
     * so the filters of local listeners match them.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.fartsoundsprank.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.fartsoundsprank.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", from);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Unlike broadcastError, this puts the text in ERROR_MESSAGE and the item key in FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.fartsoundsprank.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.fartsoundsprank.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI", from);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.fartsoundsprank.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvivex.fartsoundsprank.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Every bind gets a new binder wrapping this service, which is how clients reach the public
     * methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * localBroadcastManager must be set before any receiver is registered and before any status
     * change broadcasts. The channel must exist before the first notification on Android 8 and
     * later.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        
        // The field initializer already made a map; this replaces a null or EMPTY map and attaches
        // the status listener, which the initializer leaves unset.
        if (cache == null || cache == AudioCacheMap.EMPTY )
            cache = new AudioCacheMap(mapListener);
        cache.statusListener = cacheStatusListener;
        
        // Register the service receivers.
        
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorvivex.fartsoundsprank.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorvivex.fartsoundsprank.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorvivex.fartsoundsprank.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorvivex.fartsoundsprank.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorvivex.fartsoundsprank.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorvivex.fartsoundsprank.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh registration starts with no save in flight; the same reset applies to
                // loadingFile below.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorvivex.fartsoundsprank.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorvivex.fartsoundsprank.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorvivex.fartsoundsprank.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.fartsoundsprank.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorvivex.fartsoundsprank.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorvivex.fartsoundsprank.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered before the final save, so the saver's result for that save never
     * reaches this instance. savingFile is reset first, which keeps the final save from being
     * skipped by an earlier in-flight save of the same file.
     */
    @Override
    public void onDestroy() {
        // Unregister the service receivers.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }


        saveIfChanged();

        // The map can stay in the static registry after the service is gone; detaching the
        // listeners stops it from calling back into the destroyed service.
        if (cache != null ) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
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
     * The intent and its action must be non-null. START and SET_ITEM do nothing beyond starting
     * the service. START_NOT_STICKY means the system does not recreate the service after killing
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.lorvivex.fartsoundsprank.AudioCache.action.START") ) {

        }
        else if ( action.equals("com.lorvivex.fartsoundsprank.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FILENAME");
            // A missing FILENAME falls back to currentFile; if both are empty, saveFile ignores
            // the request. LOAD_CACHE below falls back the same way.
            if ( (filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0 )
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.lorvivex.fartsoundsprank.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when isChanged is true; without it, the save
            // always runs.
            if (!onlyIfChanged || isChanged())
                saveFile(filename);
        }
        else if ( action.equals("com.lorvivex.fartsoundsprank.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FILENAME");
            if ( (filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0 )
                filename = currentFile;
            loadFile(filename);
        }
        else if (action.equals("com.lorvivex.fartsoundsprank.AudioCache.action.SET_ITEM")) {
            
        }
        else if (action.equals("com.lorvivex.fartsoundsprank.AudioCache.action.DOWNLOAD") ) {
            String url = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorvivex.fartsoundsprank.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.lorvivex.fartsoundsprank.AudioCache.action.DELETE") ) {
            String url = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FROM_URI");
            deleteCached(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Name of the non-merge load in flight, or "" when none; merge-mode loads from loadIfNeeded
     * never set it.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE: merge loads fold
     * another file into the current map, and normal loads complete a switch started by setCurrent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvivex.fartsoundsprank.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorvivex.fartsoundsprank.extra.MERGE_AND_DELETE", false);
                    // Merge mode: the loaded map is adopted and the current entries are merged
                    // into it. It is registered under currentFile, the source file is deleted and
                    // flagged not found, and its registry entry is dropped. Example: current
                    // "main", loadIfNeeded("old"): afterwards "main" holds the merged map, "old"
                    // is gone from disk and registry, and notfound_old is set.
                    if (mergeAndDelete) {
                        if (filename == null || filename.length() <= 0)
                            return;
                        if (filename.equals(currentFile))
                            return;
                        // No registered map means nothing was loaded to merge, so the event is
                        // dropped without flagging the file.
                        AudioCacheMap cacheMap = getCacheMap(filename);
                        if (cacheMap == null) {
                            return;
                        }
                        if (cacheMap != null) {
                            cacheMap.deleteListener = mapListener;
                            cacheMap.statusListener = cacheStatusListener;
                            if (cacheMap != cache && cache != null)
                                cacheMap.mergeFrom(cache);
                            cache = cacheMap;
                            registerMap(currentFile, cache);
                        }
                        // Delete the file.
                        File file = getFileStreamPath(filename);
                        final String path = file.getAbsolutePath();
                        if (file.exists() ) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {

                                }
                            }).execute(path);
                        }
                        markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && cacheMaps != null )
                            cacheMaps.remove(filename);
                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        return;
                    }

                }
                // Normal mode acts only while the file is still current, so a load finishing after
                // another switch is ignored. setCurrent then finds the registered map and merges
                // the in-memory entries into it only if that map is not the one already in use.
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(currentFile)) {
                        setCurrent(filename, true);
                        if (filename.equals(queuedFile))
                            queuedFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.lorvivex.fartsoundsprank.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.lorvivex.fartsoundsprank.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorvivex.fartsoundsprank.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.lorvivex.fartsoundsprank.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorvivex.fartsoundsprank.extra.MERGE_AND_DELETE", false);
                // A merge-mode load error is ignored and leaves no flag, so a later loadIfNeeded
                // can retry the file.
                if (mergeAndDelete)
                    return;
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a non-current cache file.
     * SAVED fires the autoplay intent and always re-broadcasts DOWNLOADED. CANCELLED and ERROR
     * only count down, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvivex.fartsoundsprank.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY", false);
                    if (autoplay ) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvivex.fartsoundsprank.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch( PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // isPending is false here when the downloader DOWNLOADED handler already
                    // counted this URL down, which it does when the current map reports the URL as
                    // downloaded. Otherwise the countdown happens here, so the count is lowered in
                    // only one of the two places.
                    if (isPending(key) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);

                }
            }
            else if ("com.lorvivex.fartsoundsprank.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR repeat the countdown for pending keys only; keys that
                    // are not pending are ignored.
                    if (isPending(key) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lorvivex.fartsoundsprank.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lorvivex.fartsoundsprank.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key) ) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty() )
                                pendingDownloads = null;
                        }
                        --activeDownloads;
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

}
