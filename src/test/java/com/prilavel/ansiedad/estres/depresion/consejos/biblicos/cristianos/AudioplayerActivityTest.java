/*
 * Tests the player screen end to end under Robolectric. Each test saves a playlist whose track
 * URLs point at a loopback HTTP server, starts AudioplayerActivity, clicks or long-clicks rows of
 * its track list, then calls host.runUntilIdle so queued service work finishes before checking the
 * player, the status text, the cache and the dialogs. The server sends AUDIO for paths beginning
 * /talk and 404 for anything else, and hits counts its requests to show when a track plays from
 * cache. setUp must run before savePlaylist, because track URLs are built from base, which holds
 * the server's randomly chosen port.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The player screen as Android runs it: AudioplayerActivity started by Robolectric, its services
 * run by AndroidHost, its tracks served by a local HTTP server (/talk* is audio, anything else 404).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Body the server sends for every /talk path; the caching test compares the cached file
     * against it byte for byte.
     */
    private static final byte[] AUDIO = "RIFF....WAVE sample audio".getBytes(UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the server handles, found or not; JUnit makes a new instance per test,
     * so each test starts at zero.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private AndroidHost host;
    private HttpServer server;
    /**
     * Server root with a trailing slash; track paths are base plus a file name, and the cache is
     * queried with the same full URL strings.
     */
    private String base;
    /**
     * Holds the most recently started activity so tearDown can destroy it; start overwrites it
     * each time.
     */
    private ActivityController<AudioplayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Installed before the server or any activity exists, so the services the activity starts
        // run under host and are drained by its runUntilIdle.
        host = AndroidHost.install();
        // Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // For example /talk1.wav gives 200 with AUDIO, while /missing.wav gives 404.
            boolean found = exchange.getRequestURI().getPath().startsWith("/talk");
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // A length of -1 tells HttpServer that no body follows, so a 404 response carries
            // headers only.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            // The body stream is closed on both paths, which ends the exchange even when nothing
            // was written.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(AUDIO);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every data source gets a 2000 ms duration and no preparation delay, so ShadowMediaPlayer
        // can prepare and start any path the activity sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        // Null when a test failed before calling start.
        if (controller != null) {
            controller.destroy();
        }
        server.stop(0);
    }

    @Test
    public void listsTheExpandedPlaylistOnAFirstStartAndTheSavedOneOnTheNext() throws Exception {
        // With no playlist saved yet, the rows must match the titles in R.array.playlist_titles in
        // order.
        AudioplayerActivity first = start();
        assertEquals(asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(first));

        // The first start saved the playlist under playlist_filename; renaming the first title in
        // that JSON proves the next start reads the file rather than the arrays.
        File saved = new File(app.getFilesDir(), app.getString(R.string.playlist_filename));
        String json = new String(Files.readAllBytes(saved.toPath()), UTF_8);
        Files.write(saved.toPath(), json.replace("Peace in hard times", "Saved talk").getBytes(UTF_8));
        // The first activity is destroyed here because start replaces controller, so tearDown
        // destroys only the second.
        controller.destroy();
        AudioplayerActivity next = start();
        assertEquals("Saved talk", titles(next).get(0));
    }

    @Test
    public void selectingATrackDownloadsAndPlaysItThenPlaysTheCachedFile() throws Exception {
        savePlaylist("Talk", "talk1.wav");
        AudioplayerActivity activity = start();
        // The click starts the download; runUntilIdle lets the cache service finish it and the
        // activity start playback.
        track(activity, 0).performClick();
        host.runUntilIdle();

        String path = host.service(AudioCacheService.class).getCachedPath(base + "talk1.wav");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());
        // The player is given the local cached path, not the server URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(activity.player).getDataSource());
        assertEquals("Playing Talk", activity.statusView.getText().toString());

        // Once cached, the track plays at once, without asking the server again.
        activity.player.stop();
        track(activity, 0).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());
        // Only the first download reached the server; the replay made no request.
        assertEquals(1, hits.get());
    }

    @Test
    public void aFailedDownloadOrNoConnectionShowsTheTrackNameACancelledDownloadDoesNot() {
        // Row 0 points at a path the server answers with 404, and row 1 at a served track.
        savePlaylist("Lost talk", "missing.wav", "Talk", "talk1.wav");
        AudioplayerActivity activity = start();
        track(activity, 0).performClick();
        host.runUntilIdle();
        assertEquals("Lost talk", activity.errorPlaylistName);
        assertEquals("Unable to load Lost talk", activity.statusView.getText().toString());

        track(activity, 1).performClick();
        // The download is cancelled before runUntilIdle lets it complete; a cancel must clear the
        // earlier error name and status, and leave no player.
        host.service(AudioCacheService.class).cancelDownload(base + "talk1.wav");
        host.runUntilIdle();
        assertNull(activity.errorPlaylistName);
        assertEquals("", activity.statusView.getText().toString());
        assertNull(activity.player);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the click fails at once; no
        // runUntilIdle is needed before the checks.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        track(activity, 1).performClick();
        assertEquals("Talk", activity.errorPlaylistName);
        assertEquals("Unable to load Talk", activity.statusView.getText().toString());
    }

    @Test
    public void theInfoDialogShowsTheTagsOfACachedFileOrJustTitleAndPath() {
        savePlaylist("Talk", "talk1.wav", "Other talk", "talk2.wav");
        AudioplayerActivity activity = start();
        // Row 1 was never downloaded, so the dialog holds only its title and URL, with artist,
        // album and genre empty.
        track(activity, 1).performLongClick();
        host.runUntilIdle();
        assertEquals(info("Other talk", "", "", "", base + "talk2.wav"), shownInfo());

        // Clicking row 0 downloads and caches it, so a local path exists to attach metadata to
        // below.
        track(activity, 0).performClick();
        host.runUntilIdle();
        String path = host.service(AudioCacheService.class).getCachedPath(base + "talk1.wav");
        // A file without tags; the dialog built for the other track is not shown again.
        track(activity, 0).performLongClick();
        host.runUntilIdle();
        assertEquals(info("Talk", "", "", "", base + "talk1.wav"), shownInfo());

        // The shadow retriever returns these tags for the cached path, so the next dialog shows
        // them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Speaker");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        track(activity, 0).performLongClick();
        host.runUntilIdle();
        assertEquals(info("Talk", "Speaker", "Talks", "Speech", base + "talk1.wav"), shownInfo());

        // Metadata retrieval for the cached path now throws, so the long click must show the
        // unable_to_get_track_info toast, and no managed dialog is created under that id.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        track(activity, 0).performLongClick();
        host.runUntilIdle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    private AudioplayerActivity start() {
        // setup() runs the activity through create, start, resume and visible; runUntilIdle then
        // lets the playlist work it started finish before the activity is returned.
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.runUntilIdle();
        return controller.get();
    }

    /** Saves the playlist the screen loads: pairs of title and file name on the test server. */
    private void savePlaylist(String... titlesAndFiles) {
        // Arguments alternate title then file name, so an odd count throws at i + 1; each track
        // gets an empty description and the audio/x-wav type.
        Playlist playlist = new Playlist();
        playlist.id = "test";
        playlist.name = "Test talks";
        for (int i = 0; i < titlesAndFiles.length; i += 2) {
            playlist.tracks.add(new AudioItem(titlesAndFiles[i], base + titlesAndFiles[i + 1], "", "audio/x-wav"));
        }
        try {
            // Saved under the same file name the activity loads, and an IOException becomes an
            // AssertionError so callers need no throws clause.
            new Playlist.PlaylistLoader(playlist).save(app, app.getString(R.string.playlist_filename));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads only the row views currently attached to the list, each cast to TextView.
     */
    private static List<String> titles(AudioplayerActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.trackList.getChildCount(); i++) {
            titles.add(((TextView) activity.trackList.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static View track(AudioplayerActivity activity, int position) {
        // Works only for positions that already have a laid-out view holder.
        return activity.trackList.findViewHolderForAdapterPosition(position).itemView;
    }

    private String info(String title, String artist, String album, String genre, String path) {
        // The fifth format argument of track_info is always passed empty here; the URL fills the
        // sixth.
        return app.getString(R.string.track_info, title, artist, album, genre, "", path);
    }

    /** The message of the info dialog on screen, which is then closed with OK. */
    private static String shownInfo() {
        // Reads the message of the latest dialog, then closes it with OK so the next long click
        // must show a new one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }
}
