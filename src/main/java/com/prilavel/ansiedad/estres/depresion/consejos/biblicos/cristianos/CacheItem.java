/*
 * Holds the changeable state the audio cache keeps for one track, keyed by URI, with a display
 * name taken from the key when the item is built.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.net.Uri;

/**
 * One track of the audio cache: its key (the track's URI), name, local path, whether the file is
 * downloaded, the download progress and the status.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    /** The last segment of the URI, or the whole key when it has none. */
    final String name;
    String path = "";
    boolean downloaded;
    int progress;
    Status status = Status.READY;

    CacheItem(String key) {
        this.key = key;
        // An empty key skips parsing, so empty() gets an empty name; a null last segment, as for a
        // URI without a path, falls back to the whole key.
        String segment = key.length() > 0 ? Uri.parse(key).getLastPathSegment() : null;
        this.name = segment != null ? segment : key;
    }

    /**
     * What an untracked URI reads as: no name, no path, not downloaded, READY.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
