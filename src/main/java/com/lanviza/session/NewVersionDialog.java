package com.lanviza.session;

import android.app.Activity;

import org.json.JSONObject;

/* Contract skeleton: its area fills the bodies. */
class NewVersionDialog {

    interface Listener {
        void onResult(int answer);

        void onDownloadStarted();

        void onDownloadCompleted();
    }

    NewVersionDialog(Listener listener) {
    }

    void setData(JSONObject answer) {
    }

    String getNewVersion() {
        return null;
    }

    void show(Activity activity) {
    }

    boolean isShowing() {
        return false;
    }

    void dismiss() {
    }
}
