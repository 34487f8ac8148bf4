/*
 * Each test drives the service through startService intents or direct calls, lets
 * host.runUntilIdle finish the work they start, then checks the recorded events, the files on
 * disk, the server's hit counts and the service state. setUp installs the host, starts the server,
 * registers the event recorder, binds the service and makes a fresh cache file current before
 * clearing the events, so every test begins from an empty list.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache as the app runs it: AudioCacheService bound through its LocalBinder and started
 * with its actions, the downloader, loader, saver and updater run by AndroidHost, the tracks served
 * by a local HTTP server. Each test has its own cache file names, since the registered caches are
 * static and outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.";
    /**
     * A 100 000-byte body in which each byte is the low 8 bits of its index, filled by the static
     * block, so a truncated or reordered copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[100_000];
    /**
     * Counts setUp calls; file() appends it, e.g. main3.cache in the third test.
     */
    private static int run;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The service's broadcasts, as "ACTION [STATUS or FILENAME or FILE]". */
    private final List<String> events = new ArrayList<>();
    /** Path to [content type, body]; hits counts the requests of each path. */
    private final Map<String, Object[]> served = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private AndroidHost host;
    private HttpServer server;
    private AudioCacheService cache;
    private BroadcastReceiver recorder;
    /**
     * The cache file made current in setUp.
     */
    private String current;

    static {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
    }

    @Before
    public void setUp() throws Exception {
        run++;
        host = AndroidHost.install();
        // Port 0 lets the system pick a free loopback port, which uri() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so 404 requests are counted too.
            hits.merge(path, 1, Integer::sum);
            Object[] file = served.get(path);
            if (file == null) {
                // Unknown paths get 404 with no body, shown by the length of -1.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
                // A known length lets the downloader report a TOTAL_BYTES equal to the body size.
                exchange.sendResponseHeaders(200, ((byte[]) file[1]).length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write((byte[]) file[1]);
                }
            }
            exchange.close();
        });
        server.start();
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes the first present of STATUS, FILENAME, ERROR_MESSAGE and FILE, so a status
                // broadcast is recorded as, e.g., STATUS_CHANGE QUEUED.
                String detail = intent.getStringExtra(P + "extra.STATUS");
                if (detail == null)
                    detail = intent.getStringExtra(P + "extra.FILENAME");
                if (detail == null)
                    detail = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                if (detail == null)
                    detail = intent.getStringExtra(P + "extra.FILE");
                // The prefix is cut off, leaving names like DOWNLOADED; trim drops the trailing
                // space when the detail is empty.
                String action = intent.getAction().substring((P + "AudioCache.broadcast.").length());
                events.add(detail == null ? action : (action + " " + detail).trim());
            }
        };
        IntentFilter filter = new IntentFilter();
        // FileDownloader's own broadcasts are not listed, so only the cache service's events are
        // recorded.
        for (String action : asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "LOADED", "SAVED"))
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the bind, so the events of binding and of the first setCurrentFile are
        // caught and then cleared.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        cache = bind();
        current = file("main");
        cache.setCurrentFile(current);
        // Lets the load or save started by the switch finish, so that each test starts from a
        // settled cache.
        host.runUntilIdle();
        events.clear();
    }

    @After
    public void tearDown() {
        // leaves nothing registered for the test classes that run next
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Called directly, since the host never destroys its service controllers.
        cache.onDestroy();
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private static String file(String name) {
        return name + run + ".cache";
    }

    private AudioCacheService bind() {
        // A one-element array lets the anonymous connection hand back the service.
        AudioCacheService[] bound = new AudioCacheService[1];
        // with START, as Robolectric also lists a bound intent as started and the host hands it on
        app.bindService(action("START", null), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the LocalBinder that the host registered, unwrapped to the same
                // instance the host starts intents on.
                bound[0] = (AudioCacheService) ((LocalBinder<?>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric delivers the connection on the main looper, so bound[0] stays null until
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The URI of a track the server now serves. */
    private String serve(String path, String type, byte[] body) {
        served.put(path, new Object[]{type, body});
        return uri(path);
    }

    private Intent action(String name, String fromUri) {
        // The explicit component lets AndroidHost resolve the service class; a null FROM_URI reads
        // back as null.
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", fromUri);
    }

    /** Downloads a served track into the current cache file, as the DOWNLOAD action. */
    private String download(String path) {
        String uri = serve(path, "audio/mpeg", AUDIO);
        // Runs the host until the download and everything it triggers are done.
        app.startService(action("DOWNLOAD", uri));
        host.runUntilIdle();
        return uri;
    }

    @Test
    public void downloadWritesTheFileNotifiesAndPlays() throws Exception {
        String uri = serve("/talk.mp3", "audio/mpeg", AUDIO);
        // Immutable broadcast that the service is expected to send once the track is downloaded.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        List<String> progress = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // registered after the service's receiver, so it sees the notification the service just posted
        BroadcastReceiver spy = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the notification as it stands when each PROGRESS arrives, e.g.
                // 100000/100000 and the cached file's name for the final one.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                        + " " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        };
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(spy, filter);

        app.startService(action("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        host.runUntilIdle();
        // Unregistered before the asserts, so later broadcasts add no entries.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(spy);

        String path = cache.getCachedPath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.hasCachedFile(uri));
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED " + current), events);
        // Only the last entry is checked, because the throttle decides how many come before it.
        assertEquals(AUDIO.length + "/" + AUDIO.length + " " + new File(path).getName(), progress.get(progress.size() - 1));
        // The AUTOPLAY_INTENT shows up in Robolectric's log of sent broadcasts.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "test.PLAY".equals(sent.getAction())));
    }

    @Test
    public void cachedFileIsNotDownloadedAgain() {
        String uri = download("/talk.mp3");
        events.clear();

        // downloadFile returns true for an already cached track even though nothing is fetched.
        assertTrue(cache.downloadFile(uri));
        host.runUntilIdle();

        assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events);
        // A single request, made by the first download only.
        assertEquals(1, (int) hits.get("/talk.mp3"));
        // nothing was downloaded, so the service left the foreground and the next download is saved
        assertTrue(shadowOf(cache).isForegroundStopped());
        download("/two.mp3");
        assertTrue(events.contains("SAVED " + current));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void overwriteFetchesACachedTrackAgain() throws Exception {
        String uri = download("/talk.mp3");
        byte[] changed = "changed".getBytes(StandardCharsets.UTF_8);
        serve("/talk.mp3", "audio/mpeg", changed);

        // With OVERWRITE, the existing file does not prevent a second request, as the hit count of
        // 2 and the new bytes show.
        app.startService(action("DOWNLOAD", uri).putExtra(P + "extra.OVERWRITE", true));
        host.runUntilIdle();

        assertEquals(2, (int) hits.get("/talk.mp3"));
        assertArrayEquals(changed, Files.readAllBytes(new File(cache.getCachedPath(uri)).toPath()));
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = download("/talk.mp3");
        File file = new File(cache.getCachedPath(uri));
        events.clear();

        app.startService(action("DELETE", uri));
        host.runUntilIdle();

        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(uri));
        assertEquals(asList("STATUS_CHANGE READY", "DELETED"), events);
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        String uri = serve("/talk.mp3", "audio/mpeg", AUDIO);

        // Both calls run before the host does, so the cancel arrives while the download is only
        // queued and the server is never hit.
        cache.downloadFile(uri);
        cache.cancelDownload(uri);
        host.runUntilIdle();

        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE CANCELLED", "SAVED " + current), events);
        assertNull(hits.get("/talk.mp3"));
        // getCachedPath still gives a path for a track that was never downloaded; no file is
        // there.
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void switchingSavesThePreviousCacheAndLoadsTheNext() {
        // The current cache gets /one.mp3 and the other cache gets /two.mp3, each saved when the
        // test switches away.
        String one = download("/one.mp3");
        String other = file("other");
        cache.setCurrentFile(other);
        host.runUntilIdle();
        String two = download("/two.mp3");
        // as after a restart, only the saved files are left
        AudioCacheService.putCacheMap(current, null);
        events.clear();

        cache.setCurrentFile(current);
        host.runUntilIdle();

        // the saver and the loader run at once, so their broadcasts come in either order
        assertEquals(new HashSet<>(asList("SAVED " + other, "LOADED " + current)), new HashSet<>(events));
        // Only one's track comes back from current's file.
        assertTrue(cache.hasCachedFile(one));
        // two was added only to other's cache, so current's cache does not track it.
        assertFalse(cache.isTracked(two));

        // The same reset for the other file, so it too is loaded from disk.
        AudioCacheService.putCacheMap(other, null);
        cache.setCurrentFile(other);
        host.runUntilIdle();

        assertTrue(cache.hasCachedFile(two));
        assertFalse(cache.isTracked(one));
    }

    @Test
    public void mergeAddsASavedCacheOnceAndDeletesIt() {
        String one = download("/one.mp3");
        String other = file("other");
        cache.setCurrentFile(other);
        host.runUntilIdle();
        String two = download("/two.mp3");
        events.clear();

        // Adds the tracks of the saved current file to the active other cache.
        cache.mergeFile(current);
        host.runUntilIdle();

        assertEquals(asList("LOADED " + current), events);
        assertTrue(cache.hasCachedFile(one));
        assertTrue(cache.hasCachedFile(two));
        assertFalse(app.getFileStreamPath(current).exists());
        // The merged file is gone, so a second merge has nothing to load and starts no service.
        cache.mergeFile(current);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() {
        String uri = serve("/talk.mp3", "audio/mpeg", AUDIO);
        String other = file("other");

        // The download is queued for current, and the switch happens before it runs.
        cache.downloadFile(uri);
        cache.setCurrentFile(other);
        host.runUntilIdle();

        assertTrue(events.contains("DOWNLOADED"));
        // The finished track is not added to the now-current other cache.
        assertFalse(cache.isTracked(uri));
        AudioCacheService.putCacheMap(current, null);
        cache.setCurrentFile(current);
        host.runUntilIdle();
        assertTrue(cache.hasCachedFile(uri));
        assertTrue(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void refusedAndFailedDownloadsLeaveNoFile() {
        // Sent with a charset parameter; the ERROR message checked below shows it was compared as
        // text/html.
        String page = serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
        String missing = uri("/missing.mp3");

        cache.downloadFile(page);
        cache.downloadFile(missing);
        host.runUntilIdle();

        for (String uri : asList(page, missing)) {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            assertFalse(new File(cache.getCachedPath(uri)).exists());
            assertFalse(new File(cache.getCachedPath(uri) + ".part").exists());
        }
        // Status and save broadcasts are dropped, keeping the ERROR ones in request order.
        events.removeIf(event -> !event.startsWith("ERROR"));
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("ERROR Unacceptable content type text/html"));
        assertTrue(events.get(1), events.get(1).startsWith("ERROR HTTP 404"));

        // Clearing the active network makes ConnectivityChecker report offline for the checks
        // below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = serve("/talk.mp3", "audio/mpeg", AUDIO);
        assertFalse(cache.downloadFile(offline));
        assertFalse(cache.isTracked(offline));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadsEndingAfterASwitchAreReleased() {
        String cancelled = serve("/talk.mp3", "audio/mpeg", AUDIO);
        String missing = uri("/missing.mp3");

        // One download is cancelled and one fails, and both end after the switch to another file.
        cache.downloadFile(cancelled);
        cache.downloadFile(missing);
        cache.cancelDownload(cancelled);
        cache.setCurrentFile(file("other"));
        host.runUntilIdle();

        // The ended downloads no longer keep the service in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        cache.downloadFile(cancelled);
        cache.downloadFile(missing);
        host.runUntilIdle();
        // The cancelled track is fetched once, by the retry; the missing one is requested by both
        // attempts.
        assertEquals(1, (int) hits.get("/talk.mp3"));
        assertEquals(2, (int) hits.get("/missing.mp3"));
    }

    @Test
    public void aChangeMadeWhileTheSaveRunsIsSavedLater() throws Exception {
        String uri = uri("/talk.mp3");
        // Called directly so that the saver's intent stays in Robolectric's queue to be run by
        // hand.
        cache.onStartCommand(action("SAVE_CACHE", null), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        // Runs the saver synchronously on a separate instance; its SAVED broadcast waits on the
        // main looper.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // the saver has written the file, its SAVED not yet handled; the change comes a moment later
        Thread.sleep(2);

        // This change comes after the write, so it must still count as unsaved for ONLY_IF_CHANGED
        // below.
        cache.setItemStatus(uri, CacheItem.Status.READY);
        ShadowLooper.idleMainLooper();
        app.startService(action("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.runUntilIdle();

        // Reads the file back without going through the service.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        saved.load(app, current);
        assertTrue(saved.isTracked(uri));
    }

    @Test
    public void unknownOrMalformedCacheFileIsAnError() throws Exception {
        // A name with no file behind it.
        cache.setCurrentFile(file("unknown"));
        host.runUntilIdle();
        try (FileOutputStream out = app.openFileOutput(file("malformed"), Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes(StandardCharsets.UTF_8));
        }
        cache.setCurrentFile(file("malformed"));
        host.runUntilIdle();

        // Switching away saves the previous file, so SAVED entries are removed before comparing.
        events.removeIf(event -> event.startsWith("SAVED"));
        assertEquals(asList("ERROR", "ERROR"), events);
    }

    @Test
    public void pastCapacityTheOldestItemAndItsFileAreDropped() {
        String uri = download("/talk.mp3");
        File file = new File(cache.getCachedPath(uri));
        events.clear();

        // Adding as many new URIs as the capacity pushes out the oldest item, which is the
        // downloaded track.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++)
            cache.setItemStatus(uri + "?" + i, CacheItem.Status.READY);
        host.runUntilIdle();

        assertFalse(cache.isTracked(uri));
        assertFalse(file.exists());
        assertTrue(events.contains("DELETED"));
        // The first URI added stays, so only the oldest item was evicted.
        assertTrue(cache.isTracked(uri + "?0"));
    }
}
