package com.lanviza.net.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose put does not throw; a value JSON cannot hold is left out.
 */
public class JsonMap extends JSONObject {

    /**
     * Returns this even when the value was left out, so calls can still be chained.
     */
    @Override
    public JsonMap put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException ignored) {
            // left out
        }
        return this;
    }
}
