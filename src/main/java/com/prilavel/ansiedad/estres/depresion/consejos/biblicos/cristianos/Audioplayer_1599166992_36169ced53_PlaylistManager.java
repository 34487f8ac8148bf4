/*
 * An IntentService that loads a saved playlist from a file, builds an expanded playlist from
 * string-array resources, and saves playlists back to a file. It reports each result to in-process
 * receivers through LocalBroadcastManager. Every step goes through setStatus, which updates the
 * in-memory status and persists it to SharedPreferences, so the static
 * readStatus/isLoading/isExpanding/isBusySaving helpers can report progress from outside the
 * service. The working playlist is a static field shared by the LOAD, EXPAND and SAVE actions.
 * EXPAND and SAVE need it already set, either by an earlier LOAD or by setCurrentPlaylist. CANCEL
 * is intercepted in onStartCommand on the main thread, so it can interrupt work that is running on
 * the worker thread.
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
 * IntentService queues the intents it receives and handles them one at a time on a single worker
 * thread, so a LOAD, EXPAND and SAVE sent in that order run in that order.
 */
public class Audioplayer_1599166992_36169ced53_PlaylistManager extends IntentService {

    /**
     * Actions handled in onHandleIntent, except CANCEL, which takes effect in onStartCommand.
     */
    public static final String ACTION_EXPAND        = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599166992_36169ced53.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD          = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599166992_36169ced53.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE          = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599166992_36169ced53.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL        = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599166992_36169ced53.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a prefix without the Audioplayer segment, unlike the action and broadcast
     * names, so they do not start with getPackagePrefix().
     */
    public static final String EXTRA_FILENAME = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599166992_36169ced53.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599166992_36169ced53.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599166992_36169ced53.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599166992_36169ced53.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599166992_36169ced53.PlaylistManager.broadcast.ERROR";

    // Name of the preferences file that holds the persisted status.
    private static final String PREFS_NAME = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599166992_36169ced53.PlaylistManager";

    // Maximum age of a saved playlist used when the load intent doesn't specify one.
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

    /**
     * Fallback passed to getString in readStatus; it is used only if the key exists but has no
     * string value.
     */
    public static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and save, and read from the main thread by onStartCommand and
     * onDestroy to mark an operation in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader _playlistStore;
    private volatile Playlist.PlaylistExpander _expander;
    private LocalBroadcastManager _broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist in the same process.
     */
    private static Playlist _currentPlaylist;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread between steps.
     */
    private volatile boolean _cancelled;

    // -------------------------------------------------------------------------------------------------------
    //                                         Constructors

    public Audioplayer_1599166992_36169ced53_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1599166992_36169ced53_PlaylistManager");
    }

    // -------------------------------------------------------------------------------------------------------
    //                                     Methods called by client

    /**
     * Create an Intent that will initiate loading of a Playlist.
     *
     * @param context - Context from which to create the Intent.
     * @param file - Filename where the Playlist is stored.
     *
     * @return Intent that will start loading of a Playlist.
     */
    static Intent createLoadIntent(Context context, String file) {
        // Explicit intent: it targets this service class directly, and the action selects the
        // branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599166992_36169ced53_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A max age of 0 switches off the freshness check in loadPlaylist, so the 24-hour default
        // applies only to load intents that omit this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted playlist status from local storage.
     *
     * @param context - Context that provides access to the local storage area.
     * @return PlaylistStatus - The persisted playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the status has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // constant; writeStatus stores only name() values.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", DEFAULT_STATUS.name()));
        }

        return status;
    }

    /**
     * Returns the prefix of the names used by this manager.
     *
     * @return String - The prefix.
     */
    public static String getPackagePrefix() {
        // Matches the start of the action, broadcast and preference names, but not the extra keys.
        return "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599166992_36169ced53.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist - The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a client supply the playlist that a later EXPAND or SAVE works on, without loading
        // it first.
        _currentPlaylist = playlist;
    }

    // -------------------------------------------------------------------------------------------------------
    //                                       Private methods

    /**
     * Loads the playlist saved in the specified file.
     *
     * @param playlistFile - The filename of the playlist to be loaded.
     * @return Playlist - The loaded playlist.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {
        // Stays null for every outcome other than a fresh, successful load; the status left behind
        // tells the caller which case occurred.
        Playlist loadedPlaylist = null;

        // Load the saved playlist data.
        _playlistStore = new Playlist.PlaylistLoader();
        if (_playlistStore != null) {
            try {
                long start = System.currentTimeMillis();
                // Throws FileNotFoundException or IOException, which are mapped to NOT_FOUND and
                // ERROR_LOADING below.
                _playlistStore.load(this, playlistFile);

                // Use the result only if the load was neither cancelled nor failed.
                if (!_playlistStore.isCancelled() && !_playlistStore.hasFailed()) {
                    // Age is measured from when the load started. Example: maxAge 86,400,000 ms
                    // (24 h) and a playlist saved 25 h before start gives an age of 90,000,000 ms,
                    // which exceeds maxAge, so the status becomes STALE and null is returned.
                    long age = start - _playlistStore.savedTime;
                    boolean ok = true;

                    // If caller specified a maximum age (newness), see if the playlist is fresh enough.
                    if (maxAge > 0) {
                        // A negative age means the saved time is later than the start time; that
                        // also counts as stale.
                        if (age < 0 || age > maxAge) {
                            ok = false;
                        }
                    }
                    if (ok) {
                        // The status is set to FRESH and AudioService is notified before
                        // onHandleIntent stores the playlist and broadcasts it.
                        loadedPlaylist = _playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (_playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; it maps a missing file to
                // its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String file) {
        boolean ok = false;
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            _playlistStore = new Playlist.PlaylistLoader(playlist);
            if (_playlistStore != null) {
                try {
                    _playlistStore.save(this, file);
                    // SAVED is persisted before the broadcast, so a receiver that calls readStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(file);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Covers both rejected input and an IOException during the save.
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        _status = status;
        // Persisting the status is what lets readStatus and the is* helpers report progress from
        // other components.
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        // Uses the manager obtained in onCreate, so the service must have been created before it
        // broadcasts.
        _broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously and blocks; callers run on the worker thread, apart
                // from any done during service creation.
                editor.commit();
            }
        }
    }

    private void broadcastError(String file, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at send time, so every caller sets the failure status before
        // calling this.
        broadcast.putExtra(EXTRA_STATUS, _status.name());
        if (file != null) {
            broadcast.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        _broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than _status, so it works without a service instance.
        return Audioplayer_1599166992_36169ced53_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1599166992_36169ced53_PlaylistManager.readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1599166992_36169ced53_PlaylistManager.readStatus(contextWrapper);
        // EXPANDING counts as busy saving too, because an expand can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // -------------------------------------------------------------------------------------------------------
    //                                     Override service hooks

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here rather than in the constructor because the service's Context is not usable
        // before onCreate.
        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so that it can finish writing; only loads and other
        // store work are marked cancelled.
        if (_status != PlaylistStatus.SAVING) {
            if (_playlistStore != null && (_playlistStore.isLoading() || _playlistStore.isSaving())) {
                _playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An expansion is cancelled whether it is running or still pending.
        if (_expander != null && (_expander.isRunning() || _expander.isPending())) {
            _expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the service's worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent, which is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a saved playlist into memory.
                setStatus(PlaylistStatus.LOADING);

                // Get needed data.
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours only if the extra is absent; createLoadIntent always sets
                // it to 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename is an ERROR_LOADING without touching storage.
                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAge);

                    // Did the user cancel the load?
                    if (_cancelled
                        || (_playlistStore != null && _playlistStore.isCancelled())
                        || (_expander != null && _expander.isCancelled())) {
                        // Cancellation takes priority over any result; a playlist loaded just
                        // before CANCEL arrived is discarded and not broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    }
                    else {
                        // Either load succeeded or it did not; there is no partial result.
                        if (loadedPlaylist != null) {
                            // Tell subscribers that the playlist was loaded into memory.
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes the shared current playlist before
                                // subscribers are told, so a receiver calling getCurrentPlaylist
                                // gets it.
                                _currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                _broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                          Intent broadcast = new Intent();
                          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                          // The status tells receivers why the load failed: STALE, NOT_FOUND or
                          // ERROR_LOADING as set by loadPlaylist.
                          broadcast.putExtra(EXTRA_STATUS, _status.name());
                          broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                          _broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    // Reached with a null or empty filename, which is echoed in the error
                    // broadcast only when non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a concurrent setCurrentPlaylist cannot change
                // the input partway through.
                Playlist inputPlaylist = _currentPlaylist;
                if (inputPlaylist != null) {
                    int filesResId = 0;
                    int namesResId = 0;
                    int descsResId = 0;
                    int typesResId = 0;
                    String playlistFile = null;
                    boolean saveAfter = false;
                    Playlist expandedPlaylist = null;

                    String playlistId = inputPlaylist.id;
                    // Each resource id defaults to 0 when the extra is missing.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A missing filename is null, not empty, so the save flag is still read below;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Save after expanding only if the filename isn't empty.
                    if (!"".equals(playlistFile)) {
                        // Assume client doesn't want to save unless explicitly requested.
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A CANCEL that arrived before this intent was handled stops the expansion
                    // before any resources are read.
                    if (_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create a playlist expander for the current playlist.
                            _expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (_expander != null) {
                                // Get the package resources corresponding to the ids the client provided.
                                String[] files = resources.getStringArray(filesResId);
                                // All four ids must name string arrays; getStringArray throws
                                // Resources.NotFoundException for an id with no array, including
                                // the default 0.
                                String[] names = resources.getStringArray(namesResId);
                                String[] descriptions =  resources.getStringArray(descsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Playlist-level metadata is copied from the input, so only the
                                // track list differs in the result.
                                _expander.author = inputPlaylist.author;
                                _expander.category = inputPlaylist.category;
                                _expander.description = inputPlaylist.description;
                                _expander.artwork = inputPlaylist.artwork;

                                // Call playlist expander to get a playlist with all tracks.
                                expandedPlaylist = _expander.addTracks(files, names, descriptions, types).build();
                            }
                        }
                    }

                    // Did the user cancel the expansion?
                    if (_expander != null && _expander.isCancelled()) {
                        // The expander itself can report cancellation, for example after
                        // onStartCommand or onDestroy called cancel on it.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // A null result from build is treated as an expansion error.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Tell the client subscribers that the playlist expanded successfully.
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one, so a later SAVE
                                // or EXPAND works on the expanded version.
                                _currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                _broadcastManager.sendBroadcast(broadcast);
                            }
                            // Did client ask to save the expanded playlist?
                            if (saveAfter) {
                                // Runs after the EXPANDED broadcast, so the status then moves on
                                // to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, playlistFile);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                    // without one, the error broadcast carries neither a file nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; setting it here first marks the service busy
                // before the inputs are checked.
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist.

                Playlist inputPlaylist = _currentPlaylist;
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current, which after an EXPAND is the expanded one.
                savePlaylist(inputPlaylist, playlistFile);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, before IntentService queues the intent
        // for the worker.
        if (intent != null) {
            // Cancel is handled here rather than in onHandleIntent() so that a running operation can be stopped.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the lifetime of this service instance, and the LOAD and
                // EXPAND branches both check it.
                _cancelled = true;
                if (_playlistStore != null) {
                    _playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (_expander != null) {
                    _expander.cancel();
                }
                // Stops the service, which triggers onDestroy and its own cancellation of the
                // store and expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
