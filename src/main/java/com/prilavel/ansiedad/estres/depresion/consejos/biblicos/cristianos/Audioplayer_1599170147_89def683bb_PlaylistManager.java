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
 * IntentService runs queued intents one at a time on a worker thread, while onStartCommand runs on
 * the main thread. That is why CANCEL can take effect while a LOAD or EXPAND is still running.
 * Status is persisted to shared preferences so other components can query it through the static
 * helpers.
 */
public class Audioplayer_1599170147_89def683bb_PlaylistManager
        extends IntentService {

  /**
   * Static so the playlist outlives this service instance, which stops once its queue is empty.
   * LOAD and EXPAND set it; SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because the worker thread writes them and the main thread reads them
   * in onStartCommand and onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander builder;
  /**
   * Only assigned in onCreate; every broadcast helper dereferences it.
   */
  private LocalBroadcastManager broadcaster;

  public Audioplayer_1599170147_89def683bb_PlaylistManager() {
    super("Audioplayer_1599170147_89def683bb_PlaylistManager");
  }

  /**
   * Creates an intent to load a playlist file.
   *
   * @param context
   * the context
   *
   * @param filename
   * the playlist file name
   *
   * @return the intent
   */
  static android.content.Intent createLoadIntent(Context context, 
      String filename) {
    // Create the intent and set the action
    android.content.Intent intent =
        new android.content.Intent(
            getPrefix() + "action.LOAD",
            null, context, Audioplayer_1599170147_89def683bb_PlaylistManager.class);
    // Set the filename
    intent.putExtra(
        "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME",
        filename);
    // Set the max age to 0 (0 means no age limit)
    intent.putExtra(
        "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);
    // Done
    return intent;
  }

  /**
   * Loads a playlist.
   *
   * @param fileName the file name
   * @param maxFileAgeMillis the maximum age of the file in milliseconds
   *
   * @return the populated playlist
   */
  private Playlist loadPlaylist(String fileName, long maxFileAgeMillis) {
    // Stays null unless a fresh read succeeds, so null means nothing was loaded.
    Playlist playlist = null;
    // Instantiate the loader
    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
      try {
        // Get now
        long now = System.currentTimeMillis();
        // Load the raw playlist data
        storage.load(this, fileName);
        // A cancelled load changes no status, a failed one gives ERROR_LOADING. For example, data
        // loaded 2000 ms ago with a max age of 1000 ms gives STALE. A negative freshness, meaning
        // loadedAt is later than now, is also STALE. A max age of 0 or less skips the check
        // entirely.
        if (storage.isCancelled()) {
          // PlaylistLoader was cancelled, do nothing.
        }
        else if (storage.hasFailed()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        else {
          // See how fresh it is
          long freshness = now - storage.savedTime;
          // If max age set and the data exceeds it...
          if (maxFileAgeMillis > 0 &&
              (freshness < 0 ||
              freshness > maxFileAgeMillis)) {
            // ...then report the age of the data
            updateStatus(PlaylistStatus.STALE);
          }
          else {
            // Read the data into the playlist
            playlist = storage.getPlaylist(this);
            // Done
            updateStatus(PlaylistStatus.FRESH);
            // Set it into the audio service
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own status, separate from other I/O errors. Nothing is broadcast
        // here; the caller reports it with PLAYLIST_NOT_LOADED.
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // Null when cancelled, failed, stale or on an exception.
    return playlist;
  }

  /**
   * Reads the status from preferences storage.
   *
   * @param context
   * the context
   *
   * @return the status
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Returned when no status has been written yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Must be the same preferences name that writeStatus uses.
    SharedPreferences preferences =
        context.getSharedPreferences(
            "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170147_89def683bb.PlaylistManager",
            Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        String strStatus =
                preferences.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name());
        // valueOf throws for any string that is not a constant name; writeStatus stores only
        // name() values.
        status = PlaylistStatus.valueOf(strStatus);
      }
    }
    return status;
  }

  /**
   * Every action and broadcast name is this prefix, which ends with a dot, plus a suffix. Senders
   * and receivers must build names the same way.
   */
  public static String getPrefix() {
    return "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170147_89def683bb.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Saves a playlist.
   *
   * @param playlist the playlist
   * @param fileName the file name
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    // A missing playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
    // without a playlist ID.
    if (playlist == null ||
        (fileName == null ||
            "".equals(fileName))) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    // Start saving
    updateStatus(PlaylistStatus.SAVING);
    // Instantiate the loader
    storage = new Playlist.PlaylistLoader(playlist);
    if (storage == null) {
      return;
    }
    // The save runs synchronously on the worker thread.
    try {
      storage.save(this, fileName);
      // Done
      updateStatus(PlaylistStatus.SAVED);
      // Broadcast a "saved" message
      broadcastSaved(fileName);
    } catch (IOException e) {
      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Updates the status.
   *
   * @param status the new status
   */
  private void updateStatus(PlaylistStatus status) {
    // Update the in-memory status
    this.status = status;
    // Write it to storage
    writeStatus("STATUS", status);
  }

  /**
   * Broadcasts a "saved" message.
   *
   * @param fileName the file name
   */
  private void broadcastSaved(String fileName) {
    // Receivers match on the action; CATEGORY_DEFAULT is always added.
    android.content.Intent intent = new android.content.Intent();
    intent.setAction(
        getPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra(
            "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME",
            fileName);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Writes the status to preferences storage.
   *
   * @param key
   * the key
   *
   * @param status
   * the status
   */
  private void writeStatus(String key, PlaylistStatus status) {
    // commit writes synchronously, so a readStatus right after this sees the new value.
    SharedPreferences preferences =
        getSharedPreferences(
            "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599170147_89def683bb.PlaylistManager",
            Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Write the status
        editor.putString(key, status.name());
        // Commit the changes
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error message.
   *
   * @param filename
   * the filename, or null if n/a
   *
   * @param playlistId
   * the playlist ID or null if n/a
   */
  private void broadcastError(String filename, String playlistId) {
    android.content.Intent intent = new android.content.Intent();
    intent.setAction(
        getPrefix() + "broadcast.ERROR");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    // Carries the status last set by updateStatus, so receivers can tell which failure happened.
    intent.putExtra(
            "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.STATUS",
           status.name());
    if (filename != null) {
      intent.putExtra(
              "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME",
            filename);
    }
    if (playlistId != null) {
      intent.putExtra(
              "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID",
            playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Gets the current playlist.
   *
   * @return the playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns whether playlist expanding is occurring.
   *
   * @param context
   * the context
   *
   * @return whether expanding is occurring
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reflects the last persisted status, not whether the service is actually running.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns whether playlist loading or expanding is occurring.
   *
   * @param context
   * the context
   *
   * @return whether loading or expanding is occurring
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return
        status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns whether playlist saving or expanding is occurring.
   *
   * @param context
   * the context
   *
   * @return whether saving or expanding is occurring
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return
        status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A pending load or save is cancelled unless the status is SAVING; an active expander is
    // cancelled in every case.
    if ((status != PlaylistStatus.SAVING) &&
        storage != null &&
        (storage.isLoading() ||
        storage.isSaving())) {
      // Cancel the loader
      storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (builder != null &&
        (builder.isPending() ||
        builder.isRunning())) {
      // Cancel the expander
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(android.content.Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // LOADING is recorded before any work, so isLoadingOrExpanding is already true during the
      // load.
      if ((getPrefix() + "action.LOAD").equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(
                "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the extra is absent. createLoadIntent always sends
        // 0, which disables the age check.
        long maxFileAge = intent.getLongExtra(
                "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);
        if (fileName == null ||
            "".equals(fileName)) {
          // Set the status to error
          updateStatus(PlaylistStatus.ERROR_LOADING);
          // Broadcast the error
          broadcastError(fileName, null);
        }
        else {
          Playlist playlist =
              loadPlaylist(fileName, maxFileAge);
          // Checked after the load returns. A builder left from an earlier EXPAND in this instance
          // also counts if it was cancelled.
          if (cancelled ||
              ((storage != null &&
                  storage.isCancelled()) ||
              (builder != null &&
                  builder.isCancelled()))) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else {
            if (playlist != null) {
              // Create and send an intent to let the sender know it's 
              // done.
              if (playlist != null) {
                android.content.Intent broadcastIntent =
                    new android.content.Intent();
                broadcastIntent.setAction(
                    getPrefix() +
                    "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // Set before broadcasting, so receivers calling getCurrentPlaylist already see the
                // new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(
                        "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME",
                    fileName);
                broadcastIntent.putExtra(
                        "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
            }
            else {
              // Create and send an intent to let the sender know it's 
              // not done.
              android.content.Intent broadcastIntent =
                  new android.content.Intent();
              broadcastIntent.setAction(
                  getPrefix() +
                  "broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              // The status here is NOT_FOUND, STALE or ERROR_LOADING.
              broadcastIntent.putExtra(
                      "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.STATUS",
                  status.name());
              broadcastIntent.putExtra(
                      "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME",
                  fileName);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if ((getPrefix() + "action.EXPAND").equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on whatever playlist the last LOAD or EXPAND left. With none, it reports
        // ERROR_EXPANDING with no file name or ID.
        final Playlist compactPlaylist = currentPlaylist;
        Playlist dynamicPlaylist = null;
        String playListID = null;
        if (compactPlaylist != null) {
          // Get the playlist id
          playListID = compactPlaylist.id;
          // Get the required extras
          int filesResId = intent.getIntExtra(
              "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILES_RES_ID",
              0);
          int titlesResId = intent.getIntExtra(
              "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TITLES_RES_ID",
              0);
          int descriptionsId = intent.getIntExtra(
              "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              0);
          int trackTypesResId = intent.getIntExtra(
              "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              0);
          // Get the optional extras
          String filename = intent.getStringExtra(
              "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME");
          // Saving needs the flag and a non-empty name. A null name passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding =
              !"".equals(filename) &&
              intent.getBooleanExtra(
                  "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false);
          // cancelled is never reset, so it also stops intents handled later by this instance.
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compactPlaylist.id);
            return;
          }
          else if (compactPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Kept in a field so CANCEL and onDestroy can reach it while it builds.
              builder = new Playlist.PlaylistExpander(
                  compactPlaylist.id,
                  compactPlaylist.name);
              if (builder != null) {
                String[] files =
                    resources.getStringArray(filesResId);
                String[] titles =
                    resources.getStringArray(titlesResId);
                String[] descriptions =
                    resources.getStringArray(descriptionsId);
                String[] trackTypes =
                    resources.getStringArray(trackTypesResId);
                // Metadata is copied from the compact playlist before the tracks are built.
                builder.author = compactPlaylist.author;
                builder.description = compactPlaylist.description;
                builder.category = compactPlaylist.category;
                builder.artwork = compactPlaylist.artwork;
                dynamicPlaylist =
                    builder
                        .addTracks(
                            files,
                            titles,
                            descriptions,
                            trackTypes)
                        .build();
              }
            }
          }
          // A cancelled builder wins even when a playlist was built.
          if (builder != null &&
              builder.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playListID);
          }
          else if (dynamicPlaylist != null) {
            // Done
            updateStatus(PlaylistStatus.EXPANDED);
            // Set it into the audio service
            AudioService.onPlaylistExpanded(dynamicPlaylist);
            // Create and send an intent to let the sender know it's 
            // done.
            if (dynamicPlaylist != null) {
              android.content.Intent broadcastIntent =
                  new android.content.Intent();
              broadcastIntent.setAction(
                  getPrefix() +
                  "broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the compact one, so a later SAVE writes the
              // expanded version.
              currentPlaylist = dynamicPlaylist;
              broadcastIntent.putExtra(
                      "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID",
                      dynamicPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              // Status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
              savePlaylist(dynamicPlaylist, filename);
            }
          }
          else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playListID);
          }
        }
        else {
          // It's an error: set the status
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          // Broadcast a message indicating the error
          broadcastError(null, null);
        }
      }
      else if ((getPrefix() + "action.SAVE").equals(action)) {
        // Saves currentPlaylist; if nothing was loaded, savePlaylist reports ERROR_SAVING.
        updateStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra(
                "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME");
        savePlaylist(
            currentPlaylist, 
            fileName);
      }
      else if ((getPrefix() + "action.CANCEL").equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, before it is queued, so CANCEL reaches
   * the loader and builder while the worker is busy.
   */
  @Override
  public int onStartCommand(
      android.content.Intent intent,
      int flags,
      int startId) {
    if (intent != null) {
      if ((getPrefix() + "action.CANCEL").equals(intent.getAction())) {
        cancelled = true;
        // Tell the loader to cancel too
        if (storage != null) {
          storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Tell the builder to cancel too
        if (builder != null) {
          builder.cancel();
        }
        // Now stop the service
        stopSelf();
      }
    }
    // CANCEL is still queued as well; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
