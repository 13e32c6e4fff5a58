/*
 * Two small Context helpers: one tells a Service from any other kind of context, and one reads the
 * device's ANDROID_ID, replacing a null answer with a fixed fallback.
 */
package com.lanviza.util;

import android.app.Service;
import android.content.Context;
import android.provider.Settings;

public class ContextUtils {

    public static boolean isService(Context context) {
        return context instanceof Service;
    }

    /**
     * The device's ANDROID_ID, or "unknown" when the system gives none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "unknown" : id;
    }
}
