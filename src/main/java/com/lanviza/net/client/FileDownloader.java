package com.lanviza.net.client;

import java.io.File;

/* Contract skeleton: its area fills the bodies. */
public class FileDownloader {

    public interface DownloadListener {
        void onDownloadStarted();

        void onDownloadFailed();

        void onDownloadCompleted();

        void onProgress(long bytesTransferred, long totalBytes);
    }

    public FileDownloader(String url, File file) {
    }

    public void setListener(DownloadListener listener) {
    }

    public void start() {
    }

    public void cancel() {
    }
}
