/*
 * Writes a registered cache map to disk on the worker thread, one queued request at a time.
 * onStartCommand runs on the main thread for every start and promotes the service to the
 * foreground before passing the intent to the IntentService queue. onHandleIntent then looks up
 * the map, saves it and broadcasts the result. A file name with no registered map is reported as
 * ERROR and the file is left alone.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache registered as AudioCacheService.getCacheMap(FILENAME) to that private
 * file and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service, so each start
 * enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /** Not AudioCacheService's id: leaving the foreground here must not remove its notification. */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so the promotion happens on every start, even while an earlier
        // request is still being handled.
        enterForeground(this, NOTIFICATION_ID, android.R.drawable.ic_menu_save);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Enters the foreground at once, as a service started in the foreground must. */
    static void enterForeground(Service service, int id, int icon) {
        // "audio_cache" is the channel AudioCacheService creates in onCreate before starting this.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(icon)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
        // A repeated call with the same id replaces the notification rather than adding a second
        // one.
        service.startForeground(id, notification);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so only a save that returns normally turns it into SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException ex) {
                // reported as ERROR
            }
        }
        Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
