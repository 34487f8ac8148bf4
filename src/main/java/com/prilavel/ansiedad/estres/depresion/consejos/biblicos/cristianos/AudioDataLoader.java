/*
 * Turns a track into a playable local file, working on the main thread. load answers at once when
 * the cache reports a file that still exists. Otherwise it checks connectivity, registers a
 * DownloadReceiver and asks AudioCacheService to download. Each receiver stays in receivers until
 * its download ends or fails, when finish unregisters it, or until close drops them all.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets a track's audio through the audio cache: a file already cached at once, else a download by
 * AudioCacheService, whose broadcasts tell how it ended. Reports to a DataListener on the main
 * thread: the local file, or the track's name with -1 (failed download), -2 (cancelled) or -3 (no
 * connection).
 */
final class AudioDataLoader {
    /** Told how getting one track's audio ended. */
    interface DataListener {
        void onData(AudioData data);

        void onError(String name, int code);
    }

    private static final String PREFIX = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.";
    private static final String DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    private static final String STATUS_CHANGE = PREFIX + "AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";

    private final LocalBroadcastManager broadcastManager;
    private final AudioCacheService cache;
    /** The downloads still waited for. */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    AudioDataLoader(Context context, AudioCacheService cache) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.cache = cache;
    }

    void load(AudioItem item, DataListener listener) {
        // If the recorded cached file no longer exists on disk, the code falls through to a fresh
        // download.
        if (cache.hasCachedFile(item.path)) {
            File file = new File(cache.getCachedPath(item.path));
            if (file.exists()) {
                // Called before load returns, unlike download outcomes, which arrive through
                // broadcasts.
                listener.onData(new AudioData(file));
                return;
            }
        }
        if (!ConnectivityChecker.isConnected()) {
            listener.onError(item.title, -3);
            return;
        }
        // Registered before the download starts; the service's broadcasts arrive on the main
        // thread later.
        DownloadReceiver receiver = new DownloadReceiver(item, listener);
        IntentFilter filter = new IntentFilter(DOWNLOADED);
        filter.addAction(STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        receivers.add(receiver);
        // Overwrite and play are both false. A false result means no download started, so the
        // receiver is removed at once and the failure reported as -1.
        if (!cache.download(item.path, false, false, null)) {
            receiver.finish();
            listener.onError(item.title, -1);
        }
    }

    /** Stops waiting for the downloads still running; their listeners are not told. */
    void close() {
        for (BroadcastReceiver receiver : receivers) {
            broadcastManager.unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    /** Waits for the end of one track's download. */
    private final class DownloadReceiver extends BroadcastReceiver {
        private final AudioItem item;
        private final DataListener listener;

        DownloadReceiver(AudioItem item, DataListener listener) {
            this.item = item;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // DOWNLOADED broadcasts are matched on FROM_URI and status changes on FILE, both
            // against item.path, the track's cache key. Two loads of the same path each receive
            // the broadcast, so both listeners are told.
            if (DOWNLOADED.equals(intent.getAction())) {
                if (item.path.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                    // finish runs before the listener, so a listener that starts another load
                    // finds this receiver already gone.
                    finish();
                    listener.onData(new AudioData(new File(intent.getStringExtra(EXTRA_TO_PATH))));
                }
            } else if (item.path.equals(intent.getStringExtra(EXTRA_FILE))) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                // Only ERROR and CANCELLED end the wait; any other status leaves the receiver
                // registered for the next broadcast.
                if (CacheItem.Status.ERROR.name().equals(status)) {
                    finish();
                    listener.onError(item.title, -1);
                } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    finish();
                    listener.onError(item.title, -2);
                }
            }
        }

        /**
         * Removes the receiver from both the broadcast manager and the list, so close will not
         * unregister it a second time.
         */
        void finish() {
            broadcastManager.unregisterReceiver(this);
            receivers.remove(this);
        }
    }
}
