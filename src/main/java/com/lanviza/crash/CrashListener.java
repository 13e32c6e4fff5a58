package com.lanviza.crash;

/**
 * Told of an uncaught exception before the default handler runs.
 */
public interface CrashListener {

    /**
     * Runs on the crashing thread; anything it throws is logged and ignored.
     */
    void onCrash(Thread thread, Throwable error);
}
