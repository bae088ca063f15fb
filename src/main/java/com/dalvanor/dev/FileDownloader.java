/*
 * Downloads run one at a time on the IntentService worker thread. Cancel requests are recorded in
 * cancelTimes on the main thread as they arrive in onStartCommand. A request is matched to cancels
 * by FROM_URI and TIMESTAMP. A cancel stamped at or after a request's time stops that request,
 * either before it starts or between buffer reads. Otherwise the response must have a 2xx code and
 * an acceptable MIME type, and is copied to a .part file with throttled PROGRESS broadcasts, then
 * renamed to TO_PATH. Every broadcast repeats the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME.
 */
package com.dalvanor.dev;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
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
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR or CANCELLED. A download is written to a ".part" file that is
 * renamed when complete, so no partial file is left at TO_PATH.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.example.app.FileDownloader.";
    private static final String EXTRA = "com.example.app.extra.";
    /**
     * The minimum gap between PROGRESS broadcasts while copying; one more is always sent after the
     * last read.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * From-URI to the time of its latest cancel request: downloads of that URI requested up to
     * that time are cancelled, whether queued or running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on the main thread, so that it reaches a download that is
     * running or queued at once. The intent still goes to super, and onHandleIntent skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from != null) {
                // A cancel without TIMESTAMP uses the current time, so it cancels every request
                // for that URI made up to now.
                cancelTimes.put(from, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long requestTime) {
        Long cancelTime = cancelTimes.get(from);
        // Example: a request stamped 1000 is cancelled by a cancel stamped 1000 or 1500, but not
        // by one stamped 900.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only download requests come without an action; CANCEL intents also arrive here and are
        // skipped.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI cancels it.
        long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // TO_PATH is required; new File(null) throws NullPointerException.
        File file = new File(to);

        if (isCancelled(from, requestTime)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // An existing file counts as downloaded, without any request, unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastDownloaded(intent);
            return;
        }
        broadcast("DOWNLOADING", intent);

        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        String error;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode inside checkResponse is what sends the request, so the Accept header
            // must be set before this call.
            error = checkResponse(connection, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"));
            if (error == null) {
                // The destination folder is created on demand. If it cannot be created, opening
                // the .part file throws an IOException, which leads to ERROR.
                File folder = part.getParentFile();
                if (folder != null) {
                    folder.mkdirs();
                }
                // A cancelled copy deletes the partial file and reports CANCELLED, not ERROR.
                if (!copy(connection, part, intent, requestTime)) {
                    part.delete();
                    broadcast("CANCELLED", intent);
                    return;
                }
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to rename " + part + " to " + to);
                }
                broadcastDownloaded(intent);
                return;
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            // Closes the connection on every path, including the early returns inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only on failure: a rejected response, or an IOException while connecting,
        // copying or renaming.
        part.delete();
        Intent intent_out = newBroadcast("ERROR", intent);
        intent_out.putExtra(EXTRA + "ERROR_MESSAGE", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_out);
    }

    /**
     * @return an error message for a response that is not a success or has an unacceptable type,
     * else null
     */
    private String checkResponse(HttpURLConnection connection, ArrayList<String> unacceptableTypes)
            throws IOException {
        int code = connection.getResponseCode();
        // Integer division keeps only the status class: 204 / 100 is 2, while 304 and 404 fail.
        if (code / 100 != 2) {
            return getString(R.string.download_http_error, code, connection.getResponseMessage());
        }
        String type = connection.getContentType();
        if (type != null && unacceptableTypes != null) {
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list must hold
            // lower-case types without parameters.
            String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableTypes.contains(mimeType)) {
                return getString(R.string.download_unacceptable_type, mimeType);
            }
        }
        return null;
    }

    /**
     * Copies the response body to the file, broadcasting PROGRESS on the way.
     *
     * @return false when the download was cancelled
     */
    private boolean copy(HttpURLConnection connection, File part, Intent request, long requestTime)
            throws IOException {
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        // -1 when the server sends no length, and it is passed on unchanged as TOTAL_BYTES.
        long total = connection.getContentLengthLong();
        long done = 0;
        long lastProgress = 0;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                // Checked after each read and before the write, so a cancel takes effect within
                // one buffer.
                if (isCancelled(from, requestTime)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always sends a broadcast.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    broadcastProgress(request, done, total);
                }
            }
        }
        // A final PROGRESS with the full byte count, sent regardless of the interval.
        broadcastProgress(request, done, total);
        return true;
    }

    private Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(name, request));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = newBroadcast("DOWNLOADED", request);
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Only DOWNLOADED carries the autoplay extras, copied unchanged from the request.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
