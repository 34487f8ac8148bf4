/*
 * Runs on the IntentService worker thread, one request at a time. It reads a saved cache file into
 * a fresh map, registers that map with AudioCacheService under the same file name, and announces
 * the outcome on the local broadcast bus. A file that fails partway is never registered, because
 * putCacheMap is reached only after load returns.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache saved in the private file FILENAME, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // There is no delete listener, so entries dropped past the capacity while loading
            // still lose their files, but nobody is told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            map.load(this, filename);
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            result = "ERROR";
        }
        // Gives an action such as PREFIX + "AudioCacheLoader.broadcast.LOADED"; with the DEFAULT
        // category added, a receiver's filter must list that category to match.
        Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
