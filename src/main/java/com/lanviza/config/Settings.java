package com.lanviza.config;

import java.util.Set;

/**
 * The features a session runs with: the service's feature names with the app's SessionSettings
 * applied on top (see SettingsBuilder). Valued features are written "name=value".
 */
public class Settings {

    private final Set<String> features;

    /**
     * The set is used as given; SettingsBuilder has already trimmed the names and applied the
     * app's overrides.
     */
    Settings(Set<String> features) {
        this.features = features;
    }

    private boolean has(String feature) {
        return features.contains(feature);
    }

    /**
     * Returns the text after the first "name=" entry in iteration order, or null when there is
     * none.
     */
    private String value(String name) {
        for (String feature : features) {
            if (feature.startsWith(name + "=")) {
                return feature.substring(name.length() + 1);
            }
        }
        return null;
    }

    public boolean isLogsEnabled() {
        return has("logcat");
    }

    public boolean isMemoryEnabled() {
        return has("memory");
    }

    public boolean isTrafficEnabled() {
        return has("network");
    }

    public boolean isCpuEnabled() {
        return has("cpu");
    }

    public boolean isPhoneSignalEnabled() {
        return has("phone-signal");
    }

    public boolean isWifiEnabled() {
        return has("wifi");
    }

    public boolean isLocationEnabled() {
        return has("gps");
    }

    public boolean isAppHealthEnabled() {
        return has("app-health");
    }

    public boolean isScreenshotsEnabled() {
        return has("video");
    }

    public boolean isShakeFeedbackEnabled() {
        return has("shake");
    }

    public boolean isBackgroundRecordingEnabled() {
        return has("record-on-background");
    }

    /**
     * True with "video-only-wifi": uploads wait for Wi-Fi.
     */
    public boolean isNetworkRestricted() {
        return has("video-only-wifi");
    }

    /**
     * JPEG quality of screenshots: 90 for high, 70 for medium (the default), 50 for low.
     */
    public int getScreenshotQuality() {
        // Any value other than high or low, including none, gives medium.
        String quality = value("video-quality");
        if ("high".equals(quality)) {
            return 90;
        }
        return "low".equals(quality) ? 50 : 70;
    }

    /**
     * Factor applied to both sides of a screenshot: 1 for high, 0.75 for medium, 0.5 for low.
     */
    public float getScreenshotScale() {
        String quality = value("video-quality");
        if ("high".equals(quality)) {
            return 1.0f;
        }
        return "low".equals(quality) ? 0.5f : 0.75f;
    }

    /**
     * Milliseconds between screenshots, from "screenshot-interval=" in seconds; 1000 when unset.
     */
    public long getScreenshotInterval() {
        String interval = value("screenshot-interval");
        // Fractions are allowed: "screenshot-interval=0.5" gives 500 ms and "2.5" gives 2500. A
        // value that is not a number throws NumberFormatException.
        return interval == null ? 1000 : (long) (Float.parseFloat(interval) * 1000);
    }

    /**
     * Milliseconds from "session-length=Nm", or -1 when no maximum is set.
     */
    public long getMaxSessionLength() {
        String length = value("session-length");
        // Only minutes are understood: "session-length=15m" gives 900000 ms, while "15" or "15s"
        // gives -1. A non-numeric prefix such as "xm" throws.
        if (length == null || !length.endsWith("m")) {
            return -1;
        }
        return Long.parseLong(length.substring(0, length.length() - 1)) * 60 * 1000;
    }
}
