/*
 * An IntentService that fetches one URL per request into a local file and reports each step as a
 * local broadcast whose action ends in the step name. onStartCommand runs first on the main thread
 * and records the URL in requested, or marks it cancelled. onHandleIntent then runs the requests
 * in order on the worker thread, polls cancelled between reads and clears both sets when done. A
 * cancel therefore only affects a URL whose request is pending or running.
 */
package com.ixdaren.acc;

import android.app.IntentService;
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other on a worker thread, and answers
 * each request with DOWNLOADING, PROGRESS and then one of DOWNLOADED, CANCELLED or ERROR. Every
 * reply carries the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * A request with this action cancels the URL in its FROM_URI extra; any other action is a
     * download.
     */
    private static final String ACTION_CANCEL = "com.ixdaren.acc.FileDownloader.action.CANCEL";
    /**
     * URLs requested and not yet answered, and those of them a CANCEL reached. Both are guarded
     * by requested.
     */
    private final Set<String> requested = new HashSet<String>();
    private final Set<String> cancelled = new HashSet<String>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a CANCEL reaches the running download and those still queued.
     * The CANCEL intent itself is queued too, which keeps the service alive until it is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent.getStringExtra("com.ixdaren.acc.extra.FROM_URI");
        synchronized (requested) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel for a URL that is not requested is dropped, so it cannot stop a later
                // request for the same URL.
                if (requested.contains(url)) {
                    cancelled.add(url);
                }
            }
            else {
                requested.add(url);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String url = intent.getStringExtra("com.ixdaren.acc.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.ixdaren.acc.extra.TO_PATH"));
        // done stays false when download throws, so the error path also deletes the partial file.
        boolean done = false;
        Intent reply;
        try {
            done = download(intent, url, file);
            reply = reply(intent, done ? "DOWNLOADED" : "CANCELLED");
        } catch (IOException e) {
            reply = reply(intent, "ERROR");
            reply.putExtra("com.ixdaren.acc.extra.ERROR_MESSAGE", e.toString());
        }
        // Nothing is kept of a download that did not complete.
        if (!done) {
            file.delete();
        }
        // Clearing the URL here ends its cancel state; a cancel that arrives after this point
        // finds nothing in requested and is ignored.
        synchronized (requested) {
            requested.remove(url);
            cancelled.remove(url);
        }
        send(reply);
    }

    /**
     * Returns false when cancelled. An error status or a refused MIME type throws.
     */
    private boolean download(Intent request, String url, File file) throws IOException {
        // A cancel that arrived while the request waited in the queue stops it before any network
        // work or DOWNLOADING broadcast.
        if (isCancelled(url)) {
            return false;
        }
        send(reply(request, "DOWNLOADING"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Accept", request.getStringExtra("com.ixdaren.acc.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, and so an ERROR reply carrying
            // this message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = request.getStringArrayListExtra("com.ixdaren.acc.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is sent as
            // TOTAL_BYTES.
            final long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Cancel is checked once per block read, so a cancelled download still waits
                    // for the current read to return.
                    if (isCancelled(url)) {
                        // Returning here goes through both finally blocks, which close the streams
                        // and the connection before the caller deletes the partial file.
                        return false;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // The first block is reported, then at most one report each half second.
                    final long now = System.currentTimeMillis();
                    if (now - reported >= 500) {
                        reported = now;
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra("com.ixdaren.acc.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.ixdaren.acc.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        return true;
    }

    private boolean isCancelled(String url) {
        synchronized (requested) {
            return cancelled.contains(url);
        }
    }

    private static Intent reply(Intent request, String name) {
        Intent intent = new Intent("com.ixdaren.acc.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so a receiver can match a reply to its request by FROM_URI,
        // TO_PATH or any extra the sender added.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        // The broadcasts stay inside this app's process, so only receivers registered with
        // LocalBroadcastManager hear them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
