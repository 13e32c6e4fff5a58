/*
 * Remembers across launches whether the previous session reported a crash and when, using shared
 * preferences. onReport writes the flag and the time; the first didLastSessionCrash afterwards
 * reads the flag, caches it in memory and removes it from storage, so only one launch sees true.
 * onStart fills the cache early, and onSessionEnd pins it to false for the rest of the process.
 */
package com.lanviza.recovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.screenshot.ScreenshotCapture;
import com.lanviza.lifecycle.Module;

/**
 * stores the information about the crash
 */
public class CrashStateStore extends Module {

    private static final String DID_CRASH_KEY = "lanviza.didLastSessionCrash";
    private static final String CRASH_TIME_KEY = "lanviza.lastSessionCrashedTime";

    /**
     * Null means preferences have not been read yet; any non-null value is returned without
     * touching storage.
     */
    private Boolean lastSessionCrashed = null;

    @Override
    public void onStart(Context context) {
        didLastSessionCrash(context);
    }

    @Override
    public void onSessionEnd() {
        clearCache();
    }

    @Override
    public void onReport(Context context, ScreenshotCapture screenshotCapture) {
        if (context == null){
            Log.d(LogTags.logTag, "onCrash: Context cannot be null");
            return;
        }

        // Dropping the cache makes the next query reread preferences and see the new crash.
        lastSessionCrashed = null;

        // commit writes synchronously, so the flag is stored before this method returns, unlike
        // apply.
        getPreferences(context).edit()
            .putBoolean(DID_CRASH_KEY, true)
            .putLong(CRASH_TIME_KEY, System.currentTimeMillis())
            .commit();
    }

    public boolean didLastSessionCrash(Context context) {
        if (context == null){
            Log.d(LogTags.logTag, "didLastSessionCrash: Context cannot be null");
            return false;
        }

        if (lastSessionCrashed == null) {
            final SharedPreferences preferences = getPreferences(context);

            lastSessionCrashed = preferences.getBoolean(DID_CRASH_KEY, false);
            //this flag needs to be reset
            preferences.edit().remove(DID_CRASH_KEY).apply();
        }

        return lastSessionCrashed;
    }

    public long getLastSessionCrashedTime(Context context) {
        if (context == null){
            Log.d(LogTags.logTag, "lastSessionCrashedTime: Context cannot be null");
            return -1L;
        }

        // Returns -1 when no crash time was ever stored.
        return getPreferences(context).getLong(CRASH_TIME_KEY, -1L);
    }

    public void clearCache() {
        // After this, queries return false without reading storage until onReport resets the cache
        // to null.
        lastSessionCrashed = false;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
    }

}
