package com.lanviza.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.network.api.ApiClient;
import com.lanviza.network.http.FormData;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.util.PackageUtils;

import org.json.JSONObject;

/**
 * What the start-session answer tells about this app (options, build, tester) and what the SDK
 * keeps of it between runs in the "lanviza.preferences" preferences.
 */
public class AppInfo {

    private final Context context;
    private final SharedPreferences preferences;
    private final String serverEndpoint;
    private final String options;
    private final int previousBuildId;
    private int buildId;
    private int testerId;

    public AppInfo(Context context, JSONObject answer, String serverEndpoint) {
        this.context = context.getApplicationContext();
        this.serverEndpoint = serverEndpoint;
        preferences = this.context.getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);

        // A missing "options" gives null here. An earlier stored value is then left in the
        // preferences, but this field stays null.
        options = answer.optString("options", null);
        buildId = answer.optInt("buildId", -1);
        // Read before this constructor writes, so it holds what the previous run stored.
        previousBuildId = preferences.getInt("buildId", -1);
        // Stays 0 until setCredentials has stored a tester.
        testerId = preferences.getInt("testerId", 0);

        SharedPreferences.Editor editor = preferences.edit();
        if (options != null) {
            editor.putString("options", options);
        }
        // A later build is stored by setBuildId, once SessionController has queued the change.
        if (buildId != -1 && previousBuildId == -1) {
            // Only the first build id seen is written here.
            editor.putInt("buildId", buildId);
        }
        // apply writes in the background. Later reads through the same preferences already see the
        // new values.
        editor.apply();
    }

    public String getOptions() {
        return options;
    }

    public int getBuildId() {
        return buildId;
    }

    /**
     * The build id stored by the previous run, or -1 when none was stored.
     */
    public int getPreviousBuildId() {
        return previousBuildId;
    }

    public void setBuildId(int buildId) {
        this.buildId = buildId;
        preferences.edit().putInt("buildId", buildId).apply();
    }

    public int getTesterId() {
        return testerId;
    }

    public void setCredentials(int testerId, String secret) {
        this.testerId = testerId;
        preferences.edit().putInt("testerId", testerId).apply();
    }

    /**
     * Tokens are kept per device under "sessionToken." plus the id, for example
     * "sessionToken.abc". Returns null when none is stored.
     */
    public String getStoredSessionToken(String deviceId) {
        return preferences.getString("sessionToken." + deviceId, null);
    }

    public void storeSession(String sessionToken, String deviceId) {
        preferences.edit().putString("sessionToken." + deviceId, sessionToken).apply();
    }

    /**
     * Tells the service that the session with the given token has ended.
     */
    public void closeSession(String sessionToken) {
        FormData formData = new FormData();
        formData.add("sessionToken", sessionToken);
        // Uses a new client for the server endpoint. The answer is ignored either way.
        new ApiClient(serverEndpoint).closeSession(formData, new ResponseCallback());
    }

    public String getPackageName() {
        return PackageUtils.getPackageName(context);
    }

    public String getVersionName() {
        return PackageUtils.getVersionName(context);
    }

    public long getVersionCode() {
        return PackageUtils.getVersionCode(context);
    }

    public String getServerEndpoint() {
        return serverEndpoint;
    }
}
