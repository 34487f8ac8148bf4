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
 * An {@link IntentService} subclass that loads, saves and expands a Playlist
 * on a separate handler thread and reports the results in local broadcasts.
 */
public class Audioplayer_1599216237_ca5344f5e1_PlaylistManager extends IntentService {
	/**
	 * actions for use in intents, either from client to server, or the other
	 * way.
	 */
	static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix()
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix()
			+ "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = getPackagePrefix()
			+ "broadcast.ERROR";

	// Extra used in all intents.
	static final String EXTRA_FILENAME = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME";

	// Extras for specific intents.
	static final String EXTRA_MAX_AGE_MILLISECS = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Extras for use in broadcasts by this IntentService.
	static final String EXTRA_ERROR_STATUS = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Read by onDestroy on the main thread while the worker writes it. setStatus also mirrors it
	 * into SharedPreferences for readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. Once set, it
	 * stays true for this service instance.
	 */
	private volatile boolean cancelled;

	// Used to send the results to the main thread.
	private LocalBroadcastManager broadcastManager;

	// Used for SharedPreferences
	private static final String PREF_FILE = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216237_ca5344f5e1.PlaylistManager";

	/**
	 * Key under PREF_FILE that holds the enum name. readStatus parses it with valueOf, so renaming
	 * a PlaylistStatus constant makes a stored value unreadable.
	 */
	private static final String STATUS = "STATUS";

	// Scaffolding to allow loading, saving and expanding in separate
	// threads while maintaining the ability to call cancel on them.
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Both fields are replaced by each new operation, so a cancel only reaches the current one.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A Playlist that is static to the process, so that it can be shared with
	 * calling threads.
	 */
	private static Playlist sharedPlaylist;

	public Audioplayer_1599216237_ca5344f5e1_PlaylistManager() {
		super("Audioplayer_1599216237_ca5344f5e1_PlaylistManager");
	}

	/** Creates an intent that loads a Playlist without an age limit. */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1599216237_ca5344f5e1_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * calls to here are already handled as intents on a background thread, so
	 * no need to worry about that. Loads a Playlist from file if available.
	 * 
	 * @return the Playlist if it was successfully loaded fresh.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist p = null;

		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return p;
		}

		try {
			// If the loader reports cancelled, no status is set here, so it stays LOADING from
			// onHandleIntent and null is returned. If it failed, the status is ERROR_LOADING.
			final long loadStart = System.currentTimeMillis();

			storage.load(this, filename);

			// the load may have been cancelled or may have failed.
			if (!storage.isCancelled() && !storage.hasFailed()) {
				// Age of the stored copy when the load started. Example: saved at 1,000 ms and
				// load started at 5,000 ms gives 4,000 ms, accepted under the one-day default of
				// 86,400,000 ms. A negative age, meaning the saved time is later than now, is
				// rejected unless the limit is 0 or less.
				final long age = loadStart - storage.savedTime;

				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					p = storage.getPlaylist(this);
				} else {
					// A stale copy returns null, and the caller then broadcasts
					// PLAYLIST_NOT_LOADED carrying STALE.
					setStatus(PlaylistStatus.STALE);
					return p;
				}

				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(p);
			} else if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, distinct from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}

	/**
	 * Calls to here are already handled as intents on a background thread, so
	 * no need to worry about that.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		// A null playlist or a null or empty filename fails before storage is touched.
		// broadcastError omits the filename extra when it is null.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// encapsulate the save operation in a PlaylistLoader so that
			// it can be cancelled safely
			storage = new Playlist.PlaylistLoader(p);

			if (storage == null) {
				return;
			}

			try {
				storage.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Sent only when save returned without an exception.
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Expand the shared Playlist using the set of resource IDs for the names of
	 * the arrays of the types of objects found in the Playlist. Calls to here
	 * are already handled as intents on a background thread, so no need to
	 * worry about that.
	 */
	private void expandPlaylist(int trackFilesResId, int titleFilesResId,
			int descFilesResId, int trackTypesResId, boolean save,
			String playlistFilename) {
		// the expander is stored as a member, so that any operations that are
		// long-running can be cancelled.
		Playlist p = sharedPlaylist;
		String playlistId = "";
		Resources res = null;

		if (p != null) {
			playlistId = p.id;
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);

			return;
		}

		if (!cancelled) {
			res = getResources();

			if (res == null) {
				p = null;
			}
		} else {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, p.id);

			return;
		}

		if (p != null && res != null) {
			expander = new Playlist.PlaylistExpander(p.id, p.name);

			if (expander != null) {

				// Each id defaults to 0 when its extra is absent. getStringArray throws
				// Resources.NotFoundException for an id that does not exist, and nothing here
				// catches it.
				final String[] expandedFileNames = res
						.getStringArray(trackFilesResId);
				final String[] expandedTitles = res
						.getStringArray(titleFilesResId);
				final String[] expandedDescriptions = res
						.getStringArray(descFilesResId);
				final String[] expandedTrackTypes = res
						.getStringArray(trackTypesResId);

				// Metadata the expander constructor does not take is copied across by hand.
				expander.description = p.description;
				expander.author = p.author;
				expander.artwork = p.artwork;
				expander.category = p.category;

				p = expander.addTracks(expandedFileNames, expandedTitles,
						expandedDescriptions, expandedTrackTypes).build();
			} else {
				p = null;
			}
		}

		// cancelled.
		if (expander != null && (expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}

		if (p != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(p);

			if (p != null) {
				broadcastPlaylistExpanded(p);
			}

			// A null filename can still set save, and savePlaylist then reports ERROR_SAVING.
			if (save) {
				savePlaylist(p, playlistFilename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	/**
	 * The status is committed to preferences synchronously, so readStatus sees it as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		putStatusPref(STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a name
	 * with no matching constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		final SharedPreferences sharedPref = wrapper.getSharedPreferences(
				PREF_FILE, Context.MODE_PRIVATE);

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		if (sharedPref != null && sharedPref.contains(STATUS)) {
			final String statusStr = sharedPref
					.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}

		return result;
	}

	// the prefix of the actions used in this service's intents.
	public static String getPackagePrefix() {
		return "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216237_ca5344f5e1.PlaylistManager.";
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent playlistSaved = new Intent();

		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(playlistSaved);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		final Intent playlistParsed = new Intent();

		playlistParsed.setAction(BROADCAST_PLAYLIST_EXPANDED);
		playlistParsed.addCategory(Intent.CATEGORY_DEFAULT);

		// share the expanded playlist with the receivers.
		sharedPlaylist = p;
		// sharedPlaylist is assigned before sending, so receivers calling getSharedPlaylist() get
		// this playlist. Only its id travels in the intent.
		playlistParsed.putExtra(EXTRA_PLAYLIST_ID, p.id);

		broadcastManager.sendBroadcast(playlistParsed);
	}

	private void broadcastError(String filename, String playlistID) {
		final Intent error = new Intent();

		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_ERROR_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(error);
	}

	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		final Intent loadedIntent = new Intent();

		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Assigned before sending for the same reason as in broadcastPlaylistExpanded.
		sharedPlaylist = p;
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void broadcastPlaylistNotLoaded(String name) {
		final Intent notLoadedIntent = new Intent();

		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, name);

		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		final SharedPreferences sharedPref = getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);

		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {
				editor.putString(key, status.name());

				editor.commit();
			}
		}
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus pmStatus = readStatus(wrapper);

		// EXPANDING counts as loading, and isSaving counts it too, because an expansion may end in
		// a save.
		return (pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus pmStatus = readStatus(wrapper);

		return (pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		final PlaylistStatus pmStatus = readStatus(wrapper);

		return (pmStatus == PlaylistStatus.EXPANDING);
	}

	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel threads if they are still running
		if (status != PlaylistStatus.SAVING && storage != null) {
			// A running save is left to finish here; only loads and expansions are cancelled.
			if (storage.isLoading() || storage.isSaving()) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/** Handle a command that started this service */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					// A playlist that loaded but was cancelled meanwhile is reported as
					// CANCELLED_LOADING, not as loaded.
					final Playlist p = loadPlaylist(filename, maxAgeMillisecs);

					// check status and only broadcast loaded status if the
					// load has not been cancelled.
					if (!cancelled
							&& (storage == null || !storage
									.isCancelled())
							&& (expander == null || !expander
									.isCancelled())) {
						if (p != null) {
							broadcastPlaylistLoaded(p, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saving needs a non-empty filename and the extra set to true.
				final boolean save = (!"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				expandPlaylist(fileNamesId, titleId, descId, trackTypeId, save,
						filename);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever sharedPlaylist holds when this intent is handled.
				String fileName = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(sharedPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time, so it would only see a cancel after the running job ended. The intent
			// still reaches onHandleIntent through super, which ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf ends the service once the queue is drained, and onDestroy then cancels
				// whatever is still running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
