package com.lanviza.crash;

import android.util.Log;

import com.lanviza.LogTags;

/**
 * The default uncaught-exception handler while installed: it tells its listener of the crash, then
 * hands the exception to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The handler installed last, or null. It is read and changed only under the class lock, which
     * every static method takes.
     */
    private static CrashHandler installed;

    private final Thread.UncaughtExceptionHandler previous;
    /**
     * volatile because uncaughtException reads it without the lock on the crashing thread, while
     * install and uninstall change it.
     */
    private volatile CrashListener listener;

    private CrashHandler(CrashListener listener, Thread.UncaughtExceptionHandler previous) {
        this.listener = listener;
        this.previous = previous;
    }

    /**
     * Makes the listener's handler the default one. While it is still the default, installing
     * again only swaps the listener, so it is never chained behind itself. If another handler has
     * replaced it since, a new one goes on top and the old one only passes exceptions on.
     */
    public static synchronized void install(CrashListener listener) {
        if (installed != null) {
            if (Thread.getDefaultUncaughtExceptionHandler() == installed) {
                installed.listener = listener;
                return;
            }
            // The old handler stays in the chain below the new default; clearing its listener
            // keeps one crash from being reported twice.
            installed.listener = null;
        }

        // The current default becomes previous, so exceptions still reach whatever handled them
        // before.
        installed = new CrashHandler(listener, Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    /**
     * Gives the default back to the replaced handler, if nothing has replaced this one since;
     * otherwise it stays in the chain and only passes exceptions on.
     */
    public static synchronized void uninstall() {
        if (installed == null) {
            return;
        }

        if (Thread.getDefaultUncaughtExceptionHandler() == installed) {
            Thread.setDefaultUncaughtExceptionHandler(installed.previous);
        }
        installed.listener = null;
        installed = null;
    }

    public static synchronized boolean isInstalled() {
        return installed != null;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // Read once, so an uninstall on another thread cannot null it between the check and the
        // call.
        CrashListener crashListener = listener;
        if (crashListener != null) {
            // A failure while reporting must not keep the replaced handler from running.
            try {
                crashListener.onCrash(thread, error);
            } catch (Throwable t) {
                Log.e(LogTags.logTag, "Could not report the crash", t);
            }
        }

        // previous is null when no default handler was set before installing; then nothing more
        // runs.
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
