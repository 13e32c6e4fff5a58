package com.lanviza.net.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.LogTags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file on a background thread. The listener hears onDownloadStarted, then
 * onProgress as bytes arrive and onDownloadCompleted or onDownloadFailed, all on the main thread.
 * After cancel() the download stops, its partial file is deleted and nothing more is reported.
 */
public class FileDownloader {

    public interface DownloadListener {
        void onDownloadStarted();

        void onDownloadFailed();

        void onDownloadCompleted();

        void onProgress(long bytesTransferred, long totalBytes);
    }

    private final String url;
    private final File file;
    private DownloadListener listener;
    private volatile boolean cancelled = false;

    public FileDownloader(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(this::download, "lanviza-file-downloader").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void download() {
        // Started is posted before connecting, so it arrives even if the connection then fails.
        report(() -> listener.onDownloadStarted());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // Any status but 200 goes to the failure path, which deletes the file.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            // -1 when the server sends no length; onProgress then gets -1 as its total.
            final long total = connection.getContentLengthLong();
            long received = 0;
            // Opening the output truncates the file; both streams close before the file is deleted
            // or completion is reported.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int n;
                // Cancel is checked once per 16 KiB chunk; a read already blocked finishes first.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    final long bytes = received;
                    // One progress post per chunk; bytes is copied to a final local for the
                    // lambda.
                    report(() -> listener.onProgress(bytes, total));
                }
            }
            if (cancelled) {
                file.delete();
            } else {
                report(() -> listener.onDownloadCompleted());
            }
        } catch (Exception e) {
            Log.e(LogTags.logTag, "Download of " + url + " failed", e);
            file.delete();
            report(() -> listener.onDownloadFailed());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts the report to the main thread, where it is dropped if the download was cancelled
     * meanwhile.
     */
    private void report(final Runnable runnable) {
        // The lambdas read listener when the post runs, not when it was made.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Checked on the main thread as the post runs, so a cancel silences reports already
            // posted.
            if (!cancelled) {
                runnable.run();
            }
        });
    }
}
