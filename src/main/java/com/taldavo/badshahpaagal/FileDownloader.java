/*
 * Runs each start request on AsyncTask.THREAD_POOL_EXECUTOR and calls stopSelf(startId)
 * afterwards, so several downloads can run at once. download first checks the target file and
 * sends DOWNLOADING. It then opens the connection, rejects a non-200 status or a listed MIME type,
 * and copies the body in 64 KiB chunks with a PROGRESS broadcast after each chunk. It ends with
 * one of DOWNLOADED, CANCELLED or ERROR. result builds each broadcast and send posts it.
 */
package com.taldavo.badshahpaagal;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH off the main thread and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR through local broadcasts. Every broadcast carries back the extras
 * it was started with.
 */
public class FileDownloader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Network I/O has to stay off the main thread on Android. stopSelf(startId) stops the
        // service only if no later start has arrived, so an earlier download that ends first does
        // not stop one still running.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            download(intent);
            stopSelf(startId);
        });
        // If the process is killed, the system does not redeliver these intents, so a download
        // that was cut off is not retried on its own.
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        final File to = new File(request.getStringExtra("com.taldavo.badshahpaagal.extra.TO_PATH"));
        // An existing target is kept unless OVERWRITE is true. This return comes before
        // DOWNLOADING and deletes nothing.
        if (to.exists() && !request.getBooleanExtra("com.taldavo.badshahpaagal.extra.OVERWRITE", false)) {
            send(result(request, "ERROR").putExtra("com.taldavo.badshahpaagal.extra.ERROR_MESSAGE", "File already exists: " + to));
            return;
        }
        send(result(request, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.taldavo.badshahpaagal.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.taldavo.badshahpaagal.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request. Any status but 200 reaches the catch below with a
            // message such as "HTTP 404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            // A content type such as "text/html; charset=utf-8" is matched by its MIME type alone
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.taldavo.badshahpaagal.extra.UNACCEPTABLE_MIME_TYPES");
            // A missing Content-Type header or a missing UNACCEPTABLE_MIME_TYPES extra skips this
            // check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException("Unacceptable MIME type: " + type);

            // The value is -1 when the server gives no length. The shortfall check below is then
            // skipped, and any body that ends without an error counts as DOWNLOADED.
            final long total = connection.getContentLengthLong();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                final byte[] buffer = new byte[65536];
                // A read may return fewer bytes than the buffer holds. A 150000-byte body
                // therefore gives at least three PROGRESS broadcasts (65536, 131072, 150000), and
                // may give more.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    send(result(request, "PROGRESS")
                            .putExtra("com.taldavo.badshahpaagal.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.taldavo.badshahpaagal.extra.TOTAL_BYTES", total));
                }
            }
            // The answer ended before its announced length without an error
            if (total >= 0 && bytes < total) {
                // The partial file is removed so that a truncated file is never left at TO_PATH.
                to.delete();
                send(result(request, "CANCELLED"));
            } else
                send(result(request, "DOWNLOADED"));
        } catch (IOException e) {
            // This also catches the status and MIME checks above, which throw before the file is
            // opened. The exception's message becomes ERROR_MESSAGE.
            to.delete();
            send(result(request, "ERROR").putExtra("com.taldavo.badshahpaagal.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * putExtras copies every request extra, so receivers can match the result to its FROM_URI and
     * TO_PATH.
     */
    private Intent result(Intent request, String event) {
        return new Intent("com.taldavo.badshahpaagal.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    /**
     * LocalBroadcastManager delivers only inside this process and queues delivery to the main
     * thread, so receivers do not run on the download thread.
     */
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
