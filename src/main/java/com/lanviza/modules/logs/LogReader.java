package com.lanviza.modules.logs;

/**
 * Reads the app's log lines and hands each to its LogReaderCallback, on the reader's own thread.
 */
public abstract class LogReader {

    /**
     * Lines logged while paused are dropped.
     */
    protected volatile boolean paused = false;

    /**
     * Starts reading on a daemon thread of the reader's own.
     */
    public void start() {
        // Each call starts another thread, so calling start twice reads the source twice.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread name joins "lanviza-" with the concrete class, e.g.
                // "lanviza-LogcatReader".
                read();
            }
        }, "lanviza-" + getClass().getSimpleName());
        // Daemon, so a reader blocked on its source does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads until the source ends or the reader is stopped.
     */
    protected abstract void read();

    /**
     * Ends the reading for good; no callback follows.
     */
    public abstract void stop();

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
