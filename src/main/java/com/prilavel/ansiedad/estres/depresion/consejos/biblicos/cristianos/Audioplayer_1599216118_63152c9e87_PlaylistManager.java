/*
 * Background service that loads, expands and saves one shared playlist. It takes requests as
 * intents on a single worker queue and reports each outcome as a local broadcast. A LOAD reads a
 * saved file, an EXPAND builds a larger playlist from four string-array resources on top of the
 * current one, and a SAVE writes the current one out. Each successful result replaces the static
 * current playlist, which other code reads through the static accessors. Each status set during
 * work is also committed to shared preferences so the static checks can read it from any context,
 * and a CANCEL is acted on as soon as it arrives through flags the worker checks between steps.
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

public class Audioplayer_1599216118_63152c9e87_PlaylistManager extends IntentService {
   /**
    * The loader and expander are replaced for each request on the worker thread and reached from
    * onStartCommand on the main thread, which is why they are volatile.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status;
   /**
    * Set only by a CANCEL in onStartCommand and checked by the LOAD and EXPAND paths between
    * steps.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and SAVE
    * and EXPAND start from it.
    */
   private static Playlist currentPlaylist;

   public Audioplayer_1599216118_63152c9e87_PlaylistManager() {
      super("Audioplayer_1599216118_63152c9e87_PlaylistManager");
      // Set directly rather than through setStatus, so the persisted status is not touched until
      // work starts.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel
    * without an exception leaves the status as LOADING, a failure sets ERROR_LOADING. A
    * maxAgeMilliSecs of 0 or less turns off the age check.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            // Taken before load so the age is measured from when the request started, not from
            // after a slow read.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example with the one-day default of 86,400,000 ms: a file saved 25 hours earlier
               // gives an age of 90,000,000, which is above the limit, so the result is STALE. A
               // negative age, from a saved time later than now, is treated as stale too.
               long age = now - this.loader.savedTime;
               if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               Playlist playlist = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told inside this method, before onHandleIntent sends its
               // PLAYLIST_LOADED broadcast.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            } else if (this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return null;
   }

   /**
    * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED on success. A null
    * playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an ERROR
    * broadcast that carries the filename when it is not null.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         String filename;
         String playlistId;
         if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is committed before the filename is checked, so isLoading reports true for
            // the whole request.
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME");
            // When the extra is absent the limit is one day; buildLoadIntent passes 0, which turns
            // the age check off.
            long millis = intent.getLongExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, millis);
               // A cancel is seen three ways: the flag, the loader state set by onStartCommand, or
               // the expander's own flag. Any one of them turns the result into CANCELLED_LOADING,
               // even when a playlist was read.
               if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  Intent broadcastIntent;
                  if (playlist == null) {
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status name tells receivers why loading failed: STALE, NOT_FOUND or
                     // ERROR_LOADING.
                     broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.STATUS", this.status.name());
                     broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  } else if (playlist != null) {
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored before sending so a receiver that calls getCurrentPlaylist on
                     // PLAYLIST_LOADED sees the new playlist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME", filename);
                     broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(broadcastIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               // A null or empty filename is reported as ERROR_LOADING without touching any file.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else {
            if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // Expansion needs a playlist already loaded or set through setCurrentPlaylist;
               // without one it ends at ERROR_EXPANDING with neither filename nor id in the error.
               Playlist playlist = currentPlaylist;
               if (playlist != null) {
                  playlistId = playlist.id;

                  Playlist expanded = null;
                  // Each of the four extras must name a string-array resource; the default of 0 is
                  // not a valid resource id.
                  int filenamesResId = intent.getIntExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME");
                  boolean save = false;
                  // Only an empty filename turns saving off here. A missing filename is null,
                  // which passes this check, and savePlaylist then reports ERROR_SAVING.
                  if (!"".equals(filename)) {
                     save = intent.getBooleanExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  }

                  // Checked once before building; a cancel that arrives during the build is caught
                  // through the expander further down.
                  if (this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlist.id);
                     return;
                  } else {
                     Resources res = this.getResources();
                     if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                           String[] filenames = res.getStringArray(filenamesResId);
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descriptions = res.getStringArray(descriptionsResId);
                           String[] trackTypes = res.getStringArray(trackTypesResId);
                           // The new playlist keeps the current one's id, name, description,
                           // artwork, category and author, and its tracks are added from the four
                           // arrays.
                           this.expander.description = playlist.description;
                           this.expander.artwork = playlist.artwork;
                           this.expander.category = playlist.category;
                           this.expander.author = playlist.author;
                           expanded = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                     }
                  }

                  // Tested before the success case, so a cancel during the build wins even when
                  // build returned a playlist.
                  if (this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  } else if (expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(expanded);
                     if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, as in LOAD, and before any save, so the
                        // save writes this expanded playlist.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                     }

                     if (save) {
                        this.savePlaylist(expanded, filename);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.action.SAVE".equals(action)) {
               // SAVE writes whatever currentPlaylist holds when the request is reached in the
               // queue, not what it held when the intent was sent.
               this.setStatus(PlaylistStatus.SAVING);
               filename = intent.getStringExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME");
               this.savePlaylist(currentPlaylist, filename);
            } else if ("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.action.CANCEL".equals(action)) {
               // Cancelling is handled in onStartCommand.
            }
         }

      }
   }

   // Runs before the request is queued, so a cancel can stop work already in progress.
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null && "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         // The loader state is set directly and the expander is cancelled so the isCancelled
         // checks in onHandleIntent can find the cancel. The CANCEL intent itself is still queued
         // by super and does nothing there.
         this.cancelled = true;
         if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }

         if (this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Keeps the in-memory status, which broadcasts read, and the persisted copy, which the static
    * checks read, in step.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.putStatus("STATUS", status);
   }

   /**
    * Returns UNKNOWN when nothing has been stored. The stored string must match a PlaylistStatus
    * constant, since valueOf is used on it.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager", Context.MODE_PRIVATE);
      return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
   }

   private void putStatus(String name, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(name, status.name());
            // commit writes synchronously, so a readStatus call made after setStatus returns sees
            // the new value.
            editor.commit();
         }
      }

   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Lets callers supply the playlist that the next EXPAND or SAVE will use.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Every action string in this class begins with this prefix. The extra keys use a shorter one,
    * so they cannot be built from it.
    */
   public static String getPrefix() {
      return "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.";
   }

   /**
    * EXPANDING counts as loading too, so callers waiting for a playlist also wait for an
    * expansion.
    */
   static boolean isLoading(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set before any intent is handled, since every broadcast goes through it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   static Intent buildLoadIntent(Context context, String filename) {
      // A MAX_AGE_MILLISECS of 0 means the file is loaded however old it is.
      Intent intent = new Intent("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.action.LOAD", null, context, Audioplayer_1599216118_63152c9e87_PlaylistManager.class);
      intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   @Override
   public void onDestroy() {
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Every ERROR carries the current status name, which tells receivers which step failed.
    * Filename and playlist id are added only when not null, so receivers must allow for either one
    * being absent.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.Audioplayer_1599216118_63152c9e87.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         intent.putExtra("com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }
}
