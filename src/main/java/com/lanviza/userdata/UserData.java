/*
 * Holds string user attributes within fixed size limits, plus a correlation id, and forwards both
 * to the SDK. An attribute change during an active session becomes value event 20. At session
 * start every stored attribute is re-sent and the correlation id is sent if pending.
 * `sendUserData` posts the correlation id with the "email" attribute, and only while a session is
 * active. `pendingSend` is set by `setCorrelationId` and cleared only when `buildIdentifyJson`
 * produces JSON.
 */
package com.lanviza.userdata;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.SdkCore;
import com.lanviza.lifecycle.Module;
import com.lanviza.network.http.FormData;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.net.json.JsonMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData extends Module {

    public static final int MAX_KEY_LENGTH = 64;
    public static final int MAX_ATTRIBUTE_COUNT = 64;
    public static final int MAX_VALUE_LENGTH = 1024;
    private static final String KEY_EMAIL = "email";

    private final SdkCore sdk;

    /**
     * The map is raw, but every entry stored through `setAttribute` holds a String key and value.
     */
    private HashMap attributes = new HashMap<String, String>();
     // by default we don't have any correlationId
    private String correlationId = null;
    private boolean pendingSend = true;
    /**
     * Makes only the first call of `setCorrelationAndAttributes` with a non-null map take effect.
     */
    private boolean correlationIdSet = false;

    public UserData(SdkCore sdk) {
        this.sdk = sdk;
    }

    /**
     * Returns true only when a key is added or its value changes; for example, setting "plan" to
     * "pro" twice returns true and then false. Outside a session nothing is queued, and
     * `onSessionStart` sends the stored values later.
     */
    public boolean setAttribute(String key, String value) {
        if (key == null || value == null) {
            Log.w(LogTags.logTag, "setAttribute will not accepts null key or value");
            return false;
        }
        // Once 64 attributes are held only the existing keys can be updated.
        if ((attributes.size() >= MAX_ATTRIBUTE_COUNT && !attributes.containsKey(key)) || key.length() > MAX_KEY_LENGTH || value.length() > MAX_VALUE_LENGTH)
            return false;

        // A `compareTo` result of 0 means the stored value equals the new one, which is reported
        // as no change.
        if ((!attributes.containsKey(key)) || ((String) attributes.get(key)).compareTo(value) != 0) {
            attributes.put(key, value);
            if (sdk.isSessionActive()) {
                sdk.getEventQueue().addValueEvent(20, key, value);
            }
            return true;
        }
        return false;
    }

    /**
     * Sends at once when a session is active; otherwise `onSessionStart` sends the id later. A
     * null id clears it, and `sendUserData` then returns without sending.
     */
    public void setCorrelationId(String id) {
        pendingSend = true;
        correlationId = id;
        sendUserData();
    }

    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * Clears `pendingSend` whenever either value is present. `JSONObject.put` with a null value
     * leaves that key out of the output.
     */
    public String buildIdentifyJson() {
        String email = (String) attributes.get(KEY_EMAIL);

        if (email != null || correlationId != null) {
            try {
                pendingSend = false;

                JSONObject root = new JSONObject();
                root.put("email", email);
                root.put("correlationId", correlationId);

                return root.toString();
            } catch (JSONException e) {
                Log.e(LogTags.logTag, "Could not serialize identify request");
                return null;
            }
        }

        return null;
    }

    /**
     * A null map returns without consuming the single allowed call. Only Serializable values are
     * kept, stored as their `toString()`, and entries over the limits are dropped silently. An
     * empty correlation id is not applied.
     */
    public void setCorrelationAndAttributes(String correlationId, Map attributes) {
        if (attributes == null) {
            return;
        }
        if (correlationIdSet) {
            Log.i(LogTags.logTag, "LanviZa.setCorrelationId() function can be called only once, Please use LanviZa.setUserId() or LanviZa.setAttribute() instead");
            return;
        }
        correlationIdSet = true;

        for (Map.Entry<Object, Object> property : ((Set<Map.Entry<Object, Object>>) attributes.entrySet())) {
            if (property.getValue() instanceof Serializable) {
                setAttribute((String) property.getKey(), property.getValue().toString());
            }
        }
        if (correlationId != null && !correlationId.isEmpty()) {
            setCorrelationId(correlationId);
        }
    }

    @Override
    public void onSessionStart() {
        // Runs before the attribute events are queued, and sends nothing unless a correlation id
        // is set and pending.
        sendUserData();
        for (Map.Entry<String, Object> property : ((Set<Map.Entry<String, Object>>) attributes.entrySet())) {
            sdk.getEventQueue().addValueEvent(20, property.getKey(), property.getValue());
        }
    }

    /**
     * Copies each attribute into a `JsonMap`, which is returned as a `JSONObject`.
     */
    public JSONObject getAttributesJson() {
        JsonMap root = new JsonMap();

        for (Map.Entry<String, Object> property : ((Set<Map.Entry<String, Object>>) attributes.entrySet())) {
            root.put(property.getKey(), property.getValue());
        }

        return root;
    }

    @Override
    public String toString() {
        return "UserId: " + getCorrelationId() + "\n" + "attributes: " + attributes.toString();
    }

    /**
     * `pendingSend` is not cleared here, so each new session start sends the data again while the
     * flag stays set. The "email" key is left out when that attribute is absent, and failures are
     * only logged.
     */
    private void sendUserData() {
        if (!pendingSend || getCorrelationId() == null || !sdk.isSessionActive()) {
            return;
        }

        Log.d(LogTags.logTag, "sendUserData: " + getCorrelationId());
        try {
            JSONObject json = new JSONObject();
            json.put("email", attributes.get("email"));
            json.put("correlationId", getCorrelationId());

            FormData fd = new FormData();
            fd.add("data", json.toString());
            fd.add("sessionToken", sdk.getSession().getToken());

            sdk.getApiClient().sendUserData(fd, new ResponseCallback());
        } catch (Throwable e) {
            Log.d(LogTags.logTag, "sendUserData Throwable ", e);
        }
    }
}
