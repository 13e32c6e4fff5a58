/*
 * Builds a new JSON object on each toJson call from Build constants, the context's current display
 * metrics, and the default locale and time zone.
 */
package com.lanviza.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The device data sent with a session: model, system version, screen and locale.
 */
public class DeviceInfo {

    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("sdkInt", Build.VERSION.SDK_INT);
            // Width and height are raw pixels, and densityDpi is dots per inch (for example 480)
            // rather than a scale factor.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            json.put("screenWidth", metrics.widthPixels);
            json.put("screenHeight", metrics.heightPixels);
            json.put("density", metrics.densityDpi);
            json.put("locale", Locale.getDefault().toString());
            json.put("timeZone", TimeZone.getDefault().getID());
        } catch (Exception ignored) {
            // the keys are fixed
        }
        return json;
    }
}
