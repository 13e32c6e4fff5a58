package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUploaderTest {

    private StubService stub;
    private Activity activity;
    private String earlier;

    @Before
    public void setUp() throws Exception {
        TestHost.resetLanviZa();
        stub = TestHost.startStub();
        LanviZa.setServerEndpoint(stub.address());
        activity = TestHost.launchActivity();
        LanviZa.begin(activity, TestHost.APP_TOKEN);
        TestHost.waitFor("session", () -> LanviZa.getSessionUrl() != null);
        earlier = stub.sessionTokens().get(0);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.resetLanviZa();
        stub.stop();
    }

    /** An event file as an earlier run leaves it in the files dir. */
    private void leave(String token, String name) {
        FileHasher.writeString(new File(activity.getFilesDir(), "lanviza-events." + token + ".000001"),
                "{\"events\":[{\"type\":25,\"ts\":1,\"data\":{\"name\":\"" + name + "\"}}]}");
    }

    private BackgroundUploader startUploader() throws Exception {
        Field instance = LanviZa.class.getDeclaredField("instance");
        instance.setAccessible(true);
        BackgroundUploader uploader = new BackgroundUploader(activity, ((SessionController) instance.get(null)).sessionProvider);
        uploader.scheduleUpload();
        return uploader;
    }

    /** Lets the uploader's delayed runs come due while callbacks arrive on the main thread. */
    private void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception {
        TestHost.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    private boolean eventFilesLeft() {
        return activity.getFilesDir().list((dir, name) -> name.startsWith("lanviza-events.")).length > 0;
    }

    @Test
    public void eventFilesLeftByAnEarlierRunAreSent() throws Exception {
        leave(Session.ANONYMOUS_TOKEN, "before-any-session");
        leave(earlier, "in-earlier-session");
        startUploader();

        waitFor("files sent", () -> !eventFilesLeft());
        assertTrue(TestHost.events(stub, earlier).toString().contains("in-earlier-session"));
        // The anonymous file started an offline session of its own, at the time its name carries.
        String offline = stub.sessionTokens().stream().filter(t -> !t.equals(earlier)).findFirst().get();
        JSONObject start = TestHost.record(stub, offline).getJSONObject("start");
        assertEquals("1", start.getString("isOffline"));
        assertEquals("anonymous-" + start.getString(ParamKeys.START_TIME), Session.ANONYMOUS_TOKEN);
        assertTrue(TestHost.events(stub, offline).toString().contains("before-any-session"));
    }

    @Test
    public void anonymousFilesAreDroppedWhenTheServiceOffersANewVersion() throws Exception {
        stub.offerVersion("2.0", 2, new byte[1]);
        leave(Session.ANONYMOUS_TOKEN, "before-any-session");
        BackgroundUploader uploader = startUploader();

        waitFor("answer", uploader::isServerRejected);
        assertFalse(eventFilesLeft());
        assertEquals(1, stub.sessionTokens().size());
    }
}
