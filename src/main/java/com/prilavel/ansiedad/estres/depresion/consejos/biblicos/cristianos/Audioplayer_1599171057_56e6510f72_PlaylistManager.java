/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts, and each step is recorded as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so other components
 * can poll progress through readStatus and the isLoading, isSaving and isExpanding helpers. A load
 * reads a file through Playlist.PlaylistLoader, can reject it as stale by age, and stores the
 * result in the static currentPlaylist. An expand builds a new playlist from that current one plus
 * four string-array resources and can save it afterwards, while a save writes the current playlist
 * to a file. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag and
 * cancel work that the worker thread is already running.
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

public class Audioplayer_1599171057_56e6510f72_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "STATUS";
    /**
     * Used as maxAge only when a load intent carries no max age extra.
     */
    private static final long DEFAULT_MAX_AGE = 86400000; // 24*60*60*1000 milliseconds = 1 day
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; loading and saving both reuse this one field.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before each of those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; the load handler checks it after loading and the expand handler
     * checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; a load writes it, an expand reads and then
     * replaces it, and a save reads it.
     */
    private static Playlist currentPlaylist;
	
	public Audioplayer_1599171057_56e6510f72_PlaylistManager()
	{
		super("Audioplayer_1599171057_56e6510f72_PlaylistManager");
	}
	
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599171057_56e6510f72_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }
	
    /**
     * Returns the playlist or null. A null result comes with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with the status left unchanged when the loader reports cancellation
     * without failure. Example: with maxAge 86400000 and savedTime 25 hours before now,
     * elapsedTime is 90000000, which is greater than maxAge, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // now is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long elapsedTime = now - loadTask.savedTime;
                    // A maxAge of 0 or less skips the check; a negative elapsed time means
                    // savedTime lies after now, and that is also treated as stale.
                    if (maxAge > 0 && (elapsedTime < 0 || elapsedTime > maxAge)) {
                        // the playlist is stale
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
	
    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs!=null && sharedPrefs.contains(STATUS)) status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
	
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context)==PlaylistStatus.EXPANDING);
    }
	
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
        // a save.
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }
	
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }
	
    /**
     * Each ACTION_ and BROADCAST_ name starts with this prefix; the EXTRA_ keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager.";
    }
	
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing filename, or no playlist, yields ERROR_SAVING and an error broadcast
        // without touching loadTask.
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
		
        setStatus(PlaylistStatus.SAVING);
        // Replacing loadTask with a loader that wraps the playlist lets onDestroy and a cancel see
        // the running save.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask==null) return;
		
        try {
            loadTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
	
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }
	
    /**
     * Each error broadcast carries the current status name, which tells the receiver which stage
     * failed; the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }
	
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599171057_56e6510f72.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
	
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy() {
        // A running load is cancelled, but a save is left to finish while the status is SAVING.
        if (status!=PlaylistStatus.SAVING && loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already in
        // progress; the intent still goes on to super and reaches onHandleIntent, where it does
        // nothing.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            // this flag is checked by the load and expand handlers, which then report a cancellation
            cancelled = true;
            if (loadTask!=null) {
                loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expandTask!=null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent localIntent;
        String playlistId;
        String filename;
        if (intent == null) return;
        final String action = intent.getAction();
		
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra defaults to one day; createLoadIntent always sends 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
            if (filename==null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // Checked after the load, so a cancel overrides a playlist that did load, and the
            // result becomes CANCELLED_LOADING.
            if (cancelled || (loadTask!=null && loadTask.isCancelled()) || (expandTask!=null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // Broadcasts the Intent to send the loaded data
                    localIntent = new Intent();
                    // The filter's action is BROADCAST_PLAYLIST_LOADED
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    // Sets the category to DEFAULT
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // store the playlist object for quick retrieval
                    setCurrentPlaylist(playlist);
                    // Receivers get only the filename and id; the playlist object itself is read
                    // through getCurrentPlaylist.
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    // Broadcasts the Intent
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                // Broadcasts the Intent to report that the playlist wasn't loaded
                localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Puts the status into the Intent
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                // Broadcasts the Intent
                broadcastManager.sendBroadcast(localIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = getCurrentPlaylist();
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            boolean save_after;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistId = current.id;
                // resource ids of the string arrays that need to be loaded into the playlist object
                filesResId = intent.getIntExtra(EXTRA_FILES_RES, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set, and savePlaylist then
                // rejects it with ERROR_SAVING.
                save_after = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
            }
            Resources resources;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else if (current != null && (resources=this.getResources())!=null) {
                // The new playlist keeps the current id, name, description, artwork, author and
                // category, but its tracks come only from the resource arrays.
                expandTask = new Playlist.PlaylistExpander(current.id, current.name);
                if (expandTask!=null) {
                    String[] audioFiles = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypeTokens = resources.getStringArray(trackTypesResId);
                    expandTask.description = current.description;
                    expandTask.artwork = current.artwork;
                    expandTask.author = current.author;
                    expandTask.category = current.category;
                    playlist = expandTask.addTracks(audioFiles, titles, descriptions, trackTypeTokens).build();
                }
                else {
                    playlist = null;
                }
            }
            else {
                playlist = null;
            }
            // A cancel during building wins over a playlist that was built.
            if (expandTask!=null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist==null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before the broadcast is sent and before currentPlaylist
                // is replaced.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    // Broadcasts the Intent to send the expanded playlist
                    localIntent = new Intent();
                    // The filter's action is BROADCAST_PLAYLIST_EXPANDED
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    // Sets the category to DEFAULT
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // store the playlist object for quick retrieval
                    setCurrentPlaylist(playlist);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    // Broadcasts the Intent
                    broadcastManager.sendBroadcast(localIntent);
                }
                // The save runs after the EXPANDED broadcast and moves the status on through
                // SAVING to SAVED or ERROR_SAVING.
                if (save_after) {
                    savePlaylist(playlist, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; null gives ERROR_SAVING.
            playlist = getCurrentPlaylist();
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is already handled in onStartCommand()
        }
    }
}
