package com.lanviza.util;

import android.util.Log;
import android.view.View;

import com.lanviza.LogTags;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The root views of the app's windows, read from the window manager's own list (Android keeps
 * no public one).
 */
public class WindowViews {

    /**
     * Root views in the order their windows were added, so the topmost window comes last; null
     * when the list cannot be read.
     */
    public static View[] getRootViews() {
        try {
            // The class is not in the public SDK, so any failure to reach it gives null instead of
            // a crash.
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);

            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Field lockField = globalClass.getDeclaredField("mLock");
            lockField.setAccessible(true);

            // The window manager changes the list under this lock, on the main thread.
            synchronized (lockField.get(global)) {
                List<View> views = (List<View>) viewsField.get(global);
                // Copied to an array while the lock is held, so callers never iterate the live
                // list.
                return views.toArray(new View[0]);
            }
        } catch (Exception e) {
            // Logged at verbose level because callers deal with null themselves.
            Log.v(LogTags.logTag, "Can't read the root views", e);
            return null;
        }
    }
}
