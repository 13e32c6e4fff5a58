/*
 * Reads the app's own package name, version name and version code. It also reads the target SDK
 * and label of any package through a PackageManager. Each failed lookup is turned into null, 0 or
 * -1 rather than thrown. getAppInfo packs the first three facts into one JSON string.
 */
package com.lanviza.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

/**
 * The app's package facts; a lookup that fails gives null, 0 or -1.
 */
public class PackageUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask for the basic PackageInfo, which already carries versionName and the
            // version code.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static long getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // getLongVersionCode joins versionCodeMajor and versionCode into one long, and it requires
        // API level 28 or newer.
        return info == null ? 0 : info.getLongVersionCode();
    }

    public static int getTargetSdkVersion(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).targetSdkVersion;
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getDisplayName(PackageManager packageManager, String packageName) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            // getApplicationLabel returns a CharSequence, and String.valueOf turns it into plain
            // text.
            return String.valueOf(packageManager.getApplicationLabel(info));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Package name, version name and version code as a JSON string.
     */
    public static String getAppInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", getPackageName(context));
            // JSONObject.put removes the key when the value is null. A failed name lookup
            // therefore drops versionName from the string, while a failed code lookup writes 0.
            json.put("versionName", getVersionName(context));
            json.put("versionCode", getVersionCode(context));
        } catch (Exception ignored) {
            // the keys are fixed
        }
        return json.toString();
    }
}
