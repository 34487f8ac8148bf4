/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The loaded playlist sits in a static field
 * that other components read and replace. Each handler records its progress as a PlaylistStatus,
 * both in a volatile field and in private shared preferences, so the static is* helpers can answer
 * without a service instance. A cancel intent is acted on in onStartCommand on the main thread,
 * which lets it reach a request the worker thread is still running. It flags the current loader
 * and expander, and the handlers check those flags after their long step.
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

public class PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170583_4bea3a5569.PlaylistManager.action.LOAD";
	static final String PLAYLIST_LOADED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170583_4bea3a5569.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170583_4bea3a5569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String ACTION_SAVE = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170583_4bea3a5569.PlaylistManager.action.SAVE";
	static final String PLAYLIST_SAVED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170583_4bea3a5569.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String ACTION_EXPAND = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170583_4bea3a5569.PlaylistManager.action.EXPAND";
	static final String PLAYLIST_EXPANDED = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170583_4bea3a5569.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String ACTION_CANCEL = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170583_4bea3a5569.PlaylistManager.action.CANCEL";
	static final String ERROR = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170583_4bea3a5569.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = 
			"com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME";	
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = 
			"com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
			"com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = 
			"com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
			"com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String PLAYLIST_MANAGER_PREFS = 
			"com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170583_4bea3a5569.PlaylistManager";
	static final String STATUS_PREF = "STATUS";
	
	/**
	 * One day in milliseconds, used as the max age when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long ONE_DAY = 86400000;
	/**
	 * Shared by every instance of the service and by callers of getLoadedPlaylist and
	 * setLoadedPlaylist, so it outlives a destroyed service while the class stays loaded.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read or changed from the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only ever set to true, so after a cancel, later load and expand requests handled by this
	 * same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	public PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audioplayer_1599170583_4bea3a5569_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. putStatus stores name(), which valueOf maps back;
	 * any other text would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
				context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static Intent createLoadIntent(Context context, 
			String filename) {
		
		// A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist of any
		// age loads.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last setStatus call by any instance,
	 * not whether a request is running right now.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		
		return isExpanding;
	}	

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}
		
		return isSavingOrExpanding;
	}
		
	// Prefix shared by the action and broadcast names.
	public static String getPrefsName() {
		return PLAYLIST_MANAGER_PREFS + ".";
	}
	
	static Playlist getLoadedPlaylist() {
		return PlaylistManager.currentPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Don't cancel saving in progress.
		if (status != PlaylistStatus.SAVING) {
			// Marks the loader cancelled by setting its state directly; the worker thread sees
			// this through loader.isCancelled in handleLoad.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
			
		// A pending expander is cancelled too, so a running handleExpand ends with
		// CANCELLED_EXPANDING.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}			

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests arrive here one at a time on the worker thread, in the order they were started.
		if (intent != null) {		
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				handleLoad(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				handleExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				handleSave(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so it can flag work the worker thread is busy with. The
		// cancel intent still goes to super and later reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void handleLoad(Intent intent) {
		// LOADING is stored first so isLoadingOrExpanding answers true while the file is read.
		setStatus(PlaylistStatus.LOADING);
		
		final String filename = intent.
				getStringExtra(EXTRA_FILENAME);
		final long maxAgeInMilliseconds = intent.
				getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
		
		// A missing or empty filename fails at once with ERROR_LOADING, before any file access.
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
		
		// Checked after the load because a cancel can arrive from the main thread while the load
		// runs. A cancelled loader or a cancelled expander also counts as cancelled.
		if (cancelled || (loader != null && loader.isCancelled()) || 
				(expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
	
		if (playlist != null) {
			if (playlist != null) { 
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Stored before the broadcast so a receiver that calls getLoadedPlaylist sees the
				// new playlist.
				PlaylistManager.currentPlaylist = playlist;
				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}			
		} else {
			// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why no
			// playlist came back.
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			

			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void handleExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
				
		// Expansion works on the playlist left by a load or by setLoadedPlaylist; with none it
		// ends with ERROR_EXPANDING.
		Playlist playlist = PlaylistManager.currentPlaylist;
		
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		
		String id = playlist.id;
		boolean saveAfterExpanding = false;
		
		// Each ID must name a string array resource, and getStringArray throws
		// Resources.NotFoundException for one that names none, such as the default 0.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
				0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
				0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
				0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
				0);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename passes this test because "".equals(null) is false; savePlaylist then
		// rejects it with ERROR_SAVING.
		if (!"".equals(filename)) {
			if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			}				
		}			
		
		Playlist newPlaylist = null;
		
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;
		} else {
			Resources resources = this.getResources();
			
			if (resources != null) {
				// The expander is built with the old playlist's id and name, and the metadata
				// copied below carries over to the expanded playlist.
				expander = new Playlist.PlaylistExpander(
						playlist.id, playlist.name);
				
				if (expander == null) {
					newPlaylist = null;
				} else {				
					String[] files = resources.getStringArray(
							filesResId);
					String[] titles = resources.getStringArray(
							titlesResId);
					String[] descriptions = resources.getStringArray(
							descriptionsResId);
					String[] trackTypes = resources.getStringArray(
							trackTypesResId);
					
					expander.author = playlist.author;
					expander.description = playlist.description;
					expander.category = playlist.category;
					expander.artwork = playlist.artwork;
					
					newPlaylist = 
							expander.addTracks(files, 
									titles, descriptions, trackTypes).build();					
				}								
			}
		} 
		
		// Checked after building because onStartCommand or onDestroy can cancel the expander from
		// the main thread while addTracks runs.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, id);
			return;
		}
		
		if (newPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			
			// AudioService learns of the new playlist before the static field and the broadcast
			// are updated.
			AudioService.onPlaylistExpanded(newPlaylist);
			
			if (newPlaylist != null) { 
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				PlaylistManager.currentPlaylist = newPlaylist;
				
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			// The save goes through savePlaylist, which moves the status from EXPANDED to SAVING
			// and then to SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(newPlaylist, filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, id);			
		}
	}
	
	private void handleSave(Intent intent) {
		// Saves whatever playlist the static field holds; a null playlist or an empty filename
		// ends in ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		Playlist playlist = PlaylistManager.currentPlaylist;
		savePlaylist(playlist, filename);		
	}
	
	private void savePlaylist(Playlist playlist, String filename) { 
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set again because handleExpand arrives here with EXPANDED, and onDestroy leaves the
		// loader alone only while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		// Keeping the saving loader in the field lets onStartCommand reach it.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}			
	}
	
	private Playlist loadPlaylist(
			String filename, 
			long maxAgeInMilliseconds) {
	
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return playlist;
		}
		
		try {
			// The time is taken before the read, so the age is measured from the start of loading.
			final long currentTimeInMilliseconds = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled load sets no status here; handleLoad sees loader.isCancelled and reports
			// CANCELLED_LOADING.
			if (!loader.hasFailed() && !loader.isCancelled()) {
				final long ageInMilliseconds = 
						currentTimeInMilliseconds - loader.savedTime;
				
				// Example: saved at 10:00 and read at 11:00 gives an age of 3,600,000 ms, under
				// ONE_DAY, so the playlist is FRESH. A savedTime in the future gives a negative
				// age and counts as STALE, and a max age of 0 or less skips the test.
				if (maxAgeInMilliseconds > 0 && 
						(ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				} else {			
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService learns of the playlist before handleLoad broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		} catch (FileNotFoundException fileNotFoundException) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	
		return playlist;
	}	
	
	/**
	 * Reads the status field, so each caller sets the failing status first. The filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);			
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}

		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Keeps the field and the stored copy in step: the field feeds broadcast extras and onDestroy,
	 * while the stored copy feeds the static is* helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREF, status);
	}
	
	private void putStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that follows goes out.
				editor.commit();
			}
		}			
	}
}
