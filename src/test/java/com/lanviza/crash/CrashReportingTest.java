/*
 * Exercises crash capture: CrashHandler chained into the default uncaught-exception handler, the
 * files a crash leaves in the app's files directory, and their delivery to the stub at the next
 * session start. setUp makes a recording handler the default before any install, so tests can see
 * what is passed down the chain. tearDown resets LanviZa, uninstalls the handler and restores the
 * JVM's original default. Leftover files are found by their lanviza- name prefixes.
 */
package com.lanviza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.LanviZa;
import com.lanviza.TestHost;
import com.lanviza.network.api.ApiClient;
import com.lanviza.stub.StubService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    private StubService stub;
    private Thread.UncaughtExceptionHandler original;
    private final List<Throwable> passedOn = new ArrayList<>();
    /**
     * Plays the default handler that was in place before LanviZa; it records whatever the crash
     * handler passes on.
     */
    private final Thread.UncaughtExceptionHandler previous = (t, e) -> passedOn.add(e);

    @Before
    public void setUp() throws Exception {
        TestHost.resetLanviZa();
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        stub = TestHost.startStub();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.resetLanviZa();
        CrashHandler.uninstall();
        Thread.setDefaultUncaughtExceptionHandler(original);
        stub.stop();
    }

    /**
     * Counts the stub's sessions first, so the returned token is the one this begin created even
     * when earlier sessions exist; the endpoint is set before every begin, including after a
     * reset.
     */
    private String beginSession(Activity activity) throws Exception {
        LanviZa.setServerEndpoint(stub.address());
        int known = stub.sessionTokens().size();
        LanviZa.begin(activity, TestHost.APP_TOKEN);
        TestHost.waitFor("session", () -> stub.sessionTokens().size() > known && LanviZa.getSessionUrl() != null);
        return stub.sessionTokens().get(known);
    }

    private static String[] files(File dir, String prefix) {
        return dir.list((d, name) -> name.startsWith(prefix));
    }

    @Test
    public void crashIsSavedThenReachesTheServiceWithTheLastScreenshot() throws Exception {
        // With video on, a crash also leaves the last screenshot on disk.
        stub.setOptions("video");
        Activity activity = TestHost.launchActivity();
        File dir = activity.getFilesDir();
        String token = beginSession(activity);
        LanviZa.addEvent("before-crash");

        RuntimeException error = new IllegalStateException("boom");
        // Calling the default handler directly simulates the crash without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);

        // After saving, the crash handler hands the error to the earlier handler exactly once.
        assertEquals(List.of(error), passedOn);
        assertTrue(files(dir, "lanviza-events." + token + ".").length > 0);
        assertEquals(1, files(dir, "lanviza-last-screenshot." + token + ".").length);
        assertEquals(1, files(dir, "lanviza-crash").length);
        // The crash file disappears once its report has been sent.
        TestHost.waitFor("report sent", () -> files(dir, "lanviza-crash").length == 0);

        // The next run of the app sends what the crash left behind.
        TestHost.resetLanviZa();
        // The next begin finds the files left under the old token, sends them to that session's
        // record and removes the last-screenshot file.
        String next = beginSession(TestHost.launchActivity());
        TestHost.waitFor("last screenshot", () -> files(dir, "lanviza-last-").length == 0);
        TestHost.waitFor("saved events", () -> stub.record(token).contains("before-crash"));

        JSONObject record = TestHost.record(stub, token);
        JSONArray reports = record.getJSONArray("crashReports");
        assertEquals(1, reports.length());
        assertEquals("boom", reports.getJSONObject(0).getString("message"));
        assertTrue(reports.getJSONObject(0).getString("stackTrace").contains("IllegalStateException"));
        assertTrue(record.getJSONArray("screenshots").toString().contains("\"seq\":\"1000000\""));
        // Only the first start after the crash reports didLastSessionCrash as true; the third
        // start reports false.
        assertEquals("true", TestHost.record(stub, next).getJSONObject("start").getString("didLastSessionCrash"));

        TestHost.resetLanviZa();
        String third = beginSession(TestHost.launchActivity());
        assertEquals("false", TestHost.record(stub, third).getJSONObject("start").getString("didLastSessionCrash"));
    }

    @Test
    public void reportThatCouldNotBeSentGoesAtTheNextBegin() throws Exception {
        Activity activity = TestHost.launchActivity();
        String token = beginSession(activity);
        // Points at an address the stub does not serve, so sending fails and the report stays as a
        // lanviza-crash file until the next begin sends it.
        new CrashReporter(new ApiClient("https://localhost:1/services/"), activity.getFilesDir().getPath())
                .report(token, Map.of("message", "unsent"));

        TestHost.resetLanviZa();
        beginSession(TestHost.launchActivity());
        TestHost.waitFor("report", () -> files(activity.getFilesDir(), "lanviza-crash").length == 0);
        assertTrue(stub.record(token).contains("unsent"));
    }

    @Test
    public void disabledCrashHandlerIsNotInstalled() throws Exception {
        LanviZa.disableCrashHandler();
        beginSession(TestHost.launchActivity());

        assertFalse(CrashHandler.isInstalled());
        // The earlier default handler was never replaced.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void handlerIsChainedOnceAndGivesTheDefaultBack() {
        List<Throwable> heard = new ArrayList<>();
        CrashListener listener = (thread, error) -> heard.add(error);
        CrashHandler.install(listener);
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // A second install while installed leaves the same handler in place.
        CrashHandler.install(listener);
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
        RuntimeException error = new RuntimeException();

        // The installed handler tells the listener, then the earlier default.
        installed.uncaughtException(Thread.currentThread(), error);
        assertEquals(List.of(error), heard);
        assertEquals(List.of(error), passedOn);

        // Another library put its own handler on top: installing again puts a new one above it,
        // and the old one only passes exceptions on.
        Thread.UncaughtExceptionHandler other = installed::uncaughtException;
        Thread.setDefaultUncaughtExceptionHandler(other);
        // The new handler sits above other; the error passes through it, other and the first
        // handler, yet the listener hears it only once more.
        CrashHandler.install(listener);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        assertEquals(2, heard.size());
        assertEquals(2, passedOn.size());

        CrashHandler.uninstall();
        // Uninstalling restores the handler that was default just before the last install.
        assertSame(other, Thread.getDefaultUncaughtExceptionHandler());
        assertFalse(CrashHandler.isInstalled());
    }
}
