/*
 * Checks how SessionSettings stores caller options and how SettingsBuilder merges them with the
 * comma-separated features the service returns. Where both speak, the caller's options win.
 */
package com.lanviza.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanviza.SessionSettings;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsBuilderTest {

    /**
     * Splits the feature string on commas, the form the builder takes.
     */
    private static Settings build(SessionSettings options, String features) {
        return new SettingsBuilder(RuntimeEnvironment.getApplication(), options).build(features.split(","));
    }

    @Test
    public void metricListsMoveBetweenEnabledAndDisabled() {
        SessionSettings options = new SessionSettings();
        // Disabling then enabling cpu leaves it only in the enabled list; the repeated gps appears
        // once and the unknown metric is dropped.
        options.disableMetric("cpu");
        options.enableMetric("cpu");
        options.enableMetric("gps");
        options.enableMetric("gps");
        options.disableMetric("memory");
        options.enableMetric("no-such-metric");
        assertEquals("cpu,gps", options.get("x-enabled-metrics"));
        assertEquals("memory", options.get("x-disabled-metrics"));

        // The service turns on memory and logcat: the disabled memory option wins, logcat still
        // gives logs, and the enabled cpu and gps add CPU and location.
        Settings settings = build(options, "memory,logcat");
        assertTrue(settings.isCpuEnabled());
        assertTrue(settings.isLocationEnabled());
        assertTrue(settings.isLogsEnabled());
        assertFalse(settings.isMemoryEnabled());
    }

    @Test
    public void videoOptionsOverrideTheServiceAndBadValuesAreIgnored() {
        SessionSettings options = new SessionSettings();
        // A device whose locale writes decimal commas still stores the interval with a dot.
        Locale.setDefault(Locale.GERMANY);
        // "wifi" makes the network restriction checked below; the 0.5 here is stored as interval
        // 2.0 and read back as 2000.
        options.setVideoOptions("wifi", "low", 0.5f);
        assertEquals("video-quality=low", options.get("video-quality"));
        assertEquals("screenshot-interval=2.0", options.get("screenshot-interval"));

        // The service asks for high quality at 1.0, but the options win: quality 50, scale 0.5 and
        // interval 2000.
        Settings settings = build(options, "video,video-quality=high,screenshot-interval=1.0");
        assertTrue(settings.isScreenshotsEnabled());
        assertTrue(settings.isNetworkRestricted());
        assertEquals(50, settings.getScreenshotQuality());
        assertEquals(0.5f, settings.getScreenshotScale(), 0);
        assertEquals(2000, settings.getScreenshotInterval());

        // With "ultra" the call stores nothing, so "low" stays.
        options.setVideoOptions("never", "ultra", 5f);
        assertEquals("video-quality=low", options.get("video-quality"));
        options.disableVideoRecording();
        assertFalse(build(options, "video").isScreenshotsEnabled());
        options.setVideoOptions("always", "high", 1f);
        assertTrue(build(options, "video").isScreenshotsEnabled());
        // "high" maps to quality 90.
        assertEquals(90, build(options, "video").getScreenshotQuality());
    }

    @Test
    public void sessionLengthIsInWholeMinutesFromSixtySeconds() {
        SessionSettings options = new SessionSettings();
        // With no option and no session-length feature the limit is -1.
        assertEquals(-1, build(options, "video").getMaxSessionLength());
        assertEquals(120000, build(options, "session-length=2m").getMaxSessionLength());

        options.setMaxSessionLength(59);
        assertNull(options.get("session-length"));
        options.setMaxSessionLength(90);
        // 90 seconds rounds up to two whole minutes, 120000 ms, and overrides the service's 10m;
        // below 60 seconds nothing is stored.
        assertEquals(120000, build(options, "session-length=10m").getMaxSessionLength());
    }

    @Test
    public void feedbackMethodMustNameShake() {
        SessionSettings options = new SessionSettings();
        options.enableFeedbackForm("tap");
        // A method without shake is refused and nothing is stored.
        assertNull(options.get("enableFeedbackForm"));
        options.enableFeedbackForm("shake|tap");
        assertEquals("shake|tap", options.get("enableFeedbackForm"));
        options.disableFeedbackForm();
        assertFalse(options.getBoolean("enableFeedbackForm", true));
    }
}
