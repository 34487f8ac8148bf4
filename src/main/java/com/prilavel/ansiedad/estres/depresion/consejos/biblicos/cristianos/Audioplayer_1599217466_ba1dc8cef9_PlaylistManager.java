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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1599217466_ba1dc8cef9_PlaylistManager extends IntentService {

	/**
	 * The status is saved under this preferences name so that readStatus, and with it isExpanding,
	 * isLoading and isSaving, can report progress to an Activity that has no reference to the
	 * running service.
	 */
	private static final String PREFERENCES = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599217466_ba1dc8cef9.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos."
            + "Audioplayer_1599217466_ba1dc8cef9" + ".PlaylistManager.action."; //$NON-NLS-1$
	private static final String BROADCAST_PREFIX = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos."
			+ "Audioplayer_1599217466_ba1dc8cef9" + ".PlaylistManager.broadcast.";  //$NON-NLS-1$

	private static final String EXTRA_PREFIX = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos."
			+ "PlaylistManager.extra."; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcaster;

	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns true if the stored status of the PlaylistManager says that a
	 * playlist is currently being expanded.
	 *
	 * @param context ContextWrapper (Activity or Service).
	 * @return True if expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status of the PlaylistManager says that a
	 * playlist file is currently being loaded, or a loaded playlist is being
	 * expanded.
	 *
	 * @param context ContextWrapper (Activity or Service).
	 * @return True if loading a playlist or expanding it.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the stored status of the PlaylistManager says that the
	 * loaded playlist is currently being saved to file, or a loaded playlist is
	 * being expanded.
	 *
	 * @param context ContextWrapper (Activity or Service).
	 * @return True if saving the loaded playlist or expanding it.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates a LOAD intent that can load the given file.
	 *
	 * @param context  The Context.
	 * @param filename Name of raw-resource playlist file.
	 * @return The new LOAD intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1599217466_ba1dc8cef9_PlaylistManager.ACTION_PREFIX + "LOAD", //$NON-NLS-1$
                null, context, Audioplayer_1599217466_ba1dc8cef9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero accepts a saved playlist of any age. Without this extra,
		// onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// saveStatus writes the constant's name(). A stored string that is not a constant name
			// would make valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns the name of this manager's shared preferences, followed by a dot,
	 * for use as a prefix.
	 */
	public static String getPreferencesPrefix() {
		return PREFERENCES + '.';
	}

	/**
	 * Sets the static variable that holds the current playlist.
	 *
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1599217466_ba1dc8cef9_PlaylistManager.currentPlaylist = playlist;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {

		this.loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		if (this.loader != null) {
			PlaylistStatus status;
			try {
				// The time is taken before the read, so the age is measured from the start of
				// loading.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Loading could have been cancelled
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Check age of loaded playlist
					long age = now - this.loader.savedTime;
					// A maxAge of zero or less turns the age check off. A negative age means the
					// saved time lies after the read started. For example, a playlist saved 25
					// hours ago with maxAge of one day is STALE and no playlist is returned.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) //$NON-NLS-1$
		{
			// While the status is SAVING, onDestroy does not cancel the loader, so a write in
			// progress is left to finish.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}


	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously. Status changes are made from the worker thread in
				// onHandleIntent.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");  //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries this.status, so callers must set the status before calling this
		// method.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	public Audioplayer_1599217466_ba1dc8cef9_PlaylistManager() {
		super("Audioplayer_1599217466_ba1dc8cef9_PlaylistManager"); //$NON-NLS-1$
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created here, before any intent is handled, because every broadcast
		// method uses it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading/saving the playlist, if loading or expanding could
		// still be cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.builder != null) {
			if (this.builder.isPending() || this.builder.isRunning()) {
				this.builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "LOAD").equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing. createLoadIntent
				// always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// A CANCEL can arrive on the main thread while the worker thread loads. It is
					// checked only after loading, so a cancelled load reports CANCELLED_LOADING
					// and leaves currentPlaylist unchanged.
					if (!this.cancelled
							&& (this.loader == null || !this.loader.isCancelled())
							&& (this.builder == null || !this.builder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Send broadcast to notify that loading has
								// completed
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a load that succeeded and was
								// not cancelled.
								Audioplayer_1599217466_ba1dc8cef9_PlaylistManager.currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(loadedIntent);
							}
							return;
						} else {
							// Send broadcast to notify that the playlist could
							// not be loaded
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left behind, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							loadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(loadedIntent);
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist. Without
				// one, it reports ERROR_EXPANDING with no ids.
				Playlist current = Audioplayer_1599217466_ba1dc8cef9_PlaylistManager.currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					// Each of these extras must name a string-array resource. getStringArray
					// throws Resources.NotFoundException for an ID that does not exist, such as
					// the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.builder = new Playlist.PlaylistExpander(
									current.id, current.name);
							if (this.builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.builder.author = current.author;
								this.builder.description = current.description;
								this.builder.category = current.category;
								this.builder.artwork = current.artwork;
								playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (this.builder == null || !this.builder.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								// Send broadcast to notify that expanding has
								// completed
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED"); //$NON-NLS-1$
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist see the expanded playlist.
								Audioplayer_1599217466_ba1dc8cef9_PlaylistManager.currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(expandedIntent);
							}
							// Save the expanded playlist if saving was
							// requested.
							if (save) {
								// Saving runs after the expanded broadcast, so the status moves
								// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
							return;
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "SAVE").equals(action)) {
				// SAVE writes whichever playlist was last loaded, expanded or set.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1599217466_ba1dc8cef9_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while onHandleIntent is still busy with an earlier intent. The flag is never
			// reset, so a later LOAD or EXPAND handled by this same instance reports a cancelled
			// status.
			if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				// Cancel loading or expanding the playlist.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				stopSelf();
			}
		}
		// super queues the intent, CANCEL included, for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
