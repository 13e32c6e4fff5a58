/*
 * Keeps session options as a map of string keys to string values, filled in bulk by merge and
 * changed by setters that check their input. Every read casts the stored value to String, so
 * merged maps are expected to hold only strings. Metric choices live as comma-separated lists
 * under x-enabled-metrics and x-disabled-metrics, and enabling or disabling a metric moves it from
 * one list to the other. The video, feedback-form and session-length setters log an error and
 * leave the earlier entry untouched when input is empty or outside the allowed values.
 */
package com.lanviza;

import android.text.TextUtils;
import android.util.Log;

import com.lanviza.util.EmailValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SessionSettings {

    /**
     * Allowed video policies; of these, only "wifi" leads to a stored entry in setVideoOptions.
     */
    private static final List videoPolicies = Arrays.asList(new String[]{
            "always",
            "wifi"
    });

    private static final List videoQualities = Arrays.asList(new String[]{
            "high",
            "medium",
            "low"
    });

    /**
     * Metrics accepted by enableMetric and disableMetric; any other name is logged and ignored.
     */
    public static final List supportedMetrics = Arrays.asList(new String[]{
            "logcat",
            "cpu",
            "gps",
            "wifi",
            "battery",
            "network",
            "memory",
            "phone-signal",
            "mic"
    });

    private final Map settings = new HashMap();

    public SessionSettings() {
    }

    /**
     * Later merges overwrite keys already present, including ones written by the setters; a null
     * map leaves everything unchanged.
     */
    public void merge(Map options) {
        if (options != null) {
            settings.putAll(options);
        }
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        return lookupBoolean(settings, key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        String value = (String) settings.get(key);
        return (value == null) ? defaultValue : value;
    }

    /**
     * Accepts true/yes and false/no in any letter case; a null map, a missing key or any other
     * text such as "shake" yields defaultValue.
     */
    private static Boolean lookupBoolean(Map settings, String key, Boolean defaultValue) {
        if (settings == null) {
            return defaultValue;
        }

        String value = (String) settings.get(key);
        if (value == null) {
            return defaultValue;
        }

        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
            return true;
        }

        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
            return false;
        }

        return defaultValue;
    }

    public String get(String key) {
        return (String) settings.get(key);
    }

    public void enableCrashReporter() {
        settings.put("enableCrashReporter", "true");
    }

    public void disableCrashReporter() {
        settings.put("enableCrashReporter", "false");
    }

    /**
     * A metric can be in neither list, so isMetricEnabled and isMetricDisabled both returning
     * false means no choice was made here.
     */
    public boolean isMetricEnabled(String metric) {
        ArrayList list = splitList(getString("x-enabled-metrics", ""));
        return list.contains(metric);
    }

    public boolean isMetricDisabled(String metric) {
        ArrayList list = splitList(getString("x-disabled-metrics", ""));
        return list.contains(metric);
    }

    public void enableMetric(String metric) {
        if (TextUtils.isEmpty(metric)) {
            Log.e(LogTags.logTag, "Value for metric cannot be null. Will use value from build settings.");
            return;
        }

        if (!supportedMetrics.contains(metric)) {
            Log.e(LogTags.logTag, "Value for metric [" + metric + "] is not supported. Will use value from build settings.");
            return;
        }

        // Removing from the disabled list and adding to the enabled list keeps each metric in at
        // most one of the two lists.
        String disabledList = removeFromList(metric, getString("x-disabled-metrics", ""));
        String enabledList = addToList(metric, getString("x-enabled-metrics", ""));

        settings.put("x-disabled-metrics", disabledList);
        settings.put("x-enabled-metrics", enabledList);
    }

    public void disableMetric(String metric) {
        if (TextUtils.isEmpty(metric)) {
            Log.e(LogTags.logTag, "Value for metric cannot be null. Will use value from build settings.");
            return;
        }

        if (!supportedMetrics.contains(metric)) {
            Log.e(LogTags.logTag, "Value for metric [" + metric + "] is not supported. Will use value from build settings.");
            return;
        }

        String disabledList = addToList(metric, getString("x-disabled-metrics", ""));
        String enabledList = removeFromList(metric, getString("x-enabled-metrics", ""));

        settings.put("x-disabled-metrics", disabledList);
        settings.put("x-enabled-metrics", enabledList);
    }

    public void setVideoOptions(String policy, String quality, float fps) {
        // Dropping the disable flag first lets a call here undo an earlier disableVideoRecording,
        // even if every argument is then rejected.
        settings.remove("disable-video-recording");

        //
        // 1. Set "video-only-wifi" to "true" if "policy" is "wifi"
        //
        if (TextUtils.isEmpty(policy)) {
            Log.e(LogTags.logTag, "Value for video policy cannot be null. Will use value from build settings.");
        } else if (!videoPolicies.contains(policy)) {
            Log.e(LogTags.logTag, "Value for video policy [" + policy + "] is not supported. Will use value from build settings.");
        } else if ("wifi".equals(policy)) {
            settings.put("video-only-wifi", "true");
        }

        //
        // 2. set "video-quality" appropriately
        //
        // video-quality=high
        // video-quality=medium
        // video-quality=low
        //
        if (TextUtils.isEmpty(quality)) {
            Log.e(LogTags.logTag, "Value for video quality cannot be null. Will use value from build settings.");
        } else if (!videoQualities.contains(quality)) {
            Log.e(LogTags.logTag, "Value for video quality [" + quality + "] is not supported. Will use value from build settings.");
        } else {
            // The stored value repeats the key, so quality "low" gives "video-quality=low".
            String value = String.format("%s=%s", "video-quality", quality);
            settings.put("video-quality", value);
        }

        //
        // 3. set "screenshot-interval" based on "fps" -- screenshot interval is the inverse of fps
        //
        // To record 0.5fps set the interval to 2.0
        // To record 0.7fps set the interval to 1.4 ...etc
        //
        if ((fps < 0.1f) || (fps > 2.0f)) {
            Log.e(LogTags.logTag, "Values for FPS must be between 0.1 and 2.0. Will use value from build settings.");
        } else {
            // For fps 0.3 the interval is 3.33, formatted to one decimal as
            // "screenshot-interval=3.3"; Locale.US keeps the dot as the decimal separator.
            String value = String.format(Locale.US, "%s=%.1f", "screenshot-interval", 1.0f / fps);
            settings.put("screenshot-interval", value);
        }
    }

    public void disableVideoRecording() {
        settings.put("disable-video-recording", "true");
    }

    public void enableFeedbackForm(String value) {
        if (TextUtils.isEmpty(value)) {
            Log.e(LogTags.logTag, "Value for feedback method cannot be null. Will use value from build settings.");
            return;
        }

        // Splits on the pipe character after trimming, so "shake|x" passes because one part is
        // "shake"; the untrimmed original string is what gets stored.
        List methods = Arrays.asList(value.trim().split("\\|"));
        if (!methods.contains("shake")) {
            Log.e(LogTags.logTag, "Values for feedback method must be equal to \"shake\". " +value + " is not supported. Will use value from build settings.");
            return;
        }
        settings.put("enableFeedbackForm", value);
    }

    public void disableFeedbackForm() {
        // Stored as "no" so that getBoolean on this key reads false, while an enabled value such
        // as "shake" reads as the default.
        settings.put("enableFeedbackForm", "no");
    }

    public void setMaxSessionLength(float seconds) {

        // Exactly 60 seconds is accepted and gives "session-length=1m".
        if(seconds < 60) {
            Log.e(LogTags.logTag, "Values for max session length must be greater than 1 minute. Will use value from build settings.");
            return;
        }

        // setting is defined in minutes
        float minutes = seconds / 60;
        // %.0f rounds half up, so 90 seconds is 1.5 minutes and becomes "session-length=2m".
        String value = String.format("%s=%.0fm", "session-length", minutes);
        settings.put("session-length", value);
    }

    /////// util method ////////

    private static String addToList(String element, String listStr) {
        ArrayList items = splitList(listStr);
        // Skipping an element that is already present keeps lists free of duplicates, so the
        // single remove in removeFromList clears it fully.
        if (!items.contains(element)) {
            items.add(element);
        }
        return EmailValidator.join(items);
    }

    private static String removeFromList(String element, String listStr) {
        ArrayList items = splitList(listStr);
        items.remove(element);
        return EmailValidator.join(items);
    }

    /**
     * The emptiness check matters because splitting an empty string yields one empty element,
     * which would otherwise enter the list.
     */
    private static ArrayList splitList(String listStr) {
        ArrayList items = new ArrayList();
        if (!TextUtils.isEmpty(listStr)) {
            items.addAll(Arrays.asList(listStr.split(",")));
        }
        return items;
    }

}
