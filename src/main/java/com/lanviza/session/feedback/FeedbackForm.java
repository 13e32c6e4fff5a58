package com.lanviza.session.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.FeedbackOptions;
import com.lanviza.LogTags;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.core.SdkCore;
import com.lanviza.core.screenshot.ScreenshotCapture;
import com.lanviza.lifecycle.ActivityTracker;
import com.lanviza.modules.screenshots.ScreenshotTask;
import com.lanviza.util.BundleStore;
import com.lanviza.util.ParamKeys;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the feedback form (ProvideFeedbackActivity) over the current activity, on request or when
 * the device is shaken.
 */
public class FeedbackForm {

    /**
     * A jolt is an acceleration above this many g.
     */
    private static final float JOLT_THRESHOLD = 2.5f;

    /**
     * Readings closer than this (ns) to the last jolt belong to that jolt.
     */
    private static final long JOLT_SLOP_NS = 150 * 1000000L;

    /**
     * A shake is two jolts within this time (ns).
     */
    private static final long SHAKE_WINDOW_NS = 1000 * 1000000L;

    private final ActivityTracker activityTracker;
    private final SdkCore sdk;
    private final SensorManager sensorManager;
    private FeedbackOptions options;

    private boolean shakeEnabled = false;
    private boolean activityResumed;
    private boolean listening = false;
    private long lastJoltTime;
    private int jolts = 0;

    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            onAcceleration(event.values, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public FeedbackForm(ActivityTracker activityTracker, SdkCore sdk, Context context, SensorManager sensorManager) {
        this.activityTracker = activityTracker;
        this.sdk = sdk;
        this.sensorManager = sensorManager;
        // An activity that is current at construction is taken to be resumed.
        this.activityResumed = activityTracker.getCurrentActivity() != null;
    }

    public void setOptions(FeedbackOptions options) {
        this.options = options;
    }

    /**
     * Opens the options' browser URL, or else the form with a screenshot of the current activity.
     * Nothing happens without a current activity or while the form is the current activity.
     */
    public void show() {
        Activity activity = activityTracker.getCurrentActivity();
        if (activity == null || activity instanceof ProvideFeedbackActivity) {
            Log.d(LogTags.logTag, "No activity to show the feedback form over, or the form is open");
            return;
        }

        // setOptions must have been called first. A browser URL replaces the form entirely.
        if (options.getBrowserUrl() != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(options.getBrowserUrl())));
            return;
        }

        // Taken before the form opens, so it captures the activity underneath. With no capture,
        // the form gets a null screenshot and SCREENSHOT_ENABLED false.
        ScreenshotCapture capture = ScreenshotTask.takeScreenshot(sdk);
        Bitmap screenshot = capture == null ? null : capture.getBitmap();
        long now = System.currentTimeMillis();
        JSONObject attributes = sdk.getAttributes();

        Map values = new HashMap();
        values.put(ParamKeys.FEEDBACK_OPTIONS, options);
        values.put(ParamKeys.SCREENSHOT_ENABLED, screenshot != null);
        values.put(ParamKeys.SCREENSHOT, screenshot);
        values.put(ParamKeys.SCREEN_NAME, sdk.getActivityName());
        values.put(ParamKeys.API_CLIENT, sdk.getApiClient());
        // Seconds since the session started, and since the epoch.
        values.put(ParamKeys.LOCAL_TIMESTAMP, (now - sdk.getSessionStartTime()) / 1000f);
        values.put(ParamKeys.UTC_TIMESTAMP, now / 1000.0);
        // Without a session token the form sends anonymous feedback with the app token.
        if (sdk.isSessionActive()) {
            values.put(ParamKeys.SESSION_TOKEN, sdk.getSession().getToken());
        }
        values.put(ParamKeys.TOKEN, sdk.getAppToken());
        if (attributes.has("email")) {
            values.put(ParamKeys.EMAIL, attributes.optString("email"));
        }
        values.put(ParamKeys.USER_ID, sdk.getUserId());
        values.put(ParamKeys.SESSION_ATTRIBUTES, attributes);
        values.put(ParamKeys.PLATFORM, sdk.getPlatform());
        values.put(ParamKeys.BUNDLE_VERSION, sdk.getBundleVersion());
        values.put(ParamKeys.BUNDLE_SHORT_VERSION, sdk.getBundleShortVersion());
        values.put(ParamKeys.BUNDLE_DISPLAY_NAME, sdk.getBundleDisplayName());
        values.put(ParamKeys.BUNDLE_IDENTIFIER, sdk.getBundleIdentifier());
        values.put(ParamKeys.TESTER_ID, sdk.getTesterId());
        values.put(ParamKeys.DEVICE_DATA, sdk.getDeviceData().toString());

        Intent intent = new Intent(activity, ProvideFeedbackActivity.class);
        // Only the id returned by BundleStore travels in the intent. The map holds objects such as
        // the bitmap and the client.
        intent.putExtra(ParamKeys.BUNDLE_ID, BundleStore.getInstance().put(values));
        activity.startActivity(intent);
    }

    /**
     * Closes the form when it is the current activity.
     */
    public void dismiss() {
        Activity activity = activityTracker.getCurrentActivity();
        if (activity instanceof ProvideFeedbackActivity) {
            activity.finish();
        }
    }

    /**
     * Stops listening for shakes until enableShakeGesture is called again.
     */
    public void release() {
        shakeEnabled = false;
        updateShakeListener();
    }

    /**
     * A shake opens the form from now on, while an activity is resumed.
     */
    public void enableShakeGesture() {
        shakeEnabled = true;
        updateShakeListener();
    }

    public void onActivityPaused() {
        activityResumed = false;
        updateShakeListener();
    }

    public void onActivityResumed() {
        activityResumed = true;
        updateShakeListener();
    }

    private void updateShakeListener() {
        boolean listen = shakeEnabled && activityResumed;
        if (listen && !listening) {
            // Counting restarts at each registration, so a jolt before a pause cannot complete a
            // shake after a resume.
            jolts = 0;
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Stays false when there is no accelerometer or registration fails, so the next update
            // tries again.
            listening = accelerometer != null && sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } else if (!listen && listening) {
            sensorManager.unregisterListener(shakeListener);
            listening = false;
        }
    }

    /**
     * Counts jolts in the accelerometer's readings (m/s2, timestamps in ns) and shows the form on
     * the second jolt within a second of the first.
     */
    private void onAcceleration(float[] values, long timestamp) {
        // Converts m/s2 to g by dividing by about 9.81. A reading of (0, 0, 9.81) is 1 g and is
        // ignored, while a magnitude of 25 m/s2 is about 2.55 g and counts as a jolt.
        double x = values[0] / SensorManager.GRAVITY_EARTH;
        double y = values[1] / SensorManager.GRAVITY_EARTH;
        double z = values[2] / SensorManager.GRAVITY_EARTH;
        if (Math.sqrt(x * x + y * y + z * z) < JOLT_THRESHOLD) {
            return;
        }

        // A reading within 150 ms of the last counted jolt is the same jolt. It does not move
        // lastJoltTime either.
        if (jolts > 0 && timestamp - lastJoltTime < JOLT_SLOP_NS) {
            return;
        }

        // A jolt at most 1 s after the last one adds to the count, and a later one starts over at
        // 1. Jolts at 0 and 400 ms make a shake, while jolts at 0 and 1.2 s do not.
        jolts = (jolts > 0 && timestamp - lastJoltTime <= SHAKE_WINDOW_NS) ? jolts + 1 : 1;
        lastJoltTime = timestamp;

        if (jolts >= 2) {
            // Reset before show, so the next shake needs two new jolts even when show does
            // nothing.
            jolts = 0;
            show();
        }
    }
}
