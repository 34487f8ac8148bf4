/*
 * Models a playlist as plain fields plus a list of AudioItems, with two helpers that produce one.
 * PlaylistLoader reads or writes a single playlist as a JSON object in the app's files directory,
 * tracking its step in a volatile state that another thread may set to CANCELLED to stop a load
 * between buffers or tracks. PlaylistExpander builds a playlist from parallel string arrays and
 * from metadata fields set on it beforehand.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and metadata, and its tracks as AudioItems.
 */
public class Playlist {
    String id;
    String name;
    String description;
    String author;
    String category;
    String artwork;
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads and writes one playlist as JSON in the app's files dir, with the time it was saved.
     */
    static class PlaylistLoader {
        /**
         * Load goes from LOADING to LOADED or FAILED, and save from SAVING to SAVED or FAILED;
         * nothing here sets CANCELLED.
         */
        enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        volatile LoadState state = LoadState.IDLE;
        /** When the file was saved (ms). */
        long savedTime;
        /**
         * Set by the constructor or by a successful load; save reads it.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException; a malformed one ends FAILED. A cancel stops it with no playlist.
         */
        void load(Context context, String filename) throws IOException {
            // A cancelled loader stays CANCELLED, so every later load call returns at once.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.LOADING;
            // Cleared first, so a load that stops early leaves no earlier playlist behind.
            playlist = null;
            File file = new File(context.getFilesDir(), filename);
            if (!file.exists()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            String text;
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // A cancel during the read returns with the state CANCELLED and nothing
                    // parsed; try-with-resources still closes the stream.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the charset that save writes.
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw new IOException("Unable to read " + file.getPath(), e);
            }
            Playlist read = new Playlist();
            try {
                JSONObject json = new JSONObject(text);
                // savedTime and tracks are required, and a missing one ends the load FAILED; the
                // metadata fields fall back to null. savedTime is updated before tracks is
                // checked.
                savedTime = json.getLong("savedTime");
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.category = json.optString("category", null);
                read.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track reads title, path, description and type by name, and a missing
                    // one is null.
                    read.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("path", null), track.optString("description", null),
                            track.optString("type", null)));
                }
            } catch (JSONException e) {
                // Unlike a missing or unreadable file, a malformed one does not throw, so callers
                // must check hasFailed.
                state = LoadState.FAILED;
                return;
            }
            // A cancel that arrives after the last track still keeps the playlist from being
            // published.
            if (state != LoadState.CANCELLED) {
                playlist = read;
                state = LoadState.LOADED;
            }
        }

        /** The loaded (or given) playlist; null after a failed or cancelled load. */
        Playlist getPlaylist(Context context) {
            // Any other state returns the field, so a loader built with a playlist returns it
            // without loading.
            return isCancelled() || hasFailed() ? null : playlist;
        }

        /** Writes the playlist, stamped with the time now, to the file. */
        void save(Context context, String filename) throws IOException {
            // Set before any work, so isSaving holds for the whole write.
            state = LoadState.SAVING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedTime", now);
                // In org.json, put with a null value removes the key, so null metadata is left out
                // and loads back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // savedTime changes only once the bytes are written.
                savedTime = now;
                state = LoadState.SAVED;
            } catch (JSONException | IOException e) {
                state = LoadState.FAILED;
                // JSONException is wrapped so callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds the full playlist from four string arrays (file URLs, titles, descriptions, track
     * types) and the metadata set on it.
     */
    static class PlaylistExpander {
        /**
         * Set directly before build, which copies whatever they hold at that moment.
         */
        String description;
        String author;
        String category;
        String artwork;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that another thread can poll progress and cancel while addTracks runs.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per file; stops when cancelled. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // The arrays are read at the same index, so each must be at least as long as files, or
            // ArrayIndexOutOfBoundsException is thrown.
            started = true;
            // A cancel stops before the next track and keeps the tracks already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // Set even after a cancel, so isRunning turns false.
            finished = true;
            return this;
        }

        /** The full playlist, or null when cancelled. */
        Playlist build() {
            // A cancel at any time before build gives null, even after all tracks were added.
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            // Copied into the new list, so a later addTracks does not change a playlist already
            // built.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * True only during the first addTracks call, because finished is never reset.
         */
        boolean isRunning() {
            return started && !finished;
        }

        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Callable from any thread; it takes effect at the next track or at build.
         */
        void cancel() {
            cancelled = true;
        }
    }
}
