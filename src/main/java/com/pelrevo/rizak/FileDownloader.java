/*
 * Each start request first passes through onStartCommand on the main thread, where a CANCEL adds
 * its source URI to the shared cancelled set. The intent is then queued, and onHandleIntent runs
 * the queued intents one at a time on the worker thread. A download request goes through download,
 * which checks the cancelled set once before connecting and again after each chunk is read. Every
 * broadcast is built by result, so a listener can match it to its request by the request's own
 * extras.
 */
package com.pelrevo.rizak;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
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
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time on the worker thread, and
 * reports through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that
 * carry the request's extras. A response whose content type is listed in UNACCEPTABLE_MIME_TYPES
 * is refused. CANCEL is handled in onStartCommand on the main thread, so it reaches a running
 * download; the cancelled download's partial file is removed.
 */
public class FileDownloader extends IntentService {
    /**
     * BROADCAST is joined with a kind such as "DOWNLOADED" to form the action, and EXTRA prefixes
     * every extra key this service reads or writes.
     */
    private static final String ACTION_CANCEL = "com.example.player.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.player.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";
    /** Minimum time between two PROGRESS broadcasts of one download. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * FROM_URI values of CANCEL requests not yet acted on: added on the main thread, taken by the
     * worker when it starts or is running that download. The CANCEL intent is queued too, and when
     * its turn comes it drops a cancel that no download took.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The URI is recorded here, not in onHandleIntent, because the worker may be busy in a
        // download's read loop and would only reach the queued CANCEL after that download ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancelled.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // When a queued CANCEL comes up, every download queued before it has already run. Removing
        // its URI here stops the cancel from applying to a later request for the same source.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancelled.remove(uri);
            return;
        }
        download(intent);
    }

    private void download(Intent request) {
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        String to = request.getStringExtra(EXTRA + "TO_PATH");
        // A missing or empty source or target ends the request with a single ERROR and no
        // DOWNLOADING broadcast.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }
        // This catches a cancel that arrived while the request waited in the queue. CANCELLED is
        // sent without connecting, and the target file is left untouched.
        if (cancelled.remove(from)) {
            broadcastManager.sendBroadcast(result("CANCELLED", request));
            return;
        }
        broadcastManager.sendBroadcast(result("DOWNLOADING", request));

        File file = new File(to);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // Both timeouts are in milliseconds. A timeout throws an IOException, which the catch
            // below reports as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx codes go on. For example, a 404 gives "HTTP 404 Not Found: " followed by
            // the source, and no file is created because the file is opened only after these
            // checks.
            if (code < 200 || code > 299) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped before comparing, so "audio/mpeg; charset=x" becomes
                // "audio/mpeg" and is matched case-insensitively against each refused type. A
                // response with no content type is never refused.
                int semicolon = type.indexOf(';');
                if (semicolon >= 0)
                    type = type.substring(0, semicolon);
                type = type.trim();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null) {
                    for (String mimeType : refused) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            broadcastError(request, "Unacceptable content type " + type + ": " + from);
                            return;
                        }
                    }
                }
            }
            // 0 when the server sends no length.
            long total = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    // A negative length is clamped to 0 and an unparsable one becomes 0, so both
                    // count as unknown.
                    total = Math.max(0, Long.parseLong(length.trim()));
                } catch (NumberFormatException e) {
                    total = 0;
                }
            }

            File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[16384];
            long bytes = 0;
            long lastProgress = 0;
            boolean first = true;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The check comes after a read and before the chunk is written. The partial file
                // is closed before deletion, and out is cleared so the catch below won't close it
                // again.
                if (cancelled.remove(from)) {
                    out.close();
                    out = null;
                    file.delete();
                    broadcastManager.sendBroadcast(result("CANCELLED", request));
                    return;
                }
                out.write(buffer, 0, count);
                bytes += count;
                long now = SystemClock.elapsedRealtime();
                // The first chunk is always reported, then at most one report per interval. For
                // example, chunks at 0, 200 and 600 ms produce reports at 0 and 600 ms.
                if (first || now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    broadcastProgress(request, bytes, total);
                    lastProgress = now;
                    first = false;
                }
            }
            out.close();
            out = null;
            // The final progress report is always sent. With an unknown total, the total is the
            // byte count, so 3 MB read with no length reports 3 MB of 3 MB.
            broadcastProgress(request, bytes, total > 0 ? total : bytes);
            broadcastManager.sendBroadcast(result("DOWNLOADED", request));
        } catch (IOException e) {
            // A non-null out means the file was opened, so only then is there a partial file to
            // remove. Failures while connecting leave no file behind.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // the file is removed below anyway
                }
                out = null;
                file.delete();
            }
            broadcastError(request, e.toString());
        } finally {
            // This also runs on the early returns for an HTTP error, a refused type or a cancel,
            // so the stream and connection are released on every path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing more to read
                }
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    /** A broadcast of the given kind carrying every extra of the request. */
    private Intent result(String kind, Intent request) {
        Intent broadcast = new Intent(BROADCAST + kind);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        // When the request carried no extras, the broadcast holds only the fields added by its
        // caller.
        if (extras != null)
            broadcast.putExtras(extras);
        return broadcast;
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent broadcast = result("PROGRESS", request);
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = result("ERROR", request);
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
