/*
 * Holds one cache file's items in a LinkedHashMap kept in access order, so every track call
 * refreshes an item and the head of the iteration is the next to evict. Setters go through track,
 * which adds missing keys and evicts past the capacity; getters use getItem, which never adds.
 * Status setters notify statusListener after releasing the lock, while evictions call
 * deleteListener with the lock held. load and save use the same JSON array, least recently used
 * first, so a save followed by a load keeps the order.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks of one cache file, by URI, least recently used first. Past its capacity the
 * least recently used item is dropped, and a dropped item's cached file is deleted. Saved as JSON
 * in the app's private files. Its methods are synchronized, because the saver and the updater use
 * a map on their worker threads while the service changes it on the main thread.
 */
public class AudioCacheMap {
    /**
     * Told whether the file of a dropped item was deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean result);
    }

    /**
     * With capacity 0, anything tracked on this map is dropped by dropOldest straight after being
     * added, so it never keeps an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by the threads that notify it; each use
     * copies the field to a local first, so a null set in between is never dereferenced.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int capacity;
    /** In access order, so the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The item for fromUri, made and tracked first when untracked, then the oldest items past the
     * capacity are dropped.
     */
    private CacheItem track(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
            dropOldest();
        }
        return item;
    }

    private void dropOldest() {
        Iterator<CacheItem> iterator = items.values().iterator();
        // Example: capacity 2 holding A then B; tracking C puts it, size 3 exceeds 2, A is removed
        // first, and the loop stops at size 2. Removing through the iterator keeps the traversal
        // valid.
        while (items.size() > capacity && iterator.hasNext()) {
            CacheItem item = iterator.next();
            iterator.remove();
            // Only a finished download with a non-empty path has a file to delete; the file is
            // deleted even when no listener is set.
            if (item.downloaded && item.path.length() > 0) {
                boolean result = new File(item.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(item.key, item.path, result);
            }
        }
    }

    private void tellStatus(String fromUri, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    synchronized void setDownloaded(String fromUri, boolean value) {
        track(fromUri).downloaded = value;
    }

    synchronized void setProgress(String fromUri, int progress) {
        track(fromUri).progress = progress;
    }

    void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = track(fromUri);
            item.progress = progress;
            item.status = status;
        }
        // Notified after the synchronized block, so the listener runs without this map's lock
        // held.
        tellStatus(fromUri, status);
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            track(fromUri).status = status;
        }
        tellStatus(fromUri, status);
    }

    synchronized void setPath(String fromUri, String path) {
        track(fromUri).path = path;
    }

    synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An untracked key is answered from CacheItem.empty() and is not added, so reads never
        // evict.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isTracked(String fromUri) {
        return items.containsKey(fromUri);
    }

    synchronized boolean hasCachedFile(String fromUri) {
        CacheItem item = getItem(fromUri);
        // Requires both the downloaded flag and a non-empty path, the same rule dropOldest uses
        // before deleting.
        return item.downloaded && item.path.length() > 0;
    }

    synchronized String getCachedPath(String fromUri) {
        return getItem(fromUri).path;
    }

    synchronized String getItemName(String fromUri) {
        return getItem(fromUri).name;
    }

    /**
     * The app's audio folder; it may not exist yet.
     */
    String getFolder() {
        return new File(AudioplayerApplication.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * A path in getFolder named from the URI: its hash, so two URIs ending alike do not share a
     * file, then its last segment.
     */
    String getTempPath(String fromUri) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore: a name "a b?.mp3" becomes "a_b_.mp3".
        String name = Integer.toHexString(fromUri.hashCode()) + "-" + new CacheItem(fromUri).name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getFolder(), name).getAbsolutePath();
    }

    /**
     * Adds other's items, oldest first, in place of any with the same key.
     */
    void mergeFrom(AudioCacheMap other) {
        CacheItem[] copies;
        // Items are copied under other's lock, and that lock is released before this one is taken,
        // so the method never holds two map locks at once.
        synchronized (other) {
            copies = other.items.values().toArray(new CacheItem[0]);
        }
        synchronized (this) {
            for (CacheItem copy : copies) {
                // Fresh items keep the two maps from sharing objects, so a later change in one
                // does not show in the other.
                CacheItem item = new CacheItem(copy.key);
                item.path = copy.path;
                item.downloaded = copy.downloaded;
                item.progress = copy.progress;
                item.status = copy.status;
                // a put of a key already there also makes it the most recently used
                items.put(copy.key, item);
                dropOldest();
            }
        }
    }

    /**
     * Adds the items saved in the private file filename. FileNotFoundException when there is none;
     * a malformed file gives a JSONException (an unknown status an IllegalArgumentException).
     */
    synchronized void load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is missing, which callers
        // handle apart from other IOExceptions.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // A failure on one entry leaves the entries before it in the map.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Entries are tracked in file order, least recently used first, which restores the
            // access order. A key listed twice reuses one item, and its later fields win. More
            // entries than the capacity evict the earliest ones and delete their files.
            CacheItem item = track(object.getString("key"));
            item.path = object.getString("path");
            item.downloaded = object.getBoolean("downloaded");
            item.progress = object.getInt("progress");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
        }
    }

    /**
     * Writes the items, least recently used first, to the private file filename.
     */
    void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only the JSON snapshot is built under the lock; the file write below happens after
            // the lock is released, so slow storage does not hold up callers on other threads.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", item.key)
                            .put("path", item.path)
                            .put("downloaded", item.downloaded)
                            .put("progress", item.progress)
                            .put("status", item.status.name()));
                }
            }
        } catch (JSONException ex) {
            // put throws only for a null key or a non-finite number, neither of which is put here
            throw new IOException(ex);
        }
        // MODE_PRIVATE replaces any existing content of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
