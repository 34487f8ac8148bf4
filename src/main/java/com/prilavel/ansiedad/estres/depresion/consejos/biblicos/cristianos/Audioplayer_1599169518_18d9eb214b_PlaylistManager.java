/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is built on ACTION_PREFIX. Each
 * request first records a PlaylistStatus through setStatus, which keeps it in a volatile field and
 * also commits it to private SharedPreferences, so getStatus and the isXxx helpers can read it
 * from other components. Loading and expanding both replace the static currentPlaylist, and
 * expanding and saving read it, so an expand or save needs a playlist already set by a load, an
 * expand or setCurrentPlaylist. Cancel intents are handled in onStartCommand on the main thread,
 * which sets flags that the worker thread checks.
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

public class Audioplayer_1599169518_18d9eb214b_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599169518_18d9eb214b";

    private static final String PACKAGE_LOCATION = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager";

    public static final String ACTION_PREFIX = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599169518_18d9eb214b.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys are built on PACKAGE_LOCATION, not ACTION_PREFIX, so senders and receivers must
     * use these constants rather than build keys from the action prefix.
     */
    public static final String EXTRA_FILENAME = PACKAGE_LOCATION
            + ".extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_LOCATION
            + ".extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = PACKAGE_LOCATION
            + ".extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = PACKAGE_LOCATION
            + ".extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = PACKAGE_LOCATION
            + ".extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_LOCATION
            + ".extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_LOCATION
            + ".extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = PACKAGE_LOCATION
            + ".extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_LOCATION
            + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Prefs file name shared by persistStatus and getStatus; both must use it so that a status
     * written by the service is seen by the static readers.
     */
    private static final String PREFS_LOCATION = PACKAGE_NAME + "."
            + "PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent may be replacing it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and not cleared anywhere in this class, so once it is set, every
     * later load or expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1599169518_18d9eb214b_PlaylistManager() {
        super(Audioplayer_1599169518_18d9eb214b_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1599169518_18d9eb214b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works without a running service. It
     * yields UNKNOWN when nothing has been written, and the stored string must be a PlaylistStatus
     * name, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_LOCATION,
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        status.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this, so it must be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled even while a save is in progress, unlike the loader above.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for one intent at a time, so a long load
     * delays any queued expand or save. Only cancel acts ahead of the queue, through
     * onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to 24*60*60*1000 = 86,400,000 ms, one day.
                // createLoadIntent always passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                // Fails at once with ERROR_LOADING. broadcastError adds the filename extra only
                // when it is non-null, so a missing name sends none and an empty name sends "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is neither stored nor broadcast as loaded.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);

                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // can fetch it with getCurrentPlaylist and match it to the id in the
                        // intent.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on whatever playlist is current. Without one it reports
                // ERROR_EXPANDING with neither a filename nor an id extra.
                Playlist originalPlaylist = Audioplayer_1599169518_18d9eb214b_PlaylistManager.currentPlaylist;
                Playlist playlist = null;

                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                } else {
                    // Each resource-id extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so the sender must supply all four array ids.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Needs a non-empty filename and the flag. A null filename still passes this
                    // test: null with the flag true gives true, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // Returns before anything is built, so the expander field keeps its earlier
                    // value.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in the volatile field so that a cancel from onStartCommand or
                            // onDestroy can reach it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.name);
                            if (expander != null) {
                                String[] fileNames = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] fileDescriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // The new playlist keeps the original id, name, author,
                                // description, category and artwork; only its tracks come from the
                                // resource arrays.
                                expander.author = originalPlaylist.author;
                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                expander.artwork = originalPlaylist.artwork;
                                playlist = expander
                                        .addTracks(fileNames, titles,
                                                fileDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during addTracks or build wins even
                    // if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before receivers and before any save, so it gets
                        // the expanded playlist first.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so within this one intent the status
                            // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current when this intent runs, which may be a playlist
                // replaced by an earlier queued load or expand.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loaded, was neither cancelled nor failed, and passed the
     * age check. Every other path returns null, with the status telling why, except a cancelled
     * load, which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent in load does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    final long age = currentTimeMillis - loader.savedTime;

                    // Example: with maxAge 86,400,000 and a playlist saved two days earlier, age
                    // is 172,800,000, which is over the limit, so the result is STALE. A negative
                    // age means savedTime is later than now and is also treated as stale. A maxAge
                    // of 0 or less skips the check.
                    if (maxAgeMillis > 0
                            && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the load here, before onHandleIntent checks for
                        // cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Serves both ACTION_SAVE and saving after an expand. A null playlist, or a null or empty
     * filename, fails without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later onDestroy or cancel sees this save loader
            // rather than the last load's.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // Reached only if save returned without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Puts the current status name in EXTRA_STATUS, so callers must set the failing status first.
     * The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field that broadcastError reads and also persists it, so a change is seen both
     * inside this instance and by the static getStatus readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String name, PlaylistStatus newStatus) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_LOCATION,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, newStatus.name());

                // commit writes synchronously, so the new status is stored before the next step,
                // such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel reaches the
     * loader and expander while the worker thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
