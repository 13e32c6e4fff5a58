package com.lanviza.events;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One queued session event: a numeric type, its data and a timestamp in seconds. The timestamp
 * defaults to the wall clock at creation; callers that know the session start set it relative to
 * that start.
 */
public class Event {

    private final int type;
    private final Map data;
    /**
     * In seconds with a millisecond fraction: 12345 ms gives 12.345.
     */
    private double timestamp = System.currentTimeMillis() / 1000.0;

    public Event(int type) {
        // Each event gets its own empty map, so no two events share data.
        this(type, new HashMap());
    }

    public Event(int type, Map data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Map getData() {
        return data;
    }

    public double getTimestamp() {
        return timestamp;
    }

    /**
     * Callers that know the session start pass a time relative to it; LogEvent passes the entry's
     * own time.
     */
    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("ts", timestamp);
            json.put("data", new JSONObject(data));
        } catch (JSONException ignored) {
            // keys are fixed and values are numbers, so put does not throw
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
