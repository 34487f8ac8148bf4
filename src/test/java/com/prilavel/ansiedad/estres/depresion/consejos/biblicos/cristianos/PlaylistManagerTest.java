/*
 * Runs PlaylistManager's load, expand, save and cancel jobs by starting it with intents, letting
 * AndroidHost run them with runUntilIdle, and recording every local broadcast it sends in
 * received. Each test then checks the broadcast action suffixes, their extras, the status
 * persisted through readStatus, and the static loaded playlist, which setUp clears so one test's
 * playlist cannot leak into the next. The static helpers are package-visible, and listen and
 * expandIntent take the manager class and prefix as arguments rather than fixing them. The file
 * helpers all work in the app's files directory, the same place PlaylistLoader saves to.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PlaylistManager's jobs (load, expand, save, cancel) and their error paths, run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * File name in the app's files directory, shared by the helpers and the intents sent to the
     * manager.
     */
    static final String FILE = "playlist.json";

    private AndroidHost host;
    private Application app;
    /**
     * Filled by the receiver in arrival order; actions() turns it into action suffixes.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        host = AndroidHost.install();
        app = RuntimeEnvironment.getApplication();
        // The loaded playlist is static, so it is cleared before each test.
        PlaylistManager.setLoadedPlaylist(null);
        // Broadcast names are the prefix plus "broadcast." plus a name, for example the prefix
        // followed by broadcast.PLAYLIST_LOADED.
        listen(app, receiver, PlaylistManager.getPrefsName());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadsAFreshPlaylist() throws IOException {
        // The file is saved before the load so it is found and still fresh.
        save(app, compact(), FILE);

        app.startService(PlaylistManager.createLoadIntent(app, FILE));
        host.runUntilIdle();

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
        assertEquals(FILE, received.get(0).getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertEquals("talks", received.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals("Talks", loaded.name);
        assertEquals("artwork.png", loaded.artwork);
        assertEquals(1, loaded.tracks.size());
        assertEquals("http://127.0.0.1/one.mp3", loaded.tracks.get(0).path);
        // AudioService is handed the same instance that was loaded.
        assertSame(loaded, AudioService.loadedPlaylist);
    }

    @Test
    public void expandsFromTheArraysAndSavesAfter() throws IOException {
        // Expansion starts from compact() already loaded; EXTRA_SAVE_AFTER_EXPANDING makes a save
        // follow, so two broadcasts arrive in that order and the final status is SAVED.
        PlaylistManager.setLoadedPlaylist(compact());

        app.startService(expandIntent(app, PlaylistManager.class, PlaylistManager.getPrefsName(), FILE)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        host.runUntilIdle();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        assertExpanded(app, PlaylistManager.getLoadedPlaylist());
        assertSame(PlaylistManager.getLoadedPlaylist(), AudioService.expandedPlaylist);
        // The file read back from disk must hold the expanded playlist, not the compact one.
        assertExpanded(app, read(app, FILE));
    }

    @Test
    public void savesTheLoadedPlaylist() throws IOException {
        PlaylistManager.setLoadedPlaylist(compact());
        // Taken before the save starts, so the savedTime written into the JSON must be no earlier.
        long before = System.currentTimeMillis();

        app.startService(new Intent(PlaylistManager.ACTION_SAVE, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, FILE));
        host.runUntilIdle();

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), actions());
        assertEquals(FILE, received.get(0).getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        JSONObject json = json(app, FILE);
        assertTrue(json.optLong("savedTime") >= before);
        Playlist saved = read(app, FILE);
        assertEquals("Talks", saved.name);
        assertEquals("One", saved.tracks.get(0).title);
    }

    @Test
    public void cancelInTheSameBatchEndsTheLoadCancelled() throws IOException {
        save(app, compact(), FILE);

        app.startService(PlaylistManager.createLoadIntent(app, FILE));
        // Both intents are started before runUntilIdle, so the cancel arrives in the same batch;
        // the only broadcast is ERROR with CANCELLED_LOADING, and nothing is loaded.
        app.startService(new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class));
        host.runUntilIdle();

        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(app));
        assertNull(PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void cancelInTheSameBatchEndsTheExpandCancelled() {
        PlaylistManager.setLoadedPlaylist(compact());

        app.startService(expandIntent(app, PlaylistManager.class, PlaylistManager.getPrefsName(), FILE));
        // The same batch ordering as the load case, ending with CANCELLED_EXPANDING.
        app.startService(new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class));
        host.runUntilIdle();

        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
    }

    /** Stale, missing, malformed and unreadable files, and no file name: nothing is loaded. */
    @Test
    public void loadErrorsLoadNothing() throws Exception {
        save(app, compact(), FILE);
        // savedTime is moved two days back and the maximum age is set to one day; since 2 days is
        // more than 1, the load reports STALE.
        JSONObject stale = json(app, FILE).put("savedTime", System.currentTimeMillis() - 2 * PlaylistManager.ONE_DAY);
        write(app, FILE, stale.toString());
        assertLoadFails(PlaylistManager.createLoadIntent(app, FILE)
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, PlaylistManager.ONE_DAY),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // No file with that name exists, so the status is NOT_FOUND.
        assertLoadFails(PlaylistManager.createLoadIntent(app, "missing.json"),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // A malformed file is a failed load, which the loader reports without throwing.
        write(app, FILE, "{\"savedTime\": 1, \"tracks\": [");
        assertLoadFails(PlaylistManager.createLoadIntent(app, FILE),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // A directory with that name cannot be read as a file, which also ends in ERROR_LOADING.
        assertTrue(new File(app.getFilesDir(), "folder.json").mkdirs());
        assertLoadFails(PlaylistManager.createLoadIntent(app, "folder.json"),
                "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // Without a file name the broadcast is ERROR rather than PLAYLIST_NOT_LOADED, though the
        // status is still ERROR_LOADING.
        assertLoadFails(new Intent(PlaylistManager.ACTION_LOAD, null, app, PlaylistManager.class),
                "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandAndSaveWithNoPlaylistFail() {
        // setUp left no playlist loaded, so expansion fails with ERROR_EXPANDING.
        app.startService(expandIntent(app, PlaylistManager.class, PlaylistManager.getPrefsName(), FILE));
        host.runUntilIdle();
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.readStatus(app));

        // Cleared so the save's broadcast is at index 0.
        received.clear();
        app.startService(new Intent(PlaylistManager.ACTION_SAVE, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, FILE));
        host.runUntilIdle();
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("ERROR_SAVING", received.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(app));
        // The failed save wrote no file.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    /**
     * Expects exactly one broadcast with the given action, its status extra equal to
     * status.name(), the same status persisted, and no playlist loaded; received is cleared first,
     * so calls can run one after another in a single test.
     */
    private void assertLoadFails(Intent load, String action, PlaylistStatus status) {
        received.clear();
        app.startService(load);
        host.runUntilIdle();
        assertEquals(Arrays.asList(action), actions());
        assertEquals(status.name(), received.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(status, PlaylistManager.readStatus(app));
        assertNull(PlaylistManager.getLoadedPlaylist());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only what follows the last dot, so a name ending in "broadcast.PLAYLIST_SAVED"
            // becomes "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** A compact playlist with one track and each metadata field set apart. */
    static Playlist compact() {
        // Every metadata field holds a different value, so assertExpanded can tell a swapped field
        // from a kept one; the track URL is never fetched in these tests.
        Playlist playlist = new Playlist();
        playlist.id = "talks";
        playlist.name = "Talks";
        playlist.author = "author";
        playlist.description = "description";
        playlist.category = "category";
        playlist.artwork = "artwork.png";
        playlist.tracks.add(new AudioItem("One", "http://127.0.0.1/one.mp3", "first", "audio/mpeg"));
        return playlist;
    }

    /** Registers the receiver for a manager's five broadcasts (prefix ends in "PlaylistManager."). */
    static void listen(Context context, BroadcastReceiver receiver, String prefix) {
        // The five broadcast names are added under the given prefix.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match; an intent with no categories matches
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    static Intent expandIntent(Context context, Class<?> manager, String prefix, String filename) {
        // The action is the prefix plus "action.EXPAND", sent explicitly to the given class, while
        // the extra keys always come from PlaylistManager; the four array ids supply the tracks
        // and the file name says where to save.
        return new Intent(prefix + "action.EXPAND", null, context, manager)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    /** The playlist holds compact()'s id, name and metadata and one track per array entry. */
    static void assertExpanded(Context context, Playlist playlist) {
        // Read from the same arrays named in expandIntent.
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.playlist_descriptions);
        String[] types = context.getResources().getStringArray(R.array.playlist_track_types);
        // The id, name and metadata must still be compact()'s values after expansion.
        assertEquals(Arrays.asList("talks", "Talks", "author", "description", "category", "artwork.png"),
                Arrays.asList(playlist.id, playlist.name, playlist.author, playlist.description,
                        playlist.category, playlist.artwork));
        assertEquals(files.length, playlist.tracks.size());
        // Only the last track is compared field by field; with 10 files, tracks.get(9) must match
        // entry 9 of each array.
        int last = files.length - 1;
        AudioItem track = playlist.tracks.get(last);
        assertEquals(Arrays.asList(titles[last], files[last], descriptions[last], types[last]),
                Arrays.asList(track.title, track.path, track.description, track.type));
    }

    static void save(Context context, Playlist playlist, String filename) throws IOException {
        // Writes through PlaylistLoader, the same path the manager and the activity use.
        new Playlist.PlaylistLoader(playlist).save(context, filename);
    }

    static Playlist read(Context context, String filename) throws IOException {
        // A fresh loader parses the file, and getPlaylist returns what it read.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, filename);
        return loader.getPlaylist(context);
    }

    static JSONObject json(Context context, String filename) throws IOException {
        try {
            // Reads the raw file as UTF-8 for checks on fields such as savedTime; a JSONException
            // is rethrown as an IOException, so callers declare one checked exception.
            return new JSONObject(new String(Files.readAllBytes(
                    new File(context.getFilesDir(), filename).toPath()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    static void write(Context context, String filename, String text) throws IOException {
        // FileOutputStream replaces the whole file, so the text planted here, such as a stale or
        // malformed playlist, is all the next load sees.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
