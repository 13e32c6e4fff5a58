package com.lanviza.modules.screenshots;

import com.lanviza.config.Settings;
import com.lanviza.core.SdkCore;
import com.lanviza.core.screenshot.ScreenshotCapture;
import com.lanviza.lifecycle.ActivityTracker;
import com.lanviza.upload.SdkContext;

import java.util.TimerTask;

/* Contract skeleton: its area fills the bodies. */
public class ScreenshotTask extends TimerTask {

    public interface Listener {
        void onUploadSucceeded(int bytesSent);

        void onUploadFailed();

        void onScreenshotTooSlow(long timeToDraw);
    }

    public ScreenshotTask(SdkContext eventQueue, Settings settings, SdkCore sdk, ActivityTracker activityTracker, Listener listener) {
    }

    public static ScreenshotCapture takeScreenshot(SdkCore sdk) {
        return null;
    }

    public void setPaused(boolean paused) {
    }

    public void stop() {
    }

    @Override
    public void run() {
    }
}
