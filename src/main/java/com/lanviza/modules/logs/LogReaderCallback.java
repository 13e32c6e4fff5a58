package com.lanviza.modules.logs;

/**
 * Receives the lines a LogReader reads.
 */
public interface LogReaderCallback {

    /**
     * One log line: its time in epoch milliseconds, priority letter (V, D, I, W, E, F), tag and
     * message.
     */
    void onLogEvent(long timestamp, String priority, String tag, String message);

    /**
     * The reader could not start, or its source ended; it delivers nothing more.
     */
    void onLogReaderFailed();
}
