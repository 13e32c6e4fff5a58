/*
 * Checks telemetry sensors against the stub service, and the pausing of SensorTask. The two
 * service tests pick stub options and begin a session through run, which also feeds a fixed
 * location. run then flushes the controller until an event of the awaited type reaches the stub.
 * Afterwards data reads the first event of a type and hasMarker looks for queued markers. Both
 * read the token that run sets, so they are only usable after it. The last test drives a
 * SensorTask directly with a counting sensor and no session.
 */
package com.lanviza.modules.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;

import com.lanviza.LanviZa;
import com.lanviza.TestHost;
import com.lanviza.crash.CrashHandler;
import com.lanviza.session.SessionController;
import com.lanviza.stub.StubService;
import com.lanviza.telemetry.sensors.Sensor;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    private StubService stub;
    private String token;

    @Before
    public void setUp() throws Exception {
        TestHost.resetLanviZa();
        stub = TestHost.startStub();
        LanviZa.setServerEndpoint(stub.address());
    }

    @After
    public void tearDown() throws Exception {
        TestHost.resetLanviZa();
        stub.stop();
    }

    /** Begins a session, updates the location and waits until an event of the given type arrives. */
    private void run(int awaitedType) throws Exception {
        LanviZa.begin(TestHost.launchActivity(), TestHost.APP_TOKEN);
        TestHost.waitFor("session", () -> LanviZa.getSessionUrl() != null);
        token = stub.sessionTokens().get(0);
        // 48.85, 2.35 and 12 m accuracy are the exact values the gps test expects back.
        Location location = new Location("gps");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setAccuracy(12);
        // The location is fed in every run, so the first test can show that no location event is
        // sent without gps.
        LanviZa.updateLocation(location);

        SessionController controller = TestHost.controller();
        // The type is in the label, so a timeout names the event that never came.
        TestHost.waitFor("event " + awaitedType, () -> {
            controller.flush();
            // Stops at the first event of the awaited type, so a test awaits the type it expects
            // to arrive last.
            return data(awaitedType) != null;
        });
    }

    /**
     * Gives the data of the first event of that type, or null when none has arrived; later events
     * of the same type are ignored.
     */
    private JSONObject data(int type) {
        return TestHost.events(stub, token).stream().filter(e -> e.optInt("type") == type)
                .map(e -> e.optJSONObject("data")).findFirst().orElse(null);
    }

    /**
     * A marker is a type 16 event whose own data names the marked type in its type field.
     */
    private boolean hasMarker(int type) {
        return TestHost.events(stub, token).stream()
                .anyMatch(e -> e.optInt("type") == 16 && e.optJSONObject("data").optInt("type") == type);
    }

    @Test
    public void enabledMetricsReachTheServiceAndDisabledOnesDoNot() throws Exception {
        // Level 3 of scale 4 is sticky, so the battery event is expected to report 75 (3 / 4 ×
        // 100).
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 3).putExtra(BatteryManager.EXTRA_SCALE, 4));
        // cpu is absent from the stub's options but enabled locally, and memory is offered but
        // disabled locally, so both local switches are exercised.
        stub.setOptions("memory,app-health,wifi,phone-signal");
        LanviZa.enableMetric("cpu");
        LanviZa.disableMetric("memory");

        // cpu comes from the second sample, after every other sensor sampled at least once
        run(6);

        assertEquals(75, data(14).getInt("level"));
        assertEquals(true, data(21).getBoolean("connected"));
        // Compared with what CrashHandler reports in this JVM, so the check holds whether or not a
        // handler was installed earlier.
        assertEquals(CrashHandler.isInstalled(), data(26).getBoolean("crashHandler"));
        // without their permissions, phone signal and wifi queue their markers
        assertTrue(hasMarker(10) && hasMarker(9));
        assertEquals(null, data(7));
        // no location without "gps"
        assertEquals(null, data(22));
    }

    @Test
    public void updatedLocationReachesTheServiceWithGps() throws Exception {
        // gps is the only option, which is what lets location events through.
        stub.setOptions("gps");

        run(22);

        JSONObject data = data(22);

        // A zero delta: each value must come back exactly as set in run.
        assertEquals(48.85, data.getDouble("lat"), 0);
        assertEquals(2.35, data.getDouble("lon"), 0);
        assertEquals(12, data.getDouble("accuracy"), 0);
    }

    @Test
    public void sensorTaskSamplesOnlyWhileNotPaused() {
        // A one-element array, so the anonymous sensor can bump a count the test still reads.
        int[] samples = {0};
        SensorTask task = new SensorTask();
        // The sensor does nothing but count its sample calls.
        task.add(new Sensor(null) {
            @Override
            public void sample() {
                samples[0]++;
            }
        });

        // Three runs: sampled, skipped while paused, sampled again after resume, giving a count of
        // 2.
        task.run();
        task.pause();
        task.run();
        assertEquals(true, task.isPaused());
        task.resume();
        task.run();

        assertEquals(2, samples[0]);
        assertFalse(task.isPaused());
    }
}
