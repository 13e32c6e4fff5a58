package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanviza.LanviZa;
import com.lanviza.TestHost;
import com.lanviza.stub.StubService;
import com.lanviza.upload.BackgroundUploader;
import com.lanviza.util.FileHasher;
import com.lanviza.util.ParamKeys;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUploaderTest {

    private StubService stub;

    /**
     * Runs both before and after each test. stub is null before a test because JUnit builds a new
     * instance per test.
     */
    @Before
    @After
    public void reset() throws Exception {
        TestHost.resetLanviZa();
        if (stub != null) {
            stub.stop();
        }
    }

    /** Leaves an event file as an earlier run does in the files dir. */
    private static void leave(File dir, String token, String name) {
        // The name carries the token. upload counts files by the "lanviza-events." prefix to tell
        // when all are sent.
        FileHasher.writeString(new File(dir, "lanviza-events." + token + ".000001"),
                "{\"events\":[{\"type\":25,\"ts\":1,\"data\":{\"name\":\"" + name + "\"}}]}");
    }

    /** Begins a session, whose AppInfo the uploader reads, and returns the app's files dir. */
    private File begin() throws Exception {
        stub = TestHost.startStub();
        LanviZa.setServerEndpoint(stub.address());
        Activity activity = TestHost.launchActivity();
        LanviZa.begin(activity, TestHost.APP_TOKEN);
        TestHost.waitFor("session", () -> LanviZa.getSessionUrl() != null);
        return activity.getFilesDir();
    }

    /** Runs a BackgroundUploader over the files dir until no event file is left. */
    private static void upload(File dir) throws Exception {
        // The uploader reads the session provider of the controller from the session begun above.
        new BackgroundUploader(RuntimeEnvironment.getApplication(), TestHost.controller().sessionProvider).scheduleUpload();
        // The uploader's runs are delayed: the clock moves on while callbacks arrive.
        TestHost.waitFor("files gone", () -> {
            // Idling 500 ms per poll moves the clock, so the uploader's delayed runs fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return dir.list((d, name) -> name.startsWith("lanviza-events.")).length == 0;
        });
    }

    @Test
    public void eventFilesLeftByAnEarlierRunAreSent() throws Exception {
        File dir = begin();
        String earlier = stub.sessionTokens().get(0);
        leave(dir, Session.ANONYMOUS_TOKEN, "before-any-session");
        leave(dir, earlier, "in-earlier-session");
        upload(dir);

        assertTrue(stub.record(earlier).contains("in-earlier-session"));
        // The anonymous file went through an offline session started at the time its name carries.
        String offline = stub.sessionTokens().stream().filter(t -> !t.equals(earlier)).findFirst().get();
        JSONObject start = TestHost.record(stub, offline).getJSONObject("start");
        assertEquals("1", start.getString("isOffline"));
        // ANONYMOUS_TOKEN must equal "anonymous-" followed by the start time sent with the offline
        // session.
        assertEquals(Session.ANONYMOUS_TOKEN, "anonymous-" + start.getString(ParamKeys.START_TIME));
        assertTrue(stub.record(offline).contains("before-any-session"));
    }

    @Test
    public void aNewerVersionOfferedToTheOfflineSessionDropsAnonymousFiles() throws Exception {
        File dir = begin();
        // The offer is made after the first session began, so only later starts see it.
        stub.offerVersion("2.0", 1, new byte[1]);
        leave(dir, Session.ANONYMOUS_TOKEN, "dropped");
        upload(dir);

        // No second session is recorded, yet upload still waited until the anonymous file was
        // gone.
        assertEquals(1, stub.sessionTokens().size());
    }
}
