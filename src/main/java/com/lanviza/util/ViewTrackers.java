package com.lanviza.util;

import android.view.View;

import com.lanviza.config.Settings;
import com.lanviza.modules.screenshots.SecureViewRegistry;
import com.lanviza.upload.SdkContext;

/* Contract skeleton: its area fills the bodies. */
public class ViewTrackers {

    public interface Tracker {
        void pause();

        void resume();
    }

    public static final Tracker NONE = new Tracker() {
        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }
    };

    public static Tracker create(View rootView, SdkContext eventQueue, Settings settings, SecureViewRegistry secureViews) {
        return NONE;
    }
}
