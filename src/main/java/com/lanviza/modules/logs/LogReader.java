package com.lanviza.modules.logs;

/**
 * Reads the app's log lines and hands each to its LogReaderCallback, on the reader's own thread.
 */
public abstract class LogReader {

    public abstract void start();

    /**
     * Ends the reading for good; no callback follows.
     */
    public abstract void stop();

    /**
     * Lines logged while paused are dropped.
     */
    public abstract void pause();

    public abstract void resume();
}
