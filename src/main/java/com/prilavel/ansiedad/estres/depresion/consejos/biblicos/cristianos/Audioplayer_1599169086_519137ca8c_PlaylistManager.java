/*
 * Runs as an IntentService that loads a saved playlist file, builds an expanded playlist from
 * string-array resources, and saves the current playlist, each picked by an action name built from
 * getPrefix(). The work runs on the service's worker thread in onHandleIntent. CANCEL is acted on
 * in onStartCommand on the main thread: it sets the cancelled flag and cancels the loader and
 * expander held in volatile fields. Every step records a PlaylistStatus both in memory and in
 * SharedPreferences, so static helpers such as isLoadingOrExpanding can read it without the
 * service. Results go out as local broadcasts carrying STATUS, FILENAME or PLAYLIST_ID extras. The
 * static currentPlaylist links the actions: LOAD and EXPAND set it, and EXPAND and SAVE read it.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599169086_519137ca8c_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by this instance. It is volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread, and broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the worker thread during EXPAND and read by onStartCommand and onDestroy to cancel a
     * running expansion; volatile so those threads see the latest object.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Replaced at each load and save, so CANCEL and onDestroy reach whichever read or write is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND test it to report a
	 * cancellation.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives one service instance: a playlist loaded by one start can be expanded
     * or saved by a later one.
     */
    private static Playlist currentPlaylist;
	
	public Audioplayer_1599169086_519137ca8c_PlaylistManager() {
		super("Audioplayer_1599169086_519137ca8c_PlaylistManager");
	}
	
	/**
	 * Reads the stored status rather than the field, so it works from any context while the
	 * service is not running; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599169086_519137ca8c.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			stat = PlaylistStatus.valueOf(statusName);
		}
		
		return stat;
	}
	
	/**
	 * Prefix for action and broadcast names. Extra keys are written out in full elsewhere with a
	 * different package path, so they are not built from this.
	 */
	public static String getPrefix() {
		
		return "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599169086_519137ca8c.PlaylistManager.";
	}
	
	
	/**
	 * MAX_AGE_MILLISECS is set to 0, which turns off the age check in load(), so a playlist of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", 
				null, context, Audioplayer_1599169086_519137ca8c_PlaylistManager.class);
		intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	/**
	 * Keeps the field and the stored copy in step: the field feeds broadcasts and onDestroy, and
	 * the stored copy feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599169086_519137ca8c.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Stored in the loader field so CANCEL and onDestroy can reach a running read. If the loader
	 * is cancelled, this returns null without a new status, leaving the caller's LOADING; if it
	 * failed, null with ERROR_LOADING. `now` is taken before reading, so read time does not add
	 * to the age. Example: maxAgeMillis 86400000 and a file stamped 25 h ago gives age 90000000,
	 * which is STALE.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) { 
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = now - loader.savedTime;
				// Bei maxAgeMillis > 0 werden zu alte Playlists (oder solche mit Zeitstempel in der Zukunft) verworfen
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					stat = PlaylistStatus.STALE;
					setStatus(stat);
					return null;
				}
				playlist = loader.getPlaylist(this);
				stat = PlaylistStatus.FRESH;
				setStatus(stat);
				// AudioService learns of the new playlist here, before onHandleIntent sends the
				// LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file gets NOT_FOUND, and any other IOException is logged and gets
				// ERROR_LOADING. Either way the method falls through and returns null.
				stat = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(stat);
		}
		return playlist;
	}

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING before the loader
	 * is touched. Otherwise the status stays SAVING during the write, which keeps onDestroy from
	 * marking the loader cancelled, and it ends as SAVED or ERROR_SAVING with a matching
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }


    /**
     * Sent through the LocalBroadcastManager made in onCreate, so only receivers in this app's
     * process get it.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);

    }

	/**
	 * This helper and the two below compare the stored status, which holds the last value written
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);

		return stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);

		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);

		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * The broadcaster is made here because IntentService calls onCreate before any intent reaches
	 * onHandleIntent, and every broadcast method uses it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

        // While the status is SAVING the loader is left alone, so a write in progress is not
        // marked cancelled. Otherwise a loader that is still loading or saving is set to
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
	    if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}


	/**
	 * The STATUS extra comes from the current field, so callers set the error status first.
	 * FILENAME and PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
		
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				// Lade Playlist
				setStatus(PlaylistStatus.LOADING);
				// LOADING is already stored at this point, so isLoadingOrExpanding reports true
				// for the whole read.
				String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME");
				// A missing extra falls back to one day, 86400000 ms; a value of 0 or less skips
				// the age check in load().
				long maxAgeMillis = intent.getLongExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = load(filename, maxAgeMillis);
				
				// Cancellation is tested before the null result because a cancelled load also
				// returns null but leaves the status at LOADING. Tested the other way round, it
				// would go out as a not-loaded broadcast.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					// STATUS here is whatever load() left: STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				else if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the current one here, which EXPAND and SAVE read
					// later.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if ((getPrefix() + "action.EXPAND").equals(action)) {
				// Expandiere die Playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none, it
				// ends as ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null filename passes this test, so the flag is still read. For example, with
				// FILENAME absent and SAVE_AFTER_EXPANDING true, savePlaylist gets null and ends
				// as ERROR_SAVING. An empty filename leaves the flag false.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				
				// Erzeuge ein PlaylistExpander-Objekt
				if (cancelled) {
					// A CANCEL that arrived before the expander is created ends the request here
					// without building anything.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and name and copies
						// its author, description, category and artwork below, so only the tracks
						// come from the four resource arrays.
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name
								);
						if (expander != null) {
							// Expandiere die Playlist
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.artwork = playlist.artwork;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Tested before the result, so an expansion cancelled partway reports
				// CANCELLED_EXPANDING even if build() returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);	

					// AudioService gets the expanded playlist before the broadcast, and the
					// expanded playlist replaces the current one, so a later SAVE writes it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
					// Saving afterwards moves the status through SAVING to SAVED or ERROR_SAVING,
					// so in that case EXPANDED is not the final stored value.
					if (saveAfterExpanding) {
						// Speichere die Playlist in einer Datei
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getPrefix() + "action.SAVE").equals(action)) {
				// With no current playlist, savePlaylist turns this SAVING into ERROR_SAVING and
				// broadcasts the error.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
				
			}
			else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// Abbruch wird in onStartCommand() behandelt
			}			
		}
	}

	/**
	 * onStartCommand runs on the main thread while onHandleIntent may be busy with an earlier
	 * intent, so setting the flags here reaches that running work. The intent is still passed to
	 * super, which queues it, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
                    expander.cancel();
                }
				stopSelf();
			}			
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}




}
