/*
 * Runs HTTP downloads one at a time on the IntentService worker thread, each request naming a
 * source URI and a target path, and reports each stage as a local broadcast. onStartCommand sees a
 * CANCEL as soon as it arrives and records its time per URI in cancelTimes. onHandleIntent polls
 * isCancelled before starting and between buffer reads. Each broadcast is built by broadcast(),
 * which copies FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME from the request, so a receiver can tell
 * which download it concerns.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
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
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 * CANCEL is handled in onStartCommand, so it stops a running download at once.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.djgemeskamumemanggemes.palepale.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.djgemeskamumemanggemes.palepale.extra.";
    private static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    private static final String EXTRA_TIMESTAMP = EXTRA + "TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the last CANCEL of each URI: requests of that URI made before it are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier download is still running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A CANCEL without TIMESTAMP stops every request of that URI made up to now. One with
            // TIMESTAMP t stops only requests stamped at most t, so a request issued later
            // downloads normally.
            if (uri != null) cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // CANCEL is still queued and ignored by onHandleIntent
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request without TIMESTAMP counts as time 0, so any recorded cancel of its URI stops it.
     * Example: a cancel at 1500 stops a request stamped 1000 but not one stamped 2000.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private Intent broadcast(String result, Intent request) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendError(Intent request, String message) {
        send(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        // Checked before any network work, so a download cancelled while still queued only reports
        // CANCELLED.
        if (isCancelled(request)) {
            send(broadcast("CANCELLED", request));
            return;
        }
        send(broadcast("DOWNLOADING", request));
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // A status of 400 or above ends the request with ERROR before the target file is
            // opened, so no file is created.
            int code = connection.getResponseCode();
            if (code >= 400) {
                sendError(request, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Keeps only the lowercased media type before any parameters, so "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". A missing Content-Type becomes the empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(request, getString(R.string.download_unacceptable_type, mimeType));
                return;
            }
            // getContentLengthLong gives -1 when the server sends no length, and that value is
            // passed on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always send PROGRESS; after that at most one is
            // sent per PROGRESS_INTERVAL_MILLIS.
            long lastProgress = 0;
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Breaking here leaves a partial file, which the check after the streams close
                    // deletes.
                    if (isCancelled(request)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        send(broadcast("PROGRESS", request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // This runs after try-with-resources has closed the output, so the partial file is
            // deleted only once it is no longer open.
            if (isCancelled(request)) {
                target.delete();
                send(broadcast("CANCELLED", request));
                return;
            }
            send(broadcast("DOWNLOADED", request)
                    .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        } catch (IOException | RuntimeException ex) {
            // An I/O or runtime failure inside the try, such as a malformed FROM_URI or a dropped
            // connection, removes what was written and reports ERROR with the exception's message.
            target.delete();
            sendError(request, getString(R.string.download_failed, ex.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
