/*
 * Passes the controller's lifecycle, session and crash calls on to the registered modules. Each
 * call maps to a Module method whose name can differ: a resume becomes onActivityVisible, a crash
 * onReport, and an exception onCrash. The copy-on-write list lets a module be added during a loop.
 * The running loop keeps its snapshot, so the new module first sees the next call.
 */
package com.lanviza.util;

import android.app.Activity;
import android.content.Context;

import com.lanviza.core.screenshot.ScreenshotCapture;
import com.lanviza.lifecycle.Module;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The controller's modules; each call here is passed to every module in the order they were added.
 */
public class ModuleList {

    private final List<Module> modules = new CopyOnWriteArrayList<>();

    public void add(Module module) {
        modules.add(module);
    }

    /**
     * Calls onStart on each module present right now. A module added later is not started unless
     * this runs again.
     */
    public void setContext(Context context) {
        for (Module module : modules) {
            module.onStart(context);
        }
    }

    public void onOffline() {
        for (Module module : modules) {
            module.onOffline();
        }
    }

    public void onActivityPaused(Activity activity) {
        for (Module module : modules) {
            module.onActivityPaused(activity);
        }
    }

    public void onActivityResumed(Activity activity) {
        for (Module module : modules) {
            module.onActivityVisible(activity);
        }
    }

    public void onSessionStarted(Context context, JSONObject answer) {
        for (Module module : modules) {
            module.onSessionStart();
        }
    }

    public void onSessionStop() {
        for (Module module : modules) {
            module.onSessionEnd();
        }
    }

    public void onCrash(Context context, ScreenshotCapture capture) {
        for (Module module : modules) {
            module.onReport(context, capture);
        }
    }

    public void onException(Throwable throwable) {
        for (Module module : modules) {
            module.onCrash(throwable);
        }
    }

    public void attachFile(File file) {
        for (Module module : modules) {
            module.onReportFile(file);
        }
    }
}
