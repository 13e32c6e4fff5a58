/*
 * Checks the log module from end to end, and what its readers do when they cannot read. The first
 * test writes lines into the file named by LANVIZA_LOGCAT_FILE and begins a session against the
 * stub with a tag filter. It flushes the session controller until a type 2 event reaches the stub,
 * then checks which single line arrived and that view id 4242 became secure in the controller's
 * private registry. The second test deletes that file and waits until both LogcatReader and
 * LogFileReader report failure through one shared callback. Each test resets LanviZa around a
 * fresh stub.
 */
package com.lanviza.modules.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanviza.LanviZa;
import com.lanviza.LogTags;
import com.lanviza.TestHost;
import com.lanviza.modules.screenshots.SecureViewRegistry;
import com.lanviza.session.SessionController;
import com.lanviza.stub.StubService;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log lines come from stubs/bin/logcat, which prints the file named by LANVIZA_LOGCAT_FILE. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * Read once per test instance; new File throws NullPointerException when the variable is
     * unset, so these tests need it in the environment.
     */
    private final File logFile = new File(System.getenv("LANVIZA_LOGCAT_FILE"));
    private StubService stub;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so SDK state from an earlier test does not carry into this one.
        TestHost.resetLanviZa();
        stub = TestHost.startStub();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.resetLanviZa();
        stub.stop();
    }

    /**
     * FileWriter is opened without append, so each call replaces the whole file; the caller
     * supplies newline-terminated lines.
     */
    private void writeLog(String lines) throws Exception {
        try (FileWriter writer = new FileWriter(logFile)) {
            writer.write(lines);
        }
    }

    @Test
    public void logLinesReachTheServiceLessTheFilteredOnes() throws Exception {
        // Only the last of these four lines is expected as a log event: Noisy is dropped by the
        // app filter below, and the SDK's own tag and the secure-view line are kept out too, the
        // latter registering view id 4242 instead.
        writeLog("D/Noisy: rejected by the app\n"
                + "E/" + LogTags.logTag + ": the SDK's own line\n"
                + "W/lanviza-secure-viewid: 4242\n"
                + "I/MyTag: hello: world\n");
        // Set before the session begins, so the session started below has logcat among its
        // options.
        stub.setOptions("logcat");
        LanviZa.setServerEndpoint(stub.address());
        // The filter keeps a line when it returns true, so here only tag Noisy is dropped.
        LanviZa.setLogEventFilter((tag, message, level) -> !tag.equals("Noisy"));
        LanviZa.begin(TestHost.launchActivity(), TestHost.APP_TOKEN);
        TestHost.waitFor("session", () -> LanviZa.getSessionUrl() != null);
        // The stub is fresh for each test, so its first issued token belongs to this session.
        String token = stub.sessionTokens().get(0);

        SessionController controller = TestHost.controller();
        // the last line arrives after the others were read
        TestHost.waitFor("log event", () -> {
            // Flushing on each poll sends whatever the controller has queued, so the wait does not
            // hang on the controller's own send timing.
            controller.flush();
            return TestHost.events(stub, token).stream().anyMatch(e -> e.optInt("type") == 2);
        });

        // Rebuilds each type 2 event as level/tag: text, so the colon inside the text survives and
        // the line compares equal to the one written.
        List<String> logs = TestHost.events(stub, token).stream().filter(e -> e.optInt("type") == 2)
                .map(e -> e.optJSONObject("data")).map(d -> d.optString("level") + "/" + d.optString("tag") + ": " + d.optString("text"))
                .collect(Collectors.toList());
        assertEquals(List.of("I/MyTag: hello: world"), logs);

        // The registry is private and is read through reflection, so renaming that field breaks
        // this test at run time rather than at compile time.
        Field registry = SessionController.class.getDeclaredField("secureViewRegistry");
        registry.setAccessible(true);
        View view = new View(RuntimeEnvironment.getApplication());
        view.setId(4242);
        // The view counts as secure only because of the lanviza-secure-viewid line fed through the
        // log.
        assertTrue(((SecureViewRegistry) registry.get(controller)).isSecure(view));
    }

    @Test
    public void readersThatCannotReadTellTheirCallback() throws Exception {
        // no log file for the logcat stand-in, and no /dev/log/main on this host
        logFile.delete();
        // One count for each reader started below, so the await succeeds only when both have
        // failed.
        CountDownLatch failures = new CountDownLatch(2);
        LogReaderCallback callback = new LogReaderCallback() {
            @Override
            public void onLogEvent(long timestamp, String priority, String tag, String message) {
            }

            @Override
            public void onLogReaderFailed() {
                failures.countDown();
            }
        };

        new LogcatReader(callback).start();
        new LogFileReader(callback).start();

        // The readers report on their own schedule, so the test waits up to ten seconds instead of
        // checking at once.
        assertTrue(failures.await(10, TimeUnit.SECONDS));
    }
}
