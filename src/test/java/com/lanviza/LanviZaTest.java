/*
 * Drives the LanviZa entry points end to end against a local stub service, one Robolectric test
 * per behaviour. setUp resets the SDK singleton, starts a stub, points LanviZa at it and registers
 * a listener that records each callback as a string in calls. tearDown resets again and stops the
 * stub. Tests read back what the stub stored for a session through TestHost.record and
 * TestHost.events. They poll with TestHost.waitFor, idling the main looper, because uploads land
 * some time after the calls that queue them.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.lanviza.session.SessionController;
import com.lanviza.stub.StubService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LanviZaTest {

    private StubService stub;
    /**
     * Callbacks in arrival order; JUnit makes a new test object per test, so each test starts with
     * an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Each callback appends a fixed prefix plus its argument, so a test can check which callbacks
     * ran and with what; a 60-second limit shows up as "length 60.0".
     */
    private final SessionStateListener listener = new SessionStateListener() {
        @Override
        public void onSessionStarted(String sessionUrl) {
            calls.add("started " + sessionUrl);
        }

        @Override
        public void onSessionFailed() {
            calls.add("failed");
        }

        @Override
        public void onSessionLengthReached(float maxLength) {
            calls.add("length " + maxLength);
        }

        @Override
        public void onSessionStopped() {
            calls.add("stopped");
        }
    };

    @Before
    public void setUp() throws Exception {
        // The reset comes first, so a session left by an earlier test is stopped before this
        // test's endpoint and listener are set.
        TestHost.resetLanviZa();
        stub = TestHost.startStub();
        LanviZa.setServerEndpoint(stub.address());
        LanviZa.addSessionStateListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.resetLanviZa();
        stub.stop();
    }

    /**
     * Starts a session and returns its token; get(0) assumes the stub has seen no other session in
     * this test.
     */
    private String begin(Activity activity) throws Exception {
        LanviZa.begin(activity, TestHost.APP_TOKEN);
        // Polls until a session URL exists; the first test shows that URL ends with the stub's
        // session token.
        TestHost.waitFor("session start", () -> LanviZa.getSessionUrl() != null);
        return stub.sessionTokens().get(0);
    }

    /** The events of the given type the service holds for the session, once it holds count. */
    private List<JSONObject> waitForEvents(String token, int type, int count) throws Exception {
        // found is refilled from scratch on each poll because every poll rereads all the batches
        // the stub holds. It returns the data objects, not the events, and may hold more than
        // count.
        List<JSONObject> found = new ArrayList<>();
        TestHost.waitFor(count + " events of type " + type, () -> {
            found.clear();
            for (JSONObject event : TestHost.events(stub, token)) {
                if (event.optInt("type") == type) {
                    found.add(event.optJSONObject("data"));
                }
            }
            return found.size() >= count;
        });
        return found;
    }

    /** SdkContext.addEvent(marker) queues an event of type 16 whose data type is the marker. */
    private void waitForMarker(String token, int marker) throws Exception {
        // Matches on the nested data type as well, since markers are all type 16 and differ only
        // there.
        TestHost.waitFor("marker " + marker, () -> {
            for (JSONObject event : TestHost.events(stub, token)) {
                if (event.optInt("type") == 16 && event.optJSONObject("data").optInt("type") == marker) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void beginSendsOneStartAndRefusesASecondWhileRunning() throws Exception {
        Activity activity = TestHost.launchActivity();
        Map options = new HashMap();
        options.put("metrics", "cpu");
        // Options go through the three-argument begin; the "cpu" value reappears verbatim in the
        // stored start record.
        LanviZa.begin(activity, TestHost.APP_TOKEN, options);
        TestHost.waitFor("session start", () -> LanviZa.getSessionUrl() != null);
        // A second begin while the session runs; the stub must still hold a single session
        // afterwards.
        LanviZa.begin(activity, TestHost.APP_TOKEN);

        assertEquals(1, stub.sessionTokens().size());
        String token = stub.sessionTokens().get(0);
        assertEquals("started " + LanviZa.getSessionUrl(), calls.get(0));
        assertTrue(LanviZa.getSessionUrl().endsWith(token));
        JSONObject start = TestHost.record(stub, token).getJSONObject("start");
        assertEquals(TestHost.APP_TOKEN, start.getString("appToken"));
        assertEquals("cpu", start.getString("metrics"));
        // deviceData and appInfo arrive as JSON text inside the start record, so they are parsed
        // again before their keys are checked.
        assertTrue(new JSONObject(start.getString("deviceData")).has("model"));
        assertTrue(new JSONObject(start.getString("appInfo")).has("packageName"));
        assertEquals("1.9.3", LanviZa.getVersion());
    }

    @Test
    public void noInternetSendsNothingAndAWrongTokenFails() throws Exception {
        // Built without TestHost.launchActivity, so INTERNET is not granted; this begin must send
        // no start and call no listener.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanviZa.begin(activity, TestHost.APP_TOKEN);

        activity = TestHost.launchActivity();
        LanviZa.begin(activity, "wrong-token");
        TestHost.waitFor("failure", () -> calls.contains("failed"));

        assertTrue(stub.sessionTokens().isEmpty());
        assertNull(LanviZa.getSessionUrl());
        // A single callback means only the wrong token's failure was reported; the begin without
        // INTERNET added none.
        assertEquals(1, calls.size());
    }

    @Test
    public void eventsReachTheServiceInOrder() throws Exception {
        String token = begin(TestHost.launchActivity());
        long now = System.currentTimeMillis();
        LanviZa.addEvent("first");
        LanviZa.addCheckpoint("second");
        LanviZa.setScreenName("Home");
        LanviZa.log("MyTag", "hello");
        LanviZa.logThrowable(new IllegalStateException("boom"));
        TestHost.controller().addCustomEvent("Coupon", "SAVE10");
        // Per the expected string below, the numbers after the status are sent 10, received 20 and
        // response time 30.
        LanviZa.addNetworkEvent(URI.create("https://localhost/items"), "GET", 200, 10, 20, 30, now, "ignored");
        // Sends the queued events now instead of waiting for the SDK's own flush.
        TestHost.flush();

        // The network event is queued last, so waiting for it gives the whole sequence time to
        // arrive before its order is read.
        waitForEvents(token, 24, 1);
        List<String> seen = new ArrayList<>();
        for (JSONObject event : TestHost.events(stub, token)) {
            JSONObject data = event.getJSONObject("data");
            if ("Coupon".equals(data.optString("tag"))) {
                // Custom events are stamped in seconds since the session started.
                assertTrue(event.getDouble("ts") >= 0 && event.getDouble("ts") < 60);
            }
            // Only four event types are labelled; the rest, markers included, fall through and
            // stay out of the expected list.
            switch (event.getInt("type")) {
                case 25: seen.add("event " + data.getString("name")); break;
                case 18: seen.add("screen " + data.getString("name")); break;
                // Only the first line of the log text is kept, which for a throwable is its
                // toString; the throwable's tag is its class name.
                case 2: seen.add("log " + data.getString("tag") + " " + data.getString("text").split("\n")[0]); break;
                case 24: seen.add("network " + data.getString("method") + " " + data.getString("responseTime") + " " + data.getString("sent") + " " + data.getString("received")); break;
                default: break;
            }
        }
        // The session opens with the launched activity's class as a screen; the checkpoint is
        // labelled as an event and the custom event as a log tagged Coupon.
        assertEquals("[screen android.app.Activity, event first, event second, screen Home, log MyTag hello, "
                + "log java.lang.IllegalStateException java.lang.IllegalStateException: boom, log Coupon SAVE10, network GET 30 10 20]", seen.toString());
    }

    @Test
    public void userDataAndAttributesReachTheService() throws Exception {
        String token = begin(TestHost.launchActivity());
        Map traits = new HashMap();
        traits.put(LanviZa.IDENTITY_TRAIT_EMAIL_ADDRESS, "ann@example.com");
        LanviZa.identify("user-1", traits);
        // The expected userData holds just two entries, from identify and setUserId.
        LanviZa.setCorrelationId("ignored-second-identify");
        LanviZa.setUserId("user-2");
        // setAttribute reports whether it stored anything: true for a new key, false for the same
        // value again and false for a null value.
        assertTrue(LanviZa.setAttribute("plan", "gold"));
        assertFalse(LanviZa.setAttribute("plan", "gold"));
        assertFalse(LanviZa.setAttribute("color", null));
        // Keys key2 to key63 add 62, which with plan makes 63 accepted attributes, so one-too-many
        // is refused.
        for (int i = 2; i < 64; i++) {
            assertTrue(LanviZa.setAttribute("key" + i, "v"));
        }
        assertFalse(LanviZa.setAttribute("one-too-many", "v"));
        TestHost.flush();

        // 64 type-16 events: the email trait from identify first, then plan, then the 62 numbered
        // keys.
        List<JSONObject> attributes = waitForEvents(token, 16, 64);
        assertEquals("ann@example.com", attributes.get(0).getString("email"));
        assertEquals("gold", attributes.get(1).getString("plan"));
        // Each userData entry holds its payload as JSON text in data, hence the extra parse below.
        TestHost.waitFor("user data", () -> TestHost.record(stub, token).optJSONArray("userData").length() == 2);
        JSONArray userData = TestHost.record(stub, token).getJSONArray("userData");
        JSONObject first = new JSONObject(userData.getJSONObject(0).getString("data"));
        assertEquals("user-1", first.getString("correlationId"));
        assertEquals("ann@example.com", first.getString("email"));
        assertEquals("user-2", new JSONObject(userData.getJSONObject(1).getString("data")).getString("correlationId"));
    }

    @Test
    public void stopEndsTheSessionAndMarksIt() throws Exception {
        String token = begin(TestHost.launchActivity());
        // A pause and resume just before stop must not keep the session from ending.
        LanviZa.pause();
        LanviZa.resume();
        LanviZa.stop();

        // The URL is cleared and the listener told before stop returns; the marker with data type
        // 19 only reaches the stub later, hence the wait.
        assertNull(LanviZa.getSessionUrl());
        assertTrue(calls.contains("stopped"));
        waitForMarker(token, 19);
    }

    @Test
    public void sessionLengthLimitTellsListenersAndStops() throws Exception {
        LanviZa.setMaxSessionLength(60);
        String token = begin(TestHost.launchActivity());
        // The limit task is due a minute after start; run it now, as the session's timer would.
        Class<?> task = Class.forName(SessionController.class.getName() + "$SessionLengthTask");
        // SessionLengthTask is an inner class, so its constructor takes the owning controller.
        Constructor<?> constructor = task.getDeclaredConstructor(SessionController.class);
        constructor.setAccessible(true);
        ((Runnable) constructor.newInstance(TestHost.controller())).run();

        assertTrue(calls.contains("length 60.0"));
        assertTrue(calls.contains("stopped"));
        // Reaching the limit also queues one event of type 28 for the session.
        waitForEvents(token, 28, 1);
    }

    @Test
    public void backgroundTimeoutStopsTheSession() throws Exception {
        // The activity is built by hand to keep its ActivityController for pause and stop, so
        // INTERNET is granted here rather than by launchActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Set before begin, and kept short so the stop comes well within waitFor's 20 seconds.
        TestHost.controller().backgroundTimeout = 100;
        String token = begin(activity.get());
        activity.pause();
        // A device marks the paused activity's record, which ActivityTracker reads; Robolectric
        // leaves its records unmarked.
        Object thread = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
        for (Object record : ((Map) ReflectionHelpers.getField(thread, "mActivities")).values()) {
            ReflectionHelpers.setField(record, "paused", true);
        }
        // Stopping the only activity sends the app to the background; the session must then stop
        // and queue the marker with data type 17.
        activity.stop();

        TestHost.waitFor("stop", () -> calls.contains("stopped"));
        waitForMarker(token, 17);
    }
}
