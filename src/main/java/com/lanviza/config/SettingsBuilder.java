/*
 * Merges in a fixed order, so later steps win: trimmed non-blank service names first, then the
 * app's enabled metrics are added and its disabled ones removed, then valued options replace the
 * service's values, and last come the two boolean options. The context is accepted but not kept.
 */
package com.lanviza.config;

import android.content.Context;

import com.lanviza.SessionSettings;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds the Settings of a session from the service's feature names and the app's
 * SessionSettings, which win where both speak.
 */
public class SettingsBuilder {

    private final SessionSettings options;

    public SettingsBuilder(Context context, SessionSettings options) {
        this.options = options;
    }

    public Settings build(String[] featureNames) {
        Set<String> features = new LinkedHashSet<>();
        for (String name : featureNames) {
            if (!name.trim().isEmpty()) {
                features.add(name.trim());
            }
        }

        // An empty option splits into one empty string, which is skipped; entries are not trimmed,
        // so "gps, wifi" adds " wifi".
        for (String metric : options.getString("x-enabled-metrics", "").split(",")) {
            if (!metric.isEmpty()) {
                features.add(metric);
            }
        }
        // Runs after the additions, so a name that is both enabled and disabled ends up off.
        for (String metric : options.getString("x-disabled-metrics", "").split(",")) {
            features.remove(metric);
        }

        // SessionSettings stores these as "name=value", the form the service uses too.
        for (String name : new String[]{"video-quality", "screenshot-interval", "session-length"}) {
            String value = options.get(name);
            if (value != null) {
                // A service "video-quality=low" with an option "video-quality=high" leaves only
                // the option's entry.
                removeValued(features, name);
                features.add(value);
            }
        }

        // This only adds; a false option leaves a service-sent "video-only-wifi" in place.
        if (options.getBoolean("video-only-wifi", false)) {
            features.add("video-only-wifi");
        }
        // Runs last, so it also removes a "video" added through the enabled metrics.
        if (options.getBoolean("disable-video-recording", false)) {
            features.remove("video");
        }

        return new Settings(features);
    }

    private static void removeValued(Set<String> features, String name) {
        Iterator<String> it = features.iterator();
        while (it.hasNext()) {
            if (it.next().startsWith(name + "=")) {
                it.remove();
            }
        }
    }
}
