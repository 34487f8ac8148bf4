/*
 * Runs the whole screen on the main thread. onCreate registers a playlist receiver, starts the
 * playlist load, and starts and binds AudioCacheService. The track grid fills only once a playlist
 * broadcast arrives, and taps do nothing until the service connects and an AudioDataLoader exists.
 * A tap goes through playTrack to the loader, wrapped in an AudioplayerDataListener. A long press
 * goes through requestTrackInfo to a TrackInfoTask or a posted runnable, ending in dialog 2.
 * onDestroy undoes each of these steps.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen. It loads the playlist through PlaylistManager (expanding it from the
 * resources when there is no saved one), lists its tracks in a grid, plays a tapped track from the
 * audio cache, and shows a long-pressed track's info in dialog 2 (dialog 3 while it is read).
 */
@SuppressWarnings("deprecation")
public class AudioplayerActivity extends Activity {
    /**
     * The same intent both starts and binds the cache service.
     */
    private static final String ACTION_CACHE_START =
            "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.AudioCache.action.START";
    /** Columns of the track grid in portrait. */
    private static final int COLUMNS = 1;

    /** The name of the track whose audio could not be had (failed download, no connection). */
    String errorPlaylistName;
    /**
     * Dialog 2's parts, formatted by applyTrackInfo in the order title, artist, album, genre,
     * comment, path.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /** Set once the info fields are filled for the track asked about last. */
    boolean showingInfo;

    /**
     * Shows loading, playing and error messages above the grid.
     */
    TextView statusView;
    RecyclerView trackList;
    /**
     * At most one player exists: it is released before being replaced, after a failed prepare, and
     * in onDestroy.
     */
    MediaPlayer player;
    /**
     * Backs TrackAdapter; showPlaylist replaces its whole content.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Null until the connection is made and again after it drops; requestTrackInfo treats null as
     * nothing cached.
     */
    private AudioCacheService cacheService;
    private AudioDataLoader dataLoader;
    /**
     * Holds bindService's result, so unbindService is called only when the binding was accepted.
     */
    private boolean cacheBound;
    /** The pending read of a track's tags, or null. */
    private TrackInfoTask infoRequest;
    /** Dialog 2's text, made by applyTrackInfo. */
    private String infoText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // Not there, stale or unreadable.
                expandPlaylist();
            } else {
                // LOADED and EXPANDED both show whatever PlaylistManager currently holds as the
                // loaded playlist.
                showPlaylist(PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the service returns a LocalBinder wrapping itself.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // The current file is set before the loader exists, so the first load already goes
            // through that file's cache.
            cacheService.setCurrentFile(getString(R.string.audio_cache_filename));
            // Assigned last, and playTrack ignores taps until it is non-null.
            dataLoader = new AudioDataLoader(AudioplayerActivity.this, cacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Pending downloads are dropped before the fields are cleared; playTrack and
            // requestTrackInfo then take their not-connected paths.
            dataLoader.close();
            dataLoader = null;
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        trackList.setAdapter(new TrackAdapter());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(statusView);
        // Height 0 with weight 1 lets the list take all the space left under the status line.
        layout.addView(trackList, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        IntentFilter filter = new IntentFilter(PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the outcome broadcast cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_filename)));

        Intent cacheIntent = new Intent(ACTION_CACHE_START, null, this, AudioCacheService.class);
        // Started as well as bound, so the service's running does not rest on this binding alone.
        startService(cacheIntent);
        cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed first, so no playlist broadcast updates a screen being
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (infoRequest != null) {
            // cancel(false) lets a running read finish, but AsyncTask then skips onPostExecute, so
            // the callback never runs on this activity.
            infoRequest.cancel(false);
        }
        if (dataLoader != null) {
            dataLoader.close();
        }
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /** Expands the compact playlist from the four arrays, saving it when expanded. */
    void expandPlaylist() {
        // Only id and name are set, and this compact playlist is stored as the loaded one before
        // the expansion request is sent.
        Playlist compact = new Playlist();
        compact.id = getString(R.string.playlist_id);
        compact.name = getString(R.string.playlist_name);
        PlaylistManager.setLoadedPlaylist(compact);
        Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_filename));
        // The expanded list is written to the same playlist_filename that the load reads, so later
        // launches can load it instead of expanding again.
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    void showPlaylist(Playlist playlist) {
        // Ignores a broadcast that finds no loaded playlist.
        if (playlist == null) {
            return;
        }
        setTitle(playlist.name);
        tracks.clear();
        // The tracks are copied rather than referenced, so the grid keeps this snapshot until the
        // next showPlaylist.
        tracks.addAll(playlist.tracks);
        trackList.getAdapter().notifyDataSetChanged();
    }

    /** Gets the track's audio through the cache and plays it. */
    void playTrack(AudioItem item) {
        if (dataLoader == null) {
            return;
        }
        // Cleared first, so a name left from an earlier failed track is not shown for this one.
        errorPlaylistName = null;
        statusView.setText(getString(R.string.loading_track, item.title));
        // Kept in a final local so the anonymous wrapper can forward to it.
        final AudioDataLoader.DataListener listener = new AudioplayerDataListener(this, item);
        // After the data listener has had an error, the status shows the name it recorded.
        dataLoader.load(item, new AudioDataLoader.DataListener() {
            @Override
            public void onData(AudioData data) {
                listener.onData(data);
            }

            @Override
            public void onError(String name, int code) {
                listener.onError(name, code);
                // A null name empties the status line rather than leaving the loading text.
                statusView.setText(errorPlaylistName == null ? ""
                        : getString(R.string.unable_to_load_track, errorPlaylistName));
            }
        });
    }

    void onAudioData(AudioItem item, AudioData data) {
        // Any previous track stops here, so a new tap replaces playback rather than overlapping
        // it.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(data.file.getPath());
            // prepare is synchronous and blocks until the local file is ready.
            player.prepare();
            player.start();
            statusView.setText(getString(R.string.playing_track, item.title));
        } catch (IOException e) {
            player.release();
            // Nulled after release, so neither onDestroy nor the next track releases it again.
            player = null;
            statusView.setText(getString(R.string.unable_to_play_track, item.title));
        }
    }

    /** Shows dialog 3 while the track's tags are read, then dialog 2. */
    void requestTrackInfo(AudioItem item) {
        // Cleared before anything else, so a dialog 2 requested now cannot be built from an
        // earlier track's fields.
        showingInfo = false;
        showDialog(3);
        if (cacheService == null || !cacheService.hasCachedFile(item.path)) {
            // With no connection or no cached file, the runnable is posted rather than run, so it
            // runs after showDialog(3) has returned.
            new Handler(Looper.getMainLooper()).post(new AudioplayerTrackInfoRunnable(this, item));
            return;
        }
        // Kept in infoRequest so onDestroy can cancel it; clearInfoRequest resets it.
        infoRequest = new TrackInfoTask(new AudioplayerInfoCallback(this, item),
                new AudioplayerErrorToast(this));
        // Reads the cached copy's local path, never the remote URI.
        infoRequest.execute(cacheService.getCachedPath(item.path));
    }

    void clearInfoRequest() {
        infoRequest = null;
    }

    void applyTrackInfo() {
        infoText = getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoGenre,
                infoComment, infoPath);
    }

    /**
     * Drops a dialog 2 built for an earlier request (another track, or this one before its file
     * was cached), so showDialog(2) builds it anew from the fields.
     */
    void prepareInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Dialog 2 is built only from filled info fields (not, say, when restored after a restart).
        if (id == 2 && showingInfo) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Any other id, and id 2 while showingInfo is false, gets no dialog.
        return null;
    }

    /** Reads a cached file's tags off the main thread; a failed read runs the error runnable. */
    static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final InfoCallback callback;
        private final Runnable onError;
        /**
         * Volatile because doInBackground sets it on a worker thread and onPostExecute reads it on
         * the main thread.
         */
        private volatile boolean failed;

        TrackInfoTask(InfoCallback callback, Runnable onError) {
            this.callback = callback;
            this.onError = onError;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A path the retriever cannot open throws a RuntimeException such as
                // IllegalArgumentException, which is caught below.
                retriever.setDataSource(paths[0]);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // When all three tags are missing, it returns null without setting failed, so the
                // callback, not the error runnable, receives the null.
                if (artist == null && album == null && genre == null) {
                    return null;
                }
                // Missing tags become empty strings: artist "X" with no album or genre gives
                // TrackInfo("X", "", "").
                return new TrackInfo(artist == null ? "" : artist, album == null ? "" : album,
                        genre == null ? "" : genre);
            } catch (RuntimeException e) {
                failed = true;
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // nothing was kept open
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // Runs on the main thread: a failed read goes to onError, and everything else, null
            // included, goes to the callback.
            if (failed) {
                onError.run();
            } else {
                callback.onTrackInfo(info);
            }
        }
    }

    /** One text view per track: a tap plays it, a long press shows its info. */
    final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Converts 16 dp to pixels: at a density of 2.0 the padding is 32 px on each side.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set again on every bind, since a recycled view would otherwise act on
            // the track it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTrack(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    requestTrackInfo(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
