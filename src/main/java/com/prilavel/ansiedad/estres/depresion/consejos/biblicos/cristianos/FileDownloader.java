/*
 * Runs each plain start intent as one HTTP download on the IntentService worker, streaming into a
 * .part file beside TO_PATH and renaming it over TO_PATH only when complete. Every step goes out
 * as a local broadcast carrying all the request's extras, so receivers can tell which request it
 * concerns. CANCEL intents record a time in cancelTimes on the main thread, and the worker
 * compares it with the request's TIMESTAMP before starting and before each write.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file over HTTP per start intent (no action) into TO_PATH, one at a time, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts carrying the
 * request's extras. The CANCEL action stops the running or queued downloads of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Action, extra and broadcast names all start with this, so senders and receivers must build
     * theirs the same way.
     */
    private static final String PREFIX = "com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    /**
     * When the request was made, in milliseconds, compared with cancelTimes.
     */
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /** At most one PROGRESS broadcast in this many milliseconds, and one at the end. */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * The time of the latest CANCEL of each URI. A download whose start request is not later is
     * cancelled, so a download asked for after the CANCEL still runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, because in onHandleIntent it would wait behind
     * the download it cancels. The super call still queues it, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP takes the time now and so stops every request of the URI
            // stamped up to now; one without FROM_URI records nothing.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Equal times count as cancelled: a CANCEL at 1000 stops a request stamped 1000 but not one
     * stamped 1001.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any intent with an action, CANCEL included, was dealt with in onStartCommand.
        if (request == null || request.getAction() != null)
            return;
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // A missing TIMESTAMP reads as 0, so any recorded CANCEL of the URI stops the request.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, timestamp)) {
            send(broadcastIntent(request, "CANCELLED"));
            return;
        }
        send(broadcastIntent(request, "DOWNLOADING"));
        File file = new File(toPath);
        // Only a finished download is renamed to TO_PATH, so a file there is whole.
        if (file.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            send(broadcastIntent(request, "DOWNLOADED"));
            return;
        }
        // A .part file left from an earlier attempt is truncated by the FileOutputStream below.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A connect taking over 15 s or a read stalled over 30 s throws, which ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200..299 becomes an ERROR whose message starts with HTTP and the
            // code, e.g. HTTP 404.
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            // Parameters are dropped and case folded, so text/html; charset=utf-8 is compared as
            // text/html; a missing header gives an empty type.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            // An unknown length (-1) becomes 0, so PROGRESS can report TOTAL_BYTES 0 while
            // streaming.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            // Zero on the uptime clock makes the first chunk send a PROGRESS once the device has
            // been up 250 ms.
            long lastProgress = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a CANCEL takes effect within one 16 KB read.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Throttles PROGRESS to one per PROGRESS_INTERVAL; bytes received in between
                    // are reported by the next one.
                    if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = SystemClock.uptimeMillis();
                        send(broadcastIntent(request, "PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                partFile.delete();
                send(broadcastIntent(request, "CANCELLED"));
                return;
            }
            // A final PROGRESS follows every complete read; the total is raised to the bytes
            // received when the server sent no length, e.g. 0 becomes 100000.
            send(broadcastIntent(request, "PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                    .putExtra(PREFIX + "extra.TOTAL_BYTES", Math.max(total, done)));
            // renameTo replaces a file already at TO_PATH
            if (!partFile.renameTo(file))
                throw new IOException("Unable to write " + toPath);
            send(broadcastIntent(request, "DOWNLOADED"));
        } catch (IOException | RuntimeException ex) {
            // Any failure removes the partial file; String.valueOf writes a null message as the
            // text null.
            partFile.delete();
            send(broadcastIntent(request, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(ex.getMessage())));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * FileDownloader.broadcast.name, category DEFAULT, with every extra of the request.
     */
    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        return intent;
    }
}
