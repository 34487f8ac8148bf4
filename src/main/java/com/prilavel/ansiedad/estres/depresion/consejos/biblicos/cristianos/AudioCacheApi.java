/*
 * Declares the calls a client makes on the audio cache, each naming its item by the source URI
 * string. A client can set an item's downloaded flag, progress and status; start, cancel or delete
 * a download; and choose or merge the cache file in use. StatusListener carries status changes
 * back out.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.app.PendingIntent;

/**
 * What a client of the audio cache (AudioCacheService) may ask of it.
 */
public interface AudioCacheApi {
    /**
     * Told of every status set on a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }

    void setItemDownloaded(String fromUri, boolean value);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean play, PendingIntent playIntent);

    String getCacheFolder();

    boolean deleteItem(String fromUri);

    boolean isTracked(String fromUri);

    void mergeFile(String filename);

    void setCurrentFile(String filename);

    void cancelDownload(String fromUri);
}
