/*
 * Keeps an in-memory map of audio items (status, progress, cached path) for one named cache file
 * at a time, and coordinates downloading, deleting, loading and saving that map through other
 * services that report back by local broadcast. Public AudioCacheApi calls and start actions mark
 * an item QUEUED and start FileDownloader. Its broadcasts, handled by the inner receivers, update
 * the current map, release the in-progress set and the download count, and save once the last
 * download ends; downloads tagged with another cache file are handed to AudioCacheUpdater. Loads
 * and saves run in AudioCacheLoader and AudioCacheSaver, and pendingLoadFile and pendingSaveFile
 * hold the one request of each kind whose result is accepted. Maps are shared by name through a
 * static registry, and status changes reported to statusCallback are timestamped so that saves can
 * be skipped when nothing changed.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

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
 * Works both as a started service (onStartCommand actions) and as a bound one, whose LocalBinder
 * hands in-process clients this instance so they can call AudioCacheApi directly. All state is
 * touched from receivers and service callbacks.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry of maps by cache filename, shared by all instances and created lazily by
     * putCacheMap. startSave registers a map here under its name before sending only that name to
     * AudioCacheSaver, and the loader result handlers look maps up here by the name in the
     * broadcast.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The same ID is used by startForeground and by the progress notify call, so progress updates
     * replace the foreground notification instead of adding a second one.
     */
    private final static int NOTIFICATION_ID = R.id.audio_download_notification;
    private final static String NOTIFICATION_CHANNEL = "audio_cache";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A cache filename to load once the pending save ends, whether it was saved, cancelled or
     * failed. An empty string means none, and startLoad clears it when it loads that name.
     */
    private String queuedFile = "";
    /**
     * Name of the save in flight, or empty. startSave skips a second request for the same name,
     * and AudioCacheSaverReceiver ignores results for any other name. It is reset on each result
     * and in onCreate and onDestroy.
     */
    private String pendingSaveFile;
    /**
     * Name of the load in flight, or empty. It works like pendingSaveFile: startLoad skips
     * repeats, and only results matching it are treated as the answer to a plain load.
     */
    private String pendingLoadFile;
    /**
     * Set only from saveStartTime when a save is confirmed, and compared with lastChangeTime by
     * hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * When the running save started; its confirmation makes this lastSaveTime.
     */
    private long saveStartTime;
    /**
     * Updated on each status callback, after a plain load and after a merge, so that the next
     * saveIfChanged writes the result.
     */
    private long lastChangeTime;
    /**
     * Number of downloads counted by showForegroundNotification and not yet ended. Each end
     * handler decrements it and clamps it at zero; reaching zero saves unsaved changes and drops
     * the foreground state.
     */
    private int activeDownloads;
    /**
     * URIs of downloads started by download() or reported as DOWNLOADING. It is set back to null
     * whenever it empties, so every reader checks for null. download() returns early for any URI
     * in it.
     */
    private Set<String> inProgressFiles;
    /**
     * Name of the cache file that currentCache belongs to, empty until setCurrentFile runs. It is
     * sent as AUDIO_CACHE_FILENAME with download and cancel requests so FileDownloaderReceiver can
     * tell results for this file from results for another.
     */
    private String currentFile = "";
    /**
     * Handed to every map this service takes over. It turns the map's own delete results into a
     * DELETED broadcast, or into an ERROR broadcast with a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean result) {
            if (result)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Field initializers run in order, so deleteListener must stay declared above this line or the
     * map would get null. onCreate attaches statusCallback to this map, and swaps in a new one if
     * it finds null or EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
    /**
     * Installed as the status listener of each map made current. Each change stamps
     * lastChangeTime, which drives hasUnsavedChanges, sends a STATUS_CHANGE broadcast and is
     * forwarded to statusListener when one is set.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, newStatus);
            if (statusListener != null)
                statusListener.onStatusChanged(key, newStatus);

        }
    };
    private AudioCacheApi.StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate. Every broadcast goes through it, so it stays inside the app process,
     * and no broadcast method can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The platform creates services through a public no-argument constructor; setup happens in
     * onCreate instead.
     */
    public AudioCacheService() {
    }

    /**
     * The capacity passed to every AudioCacheMap created in this class.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Each call counts one more active download and calls startForeground again with the same ID.
     * Several downloads therefore share one notification, while the count decides when it is
     * removed.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * A null map removes the entry; a null or empty filename is ignored. The registry is created
     * on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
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
     * Returns null for an empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;
        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file should not be
     * merged again. For a file named "old.cache" the key is "notfound_old.cache" with value true,
     * which mergeFile reads. apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Registers the map, records saveStartTime and starts AudioCacheSaver with only the filename.
     * A request for the name already pending is dropped. A different name replaces
     * pendingSaveFile, so the earlier save's result no longer matches and is ignored.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(pendingSaveFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME", filename);
                pendingSaveFile = filename;
                saveStartTime = System.currentTimeMillis();
                // On newer platform versions, a service started this way must call startForeground
                // shortly after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If no map is registered for filename, a fresh empty map becomes current, is registered, and
     * a load starts; when that load reports LOADED for the current file, this runs again and takes
     * the other branch. If a map is registered, it gets this service's listeners and, when
     * mergeOld is set and it is not already current, mergeFrom receives the previous current map
     * before the switch.
     */
    private void switchToFile(String filename, boolean mergeOld) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            currentCache.statusListener = statusCallback;
            putCacheMap(filename, currentCache);
            startLoad(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;
            if (mergeOld && currentCache != null && map != currentCache) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        currentFile = filename;
    }

    /**
     * Called when the last active download ends and from onDestroy. It saves the current map under
     * currentFile only when hasUnsavedChanges is true.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, currentCache);
        }
    }

    /**
     * Sent by download() when overwrite is false and the cached file for the URI still exists on
     * disk, instead of starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI", fromUri);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both values are System.currentTimeMillis readings. A change made in the same millisecond as
     * the start of the last confirmed save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Each use sets its own content text, and setOnlyAlertOnce keeps
     * repeated progress updates from alerting again. The channel ID matches the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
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
     * Always saves currentCache, under whichever name is passed.
     */
    private void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * Creates the set on first use; adding a URI that is already present changes nothing.
     */
    private void trackInProgress(String fromUri) {
        if (inProgressFiles == null)
            inProgressFiles = new ArraySet<>();
        inProgressFiles.add(fromUri);
    }

    /**
     * Starts AudioCacheLoader for filename unless a load of that same name is pending. If the name
     * was queued to wait for a save, the queue is cleared, because the load is now under way.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (!filename.equals(pendingLoadFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME", filename);
            pendingLoadFile = filename;
            this.startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * This setter and the three below forward to currentCache and do nothing once onDestroy has
     * set it to null.
     */
    @Override
    public final void setItemDownloaded(String fromUri, boolean value) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, value);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Sent for downloads of the current file and for downloads of other files once
     * AudioCacheUpdater confirms them.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI", fromUri);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        // A plain download with no overwrite, no autoplay and no play intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final String getCacheFolder() {
        // Returns an empty string rather than null when there is no current cache.
        return currentCache != null ? currentCache.getFolder() : "";
    }

    @Override
    public final boolean deleteItem(String fromUri) {
        // Returns false without touching anything when there is no cache, the URI is empty, there
        // is no connection, or the map has no cached file for the URI.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityChecker.isConnected() || !currentCache.hasCachedFile(fromUri))
            return false;
        // If the file exists, FileDeleteTask removes it in the background. On success the item is
        // reset to not downloaded and READY and a DELETED broadcast is sent; on failure an ERROR
        // with a message is sent. If the file is already gone, the item is reset at once with no
        // broadcast. The method returns true once the checks pass, before the task finishes, and
        // also when the stored path is empty.
        String cachedPath = currentCache.getCachedPath(fromUri);
        if (cachedPath != null && cachedPath.length() > 0) {
            File cachedFile = new File(cachedPath);
            if (cachedFile.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, cachedPath);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cachedPath));
                        }
                    }
                }).execute(cachedPath);
            } else {
                currentCache.setDownloaded(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    public final CacheItem getItem(String fromUri) {
        // Falls back to CacheItem.empty() instead of null when there is no current cache.
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String fromUri) {
        // These lookups answer false or an empty string when there is no current cache, so callers
        // need no null checks.
        return currentCache != null ? currentCache.isTracked(fromUri) : false;
    }

    public final boolean hasCachedFile(String fromUri) {
        return currentCache != null ? currentCache.hasCachedFile(fromUri) : false;
    }

    public final String getCachedPath(String fromUri) {
        return currentCache != null ? currentCache.getCachedPath(fromUri) : "";
    }

    public final String getItemName(String fromUri) {
        return currentCache != null ? currentCache.getItemName(fromUri) : "";
    }

    /**
     * The status goes out as its enum name, so status must not be null or name() throws.
     */
    private void broadcastStatusChanged(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.STATUS", status.name());
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI", fromUri);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, it carries an empty FILE and no ERROR_MESSAGE extra, so a
     * receiver can tell the generic failure by the missing message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE. The LOADED handler
     * then merges it into the current map, deletes its stored file and marks it not found, so
     * later calls for that name do nothing. Files already marked, and the current file, are
     * skipped.
     */
    @Override
    public final void mergeFile(String filename) {
        if (filename.length() <= 0)
            return;
        boolean missing = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                missing = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        if (!missing && !filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME", filename);
            intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    /**
     * Same name: nothing happens. A previous named file: its map is registered and saved under
     * that name, then the switch runs without merging. No previous name (currentFile empty): the
     * switch runs with mergeOld, which merges only when a map for the new name is already
     * registered. No current cache: the switch runs without merging.
     */
    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0)
            return;
        if (currentCache != null) {
            if (filename.equals(currentFile))
                return;
            else if (currentFile != null && currentFile.length() > 0) {
                // save cache for previous file
                putCacheMap(currentFile, currentCache);
                saveCache(currentFile);
            } else {
                switchToFile(filename, true);
                return;
            }
        }
        switchToFile(filename, false);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isInProgress(String fromUri) {
        return inProgressFiles != null && fromUri != null && inProgressFiles.contains(fromUri);
    }

    /**
     * Only QUEUED or DOWNLOADING items produce a CANCEL request to FileDownloader. The item's
     * status changes when the CANCELLED broadcast comes back, not here. currentFile is sent so
     * that broadcast is recognised as belonging to the current file.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
            return;
        CacheItem.Status status = currentCache.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI", fromUri);
            intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns true for a URI already in progress, so a repeated request adds no second download.
     * Returns false when there is no cache, the URI is empty, or there is no connection; the item
     * status is left unchanged in those cases.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean play, PendingIntent playIntent) {
        if (isInProgress(fromUri)) {
            return true;
        }
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A map entry whose file has disappeared from disk falls through and is downloaded again;
        // overwrite skips this check entirely.
        if (!overwrite && currentCache.hasCachedFile(fromUri)) {
            String cachedFile = currentCache.getCachedPath(fromUri);
            if (new File(cachedFile).exists()) {
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, cachedFile);
                return true;
            }
        }
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        // The item is QUEUED and pointed at its temp path before the request goes out. TO_PATH is
        // read back with getCachedPath after setPath, so it carries the path just stored.
        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // mkdirs returns false when the folder already exists; the result is not needed, because
        // the downloader writes into it.
        new File(currentCache.getFolder()).mkdirs();
        String filePath = currentCache.getTempPath(fromUri);
        currentCache.setPath(fromUri, filePath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI", fromUri);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TO_PATH", currentCache.getCachedPath(fromUri));
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUTOPLAY", play);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) {
            intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUTOPLAY_INTENT", playIntent);
        }
        intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        // Counts this download and puts the service in the foreground before the downloader
        // starts. The matching decrement comes from whichever receiver sees the download end.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        startService(intent);
        // Tracked after the request is sent; any later call for the same URI returns at the first
        // check.
        trackInProgress(fromUri);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this instance for each bind.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Guarantees a usable map that reports to statusCallback before any receiver can call into
        // it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        currentCache.statusListener = statusCallback;
        // Each receiver is registered only if not already present. Registering the saver and
        // loader receivers also clears the matching pending name, so a new instance starts with no
        // request in flight.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.action.START")) {
            // nothing to do, the service is already running
        } else if (action.equals("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // With ONLY_IF_CHANGED false the save always runs. With it true and, say,
            // lastChangeTime 500 and lastSaveTime 500, hasUnsavedChanges is false and nothing is
            // saved.
            if (!intent.getBooleanExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            startLoad(filename);
        } else if (action.equals("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUTOPLAY", false);
            // The extras are passed to download() unchanged, so a DOWNLOAD action behaves like a
            // direct API call, including the early return for a URI already in progress.
            PendingIntent playIntent = intent.getParcelableExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, play, playIntent);
        } else if (action.equals("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Handles AudioCacheSaver results, counting only those for pendingSaveFile. Any outcome
     * (saved, cancelled or failed) clears the pending name and starts a queued load, so a queued
     * load waits for the save to end in any of these three ways.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME");
                // Only the result for pendingSaveFile counts. A save confirmation sets
                // lastSaveTime to the time the save started, so changes made while it ran stay
                // unsaved.
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Worked case: a save starts at 1000, a status change at 1200, confirmation at
                    // 1500. lastSaveTime becomes 1000, so 1200 > 1000 and the next saveIfChanged
                    // saves again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // lastSaveTime is left unchanged, so changes stay unsaved and a later
                // saveIfChanged retries.
                String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Reported through the generic error broadcast, which carries no filename;
                // lastSaveTime is left unchanged here too.
                String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

        /**
         * Re-broadcasts the confirmation under the AudioCache action so app components need only
         * listen to this service.
         */
        private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by MERGE_AND_DELETE: a merge requested
     * by mergeFile, or a plain load started by startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge is done only for a file other than the current one whose map is in
                    // the registry. The loaded map takes this service's listeners, receives the
                    // current map's content, becomes currentCache and is registered under
                    // currentFile. The merged file's stored copy is then deleted, it is marked not
                    // found and removed from the registry. When nothing was merged, no LOADED
                    // broadcast is sent.
                    boolean merge = intent.getBooleanExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusCallback;
                                    if (map != currentCache && currentCache != null) {
                                        map.mergeFrom(currentCache);
                                    }
                                    currentCache = map;
                                    putCacheMap(currentFile, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged map under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only when it is for the current file:
                        // switchToFile picks up the registered map and merges the interim map into
                        // it if they differ. A load for any other name only clears pendingLoadFile
                        // when it matches; the map is not switched to.
                        if (filename.equals(currentFile)) {
                            switchToFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadFile = "";
                        } else if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                    }
                }
            }
            else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }
            } else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(pendingLoadFile)) {
                        broadcastError();
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.MERGE_AND_DELETE", false);
                if (!merge && filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver passed on
     * because they were tagged with another cache file. The updater's extras include those copied
     * from the downloader broadcast, which is where the autoplay flag and intent come from.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // send throws CanceledException when the pending intent has been
                                // cancelled; playback is then skipped.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Do nothing about it
                            }
                        }
                    }
                    // A URI still in progress here was never released by FileDownloaderReceiver,
                    // so its download is counted down here. For example, activeDownloads 2 becomes
                    // 1 with no save, and 1 becomes 0, which saves and leaves the foreground.
                    // DOWNLOADED is broadcast in both branches.
                    if (isInProgress(fromUri)) {
                        if (inProgressFiles != null) {
                            inProgressFiles.remove(fromUri);
                            if (inProgressFiles.isEmpty()) {
                                inProgressFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed updates send no broadcast; they only release the URI and the
                // download count when it is still in progress.
                String fromUri = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isInProgress(fromUri)) {
                    if (inProgressFiles != null) {
                        inProgressFiles.remove(fromUri);
                        if (inProgressFiles.isEmpty()) {
                            inProgressFiles = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isInProgress(fromUri)) {
                    if (inProgressFiles != null) {
                        inProgressFiles.remove(fromUri);
                        if (inProgressFiles.isEmpty()) {
                            inProgressFiles = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. current is true when the download was tagged with
     * currentFile. An event updates currentCache when it is current or the map already tracks the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUDIO_CACHE_FILENAME");
            boolean current = filename != null && filename.equals(currentFile);
            // Marks the item DOWNLOADING, adds it to the in-progress set and re-broadcasts the
            // event under the AudioCache action with the target path.
            if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ((current || currentCache.isTracked(fromUri))) {
                        String toPath = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        trackInProgress(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // For the current file or a tracked URI, the item is marked downloaded and DOWNLOADED.
            // Autoplay fires only for the current file.
            if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ((current || currentCache.isTracked(fromUri))) {
                        String filePath = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUTOPLAY", false);
                        // A download of another cache file is played and announced once, when
                        // AudioCacheUpdater has recorded it there.
                        if (autoPlay && current) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Do nothing about it
                                }
                            }
                        }
                        // Must be read before the URI is removed from inProgressFiles below;
                        // afterwards isInProgress would be false for it.
                        boolean decrement =  (current || isInProgress(fromUri));
                        if (inProgressFiles != null) {
                            inProgressFiles.remove(fromUri);
                            if (inProgressFiles.isEmpty()) {
                                inProgressFiles = null;
                            }
                        }
                        // Downloads of other files get their DOWNLOADED broadcast from
                        // AudioCacheUpdaterReceiver once the updater confirms.
                        if (current)
                            broadcastDownloaded(fromUri, filePath);
                        if (decrement) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A URI the current map tracks but that is tagged with another file goes
                    // through both branches: the current map is updated above and the updater also
                    // records it in its own file. The request is dropped when the file tag, URI or
                    // path is missing.
                    if (!current) {
                        // the download belongs to another cache file: let the updater record it there
                        String filePath = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TO_PATH");
                        if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || filePath == null || filePath.isEmpty())
                            return;
                        Intent updaterIntent = new Intent("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All original extras are copied, so the updater sees AUTOPLAY,
                            // AUTOPLAY_INTENT and the rest as the downloader sent them.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ((current || currentCache.isTracked(fromUri))) {
                        long progressBytes = intent.getLongExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.TO_PATH");
                        String text = "";
                        if (path != null) {
                            text = path;
                            int index = text.lastIndexOf('/');
                            if (index < 0)
                                index = text.lastIndexOf('\\');
                            if (index >= 0) {
                                text = text.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Notifying with NOTIFICATION_ID replaces the foreground notification
                        // instead of adding a new one.
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            } else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The status is set only where the map knows the item; the count is released
                    // separately below.
                    if ((current || currentCache.isTracked(fromUri))) {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // Released even when the current cache no longer tracks the uri, as after a
                    // switch of the cache file while the download ran.
                    if (current || isInProgress(fromUri)) {
                        if (inProgressFiles != null) {
                            inProgressFiles.remove(fromUri);
                            if (inProgressFiles.isEmpty()) {
                                inProgressFiles = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A message from the downloader is passed on with the URI; without one the
                    // generic error broadcast is used. The count is then released as for a
                    // cancelled download.
                    if ((current || currentCache.isTracked(fromUri))) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        } else
                            broadcastError();
                    }
                    if (current || isInProgress(fromUri)) {
                        if (inProgressFiles != null) {
                            inProgressFiles.remove(fromUri);
                            if (inProgressFiles.isEmpty()) {
                                inProgressFiles = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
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
