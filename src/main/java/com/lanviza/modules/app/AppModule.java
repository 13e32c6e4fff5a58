/*
 * Handles the onReportFile hook: with an active session, it passes the file and the session token
 * to the session's endpoint and only logs the result. Without a session, the file is dropped after
 * a debug message and is not queued.
 */
package com.lanviza.modules.app;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.SdkCore;
import com.lanviza.lifecycle.Module;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.session.Session;

import java.io.File;

/**
 * Uploads the files the app attaches through LanviZa.attachFile to the running session's
 * endpoint. The app's file is left in place.
 */
public class AppModule extends Module {

    private final SdkCore sdk;

    public AppModule(SdkCore sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onReportFile(final File file) {
        if (!sdk.isSessionActive()) {
            Log.d(LogTags.logTag, "attachFile can't send " + file + ", there is no session; try calling LanviZa.begin() before");
            return;
        }

        Session session = sdk.getSession();
        // The callback only logs, so a failed attach is not retried.
        session.getEndpoint().attachFile(session.getToken(), file, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Log.v(LogTags.logTag, "Attached " + file.getName() + " to the session");
            }

            @Override
            public void onFailure(Throwable throwable, String response) {
                Log.e(LogTags.logTag, "Could not attach " + file.getName() + ": " + response, throwable);
            }
        });
    }
}
