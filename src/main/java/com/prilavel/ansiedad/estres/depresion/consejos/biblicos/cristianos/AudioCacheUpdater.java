/*
 * Handles SET_DOWNLOADED on the worker thread. It finds the cache map for the named file, or
 * builds a fresh map from disk when none is registered. It records the item's path, downloaded
 * flag and DOWNLOADED status, then writes the map back. Other actions are ignored and send no
 * broadcast. A map built here is saved but never registered.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (the registered map, else the saved
 * one), saves it and broadcasts SAVED with the request's extras, or ERROR with KEY. Started as a
 * foreground service, so each start enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    /** Neither AudioCacheService's id nor AudioCacheSaver's, so each leaves only its own. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID, android.R.drawable.stat_sys_download_done);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction()))
            return;
        String filename = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA_KEY);
        Intent intent;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // With no delete listener, items this fresh map drops past the capacity still lose
                // their files.
                map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException ex) {
                    // nothing saved yet: the item starts a new cache file
                }
            }
            // The path is set first, then the flag and status, so a DOWNLOADED status on a
            // registered map reaches its listener only after the item's file is recorded.
            map.setPath(key, request.getStringExtra(PREFIX + "extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            // Copies every extra of the request, so receivers get the same KEY, PATH and
            // AUDIO_CACHE_FILENAME back.
            intent.putExtras(request.getExtras());
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
            // The error broadcast carries only the key.
            intent.putExtra(EXTRA_KEY, key);
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
