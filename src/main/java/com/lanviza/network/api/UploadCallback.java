package com.lanviza.network.api;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.network.http.ResponseCallback;

import java.io.File;

/**
 * Deletes the files an upload was made from once the service has taken it.
 */
public class UploadCallback extends ResponseCallback {

    private final String[] paths;

    public UploadCallback(String... paths) {
        this.paths = paths;
    }

    @Override
    public void onSuccess(String response) {
        // Files are deleted only after HTTP 200. The result of delete is not checked, so a path
        // that is already gone is skipped silently.
        for (String path : paths) {
            new File(path).delete();
        }
    }

    @Override
    public void onFailure(Throwable throwable, String response) {
        Log.w(LogTags.logTag, "Upload failed, keeping its files for the next start", throwable);
    }
}
