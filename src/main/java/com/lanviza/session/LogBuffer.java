package com.lanviza.session;

import com.lanviza.events.LogEvent;
import com.lanviza.upload.SdkContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Log lines given to LanviZa.log. Lines logged before the first session's queue exists are held
 * here and queued once setEventQueue hands one over.
 */
class LogBuffer {

    private final List<LogEvent> held = new ArrayList<>();
    private SdkContext eventQueue;

    /**
     * Held lines are queued in the order they were logged. Both methods share the lock, so no new
     * line can get ahead of them.
     */
    synchronized void setEventQueue(SdkContext queue) {
        eventQueue = queue;
        for (LogEvent event : held) {
            eventQueue.add(event);
        }
        held.clear();
    }

    synchronized void log(String tag, String message) {
        // The time is in seconds with a fraction, for example 1500 ms since the epoch gives 1.5.
        // Every line is logged at level "I".
        LogEvent event = new LogEvent(System.currentTimeMillis() / 1000.0, "I", tag, message);
        if (eventQueue == null) {
            held.add(event);
        } else {
            eventQueue.add(event);
        }
    }
}
