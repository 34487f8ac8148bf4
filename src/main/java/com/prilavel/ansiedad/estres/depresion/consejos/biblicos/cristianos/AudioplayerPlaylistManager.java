/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: loading a json
 * playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving it back. Each step records a PlaylistStatus both in a field and in shared preferences
 * under "STATUS", so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. Results go out as local broadcasts carrying the file name, playlist id or status name.
 * The loaded or expanded playlist is kept in a static field. ACTION_CANCEL is handled in
 * onStartCommand on the main thread, which flags the loader and expander that the worker is using.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves a playlist in the background
 * and reports the results through local broadcasts.
 */
public class AudioplayerPlaylistManager extends IntentService  {

    // --------------------   Constants ----------------------//

    /**
     * @return The prefix, ending in a dot, of this service's actions and broadcasts
     */
    public static String getActionPrefix() {
        // ACTION_PREFIX is a compile-time constant, so reading it from a method placed above its
        // declaration is fine.
        return ACTION_PREFIX + ".";
    }

    // IntentService can perform (possibly) long running
    // operations in a separate thread.
    private static final String ACTION_PREFIX =
            "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599169671_2f9754a71d.PlaylistManager";

    /**
     * Name of the preferences file holding the status; readStatus and saveStatusPref both use it,
     * so the static checks see what the worker wrote.
     */
    final static String LIBRARY_PREFS_NAME = ACTION_PREFIX;

    /**
     * Extras use a different prefix from actions and broadcasts, so keys must come from these
     * constants and not from getActionPrefix().
     */
    private static final String EXTRA_PREFIX =
            "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager";

    /**
     * Each action selects a branch in onHandleIntent; createLoadIntent builds only ACTION_LOAD
     * intents.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /**
     * ACTION_CANCEL takes effect in onStartCommand; when onHandleIntent later receives it, it does
     * nothing.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Carries the status name and, when known, the file name and the playlist id.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * PLAYLIST_LOADED carries the file name and playlist id; PLAYLIST_NOT_LOADED carries the
     * status name, such as STALE or NOT_FOUND, and the file name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries only the id of the expanded playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the file name that was written.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), so a receiver can rebuild the value with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * Ids of the string arrays read during expansion; a missing extra is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    // --------------------- Properties ----------------------//

    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * read or cancel them while the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never reset in this class, so any later LOAD or EXPAND handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    // ------------------- Static methods --------------------//

    /**
     * Creates an Intent that starts this service to load the playlist from
     * the specified json file, whatever the age of the file.
     * @param context The context from which this service will be started
     * @param filename The name of the json file for this playlist
     * @return The Intent to start loading
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service, and the action chooses the branch in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist; without this extra, onHandleIntent would
        // use its one-day default of 86,400,000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status saved in the preferences
     * @param contextWrapper The context to use for getting shared preferences
     * @return The saved status, or UNKNOWN if none is saved
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This is the same file that saveStatusPref commits to, so the result is the last status
        // written, even after the service has stopped.
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                LIBRARY_PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * @return The current playlist (possibly null)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // This is the same static field that onHandleIntent replaces after each successful load or
        // expansion.
        AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * @param contextWrapper The context to use for getting shared preferences
     * @return Whether we're currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper The context to use for getting shared preferences
     * @return Whether we're currently loading a playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here and in isSaving, so during an expansion both checks return true.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper The context to use for getting shared preferences
     * @return Whether we're currently saving a playlist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    // ------------------- Instance methods --------------------//

    /**
     * Creates the service and names its worker thread.
     */
    public AudioplayerPlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audioplayer_1599169671_2f9754a71d_PlaylistManager");
    }

    /**
     * Loads the json playlist file and recasts it as a strongly typed Playlist
     * @param filename The name of the file containing the playlist
     * @param maxAgeMillisecs The playlist is not used if it is older than this;
     *                        zero or less accepts any age
     * @return The loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The loader is stored in the field so that onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The mark is taken before the read, so the age measures from the saved time to the
            // start of this load.
            long mark = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled read returns null and leaves the status as the caller set it, LOADING. A
            // failed read returns null with ERROR_LOADING.
            if (loader.isCancelled()) {
                // Do nothing
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long age = mark - loader.savedTime;
                // Example: with a limit of 86,400,000 and a file saved 90,000,000 ms before the
                // mark, the age is over the limit and the status becomes STALE. A negative age,
                // where the saved time is after the mark, is also stale unless the limit is zero
                // or less.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    // Only this branch returns a playlist; every other path returns null and
                    // leaves a status that explains why.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch(FileNotFoundException e) {
            // This catch must come before IOException because FileNotFoundException is a subclass;
            // in the other order the code would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves the playlist to the json file and broadcasts the result
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name fails at once; the error broadcast then
        // carries no file name when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the EXPAND branch also calls this method, at a point where the
        // status is EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        // The wrapping loader is kept in the field, but onDestroy does not flag it while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is committed before the broadcast, so a receiver that calls isSaving sees
            // false.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Update the status of the AudioplayerPlaylistManager
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcast extras of this instance; the preference is what the static
        // checks read.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Saves a status in the preferences
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                LIBRARY_PREFS_NAME,
                Context.MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step broadcasts.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a message indicating there was an error, with the current status
     * and, if known, the file name and the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers call setStatus first for this extra to be correct.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // ---------------- IntentService ---------------//

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not flagged, so only a load in progress is cancelled; a
        // running or pending expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    // Cancel loading from file
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading returns true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                // A missing or empty file name fails before any read is attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The result is broadcast only if neither the service flag, nor the loader, nor a
                // leftover expander reports a cancel; otherwise control falls through to
                // CANCELLED_LOADING.
                if (!cancelled) {
                    if (loader == null || !loader.isCancelled()) {
                        if (expander == null || !expander.isCancelled()) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent set_intent = new Intent();
                                    set_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    set_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The playlist is stored before sending, so a receiver calling
                                    // getCurrentPlaylist gets the new one.
                                    AudioplayerPlaylistManager.currentPlaylist = playlist;
                                    set_intent.putExtra(EXTRA_FILENAME, filename);
                                    set_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    // Dispatch the broadcast
                                    broadcastManager.sendBroadcast(set_intent);
                                }
                            } else {
                                // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING,
                                // and the status extra says which.
                                Intent set_intent = new Intent();
                                set_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                set_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                set_intent.putExtra(EXTRA_STATUS, status.name());
                                set_intent.putExtra(EXTRA_FILENAME, filename);
                                // Dispatch the broadcast
                                broadcastManager.sendBroadcast(set_intent);
                            }
                            return;
                        }
                    }
                }
                // Reached only on cancellation; the status replaces LOADING, so isLoading stops
                // returning true.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier load; if there is none, it fails
                // at once with no file name or id.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that error broadcasts can name the source playlist when no expanded one
                // exists.
                String originalPlaylistId = playlist.id;
                // With a missing extra the id is 0, and getStringArray then throws
                // Resources.NotFoundException, which is not caught here.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null file name passes this test, so saving can still be requested;
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }

                Playlist newPlaylist = null;
                // A cancel that arrived before this intent ran stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Held in the field so that a cancel arriving during addTracks can
                            // reach it.
                            this.expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name
                                    );
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);
                                // Copies the source's metadata, since the constructor takes only
                                // the id and the name.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;

                                newPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }
                if (expander != null) {
                    // Checked after build, so a cancel during addTracks throws away the result.
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the new playlist before it becomes current and before
                    // the expanded broadcast.
                    AudioService.onPlaylistExpanded(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    Intent set_intent = new Intent();
                    set_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    set_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    AudioplayerPlaylistManager.currentPlaylist = newPlaylist;
                    set_intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    // Dispatch the broadcast
                    broadcastManager.sendBroadcast(set_intent);
                }

                // Saving changes the status to SAVING, then to SAVED or ERROR_SAVING, and sends
                // its own broadcast after the expanded one.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This is handled here on the main thread because the worker takes intents in order
            // and would reach the cancel only after the running one ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Take care of these immediately
                if (loader != null) {
                    // Marks the loader; loadPlaylist checks isCancelled once load returns and then
                    // leaves the status as LOADING.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which repeats the cancel checks on the
                // loader and expander.
                stopSelf();
            }
        }
        // Ensures onHandleIntent will be executed with the intent
        return super.onStartCommand(intent, flags, startId);
    }
}
