package com.lanviza.events;

import java.util.HashMap;
import java.util.Map;

/**
 * A log line: priority (V, D, I, W, E, F), tag and message, stamped with the given time.
 */
public class LogEvent extends Event {

    public LogEvent(double time, String priority, String tag, String message) {
        // Type 2, with the data keys level, tag and text.
        super(2, fields(priority, tag, message));
        // Replaces the wall-clock default with the time given.
        setTimestamp(time);
    }

    private static Map fields(String priority, String tag, String message) {
        Map data = new HashMap(3);
        data.put("level", priority);
        data.put("tag", tag);
        data.put("text", message);
        return data;
    }
}
