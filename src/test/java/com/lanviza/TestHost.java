package com.lanviza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.lanviza.session.SessionController;
import com.lanviza.stub.StubService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs an app as the Android host would: a stub service on a free port, a fresh LanviZa and a
 * resumed activity holding INTERNET.
 */
public final class TestHost {

    /**
     * The only token startStub registers with the stub; any other token is refused.
     */
    public static final String APP_TOKEN = "app-token-1";

    private TestHost() {
    }

    public static StubService startStub() throws Exception {
        // Port 0 lets the system pick a free port; address() reports the one chosen.
        StubService stub = StubService.start(0);
        stub.addAppToken(APP_TOKEN);
        return stub;
    }

    /** Stops the running session, if any, and forgets the controller, as a new process would. */
    public static void resetLanviZa() throws Exception {
        // The controller lives in a private static field, reachable only by reflection.
        Field field = LanviZa.class.getDeclaredField("instance");
        field.setAccessible(true);
        // A running session is stopped before its reference is dropped.
        if (field.get(null) != null) {
            LanviZa.stop();
        }
        // With the field null, the next LanviZa call works with a new controller.
        field.set(null, null);
    }

    /** The controller behind LanviZa, its private singleton (null before the first call). */
    public static SessionController controller() throws Exception {
        Field field = LanviZa.class.getDeclaredField("instance");
        field.setAccessible(true);
        return (SessionController) field.get(null);
    }

    /** LanviZa's private flush, as the SDK calls it. */
    public static void flush() throws Exception {
        Method flush = LanviZa.class.getDeclaredMethod("flush");
        flush.setAccessible(true);
        flush.invoke(null);
    }

    public static Activity launchActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so begin finds INTERNET.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Idles the main looper, where callbacks arrive, until the condition holds (20 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only between polls, so a slow condition can run past 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Runs callbacks posted to the main looper; the sleep gives background threads time to
            // move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static JSONObject record(StubService stub, String sessionToken) {
        String text = stub.record(sessionToken);
        try {
            // Null while the stub holds no record for this token.
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            // Malformed JSON fails the test and shows the text.
            throw new AssertionError(text, e);
        }
    }

    /** All events the session's batches carried, in order. */
    public static List<JSONObject> events(StubService stub, String sessionToken) {
        List<JSONObject> events = new ArrayList<>();
        JSONObject record = record(stub, sessionToken);
        // No record yet gives an empty list, so a waitFor polling on it keeps trying.
        if (record == null) {
            return events;
        }
        JSONArray batches = record.optJSONArray("batches");
        for (int i = 0; i < batches.length(); i++) {
            JSONArray batch = batches.optJSONObject(i).optJSONArray("events");
            for (int j = 0; j < batch.length(); j++) {
                events.add(batch.optJSONObject(j));
            }
        }
        return events;
    }
}
