/*
 * Robolectric tests that run the LanviZa SDK against an in-process StubService and check what
 * reaches it. The first test checks that a full batch of events goes out without a flush while the
 * remaining events wait for one. The second test checks that events recorded while the service is
 * unreachable are written to anonymous files, and that the next session that reaches the stub
 * sends them.
 */
package com.lanviza.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.LanviZa;
import com.lanviza.TestHost;
import com.lanviza.stub.StubService;
import com.lanviza.util.FileHasher;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkContextTest {

    private StubService stub;

    @Before
    public void setUp() throws Exception {
        // Resetting here as well as in tearDown keeps SDK state left by an earlier test from
        // reaching this one.
        TestHost.resetLanviZa();
        stub = TestHost.startStub();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.resetLanviZa();
        stub.stop();
    }

    private List<String> eventNames(String token) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : TestHost.events(stub, token)) {
            // Only events of type 25 are kept, and their data object carries the name given to
            // addEvent, which is what the tests compare.
            if (event.optInt("type") == 25) {
                names.add(event.optJSONObject("data").optString("name"));
            }
        }
        return names;
    }

    /** The text of the event files kept under the anonymous token. */
    private static String anonymousFiles(File dir) {
        StringBuilder text = new StringBuilder();
        for (File file : dir.listFiles((d, name) -> name.startsWith("lanviza-events.anonymous-"))) {
            text.append(FileHasher.readString(file));
        }
        return text.toString();
    }

    @Test
    public void aFullBatchIsSentWithoutFlushAndTheRestWaitsForIt() throws Exception {
        LanviZa.setServerEndpoint(stub.address());
        LanviZa.begin(TestHost.launchActivity(), TestHost.APP_TOKEN);
        TestHost.waitFor("session start", () -> LanviZa.getSessionUrl() != null);
        String token = stub.sessionTokens().get(0);
        for (int i = 0; i < 70; i++) {
            LanviZa.addEvent("e" + i);
        }

        TestHost.waitFor("a batch", () -> TestHost.events(stub, token).size() > 0);
        // The pause gives any second batch time to arrive, so the count below shows the remaining
        // events are waiting for the flush rather than just arriving late.
        Thread.sleep(1500);
        assertEquals(1, TestHost.record(stub, token).getJSONArray("batches").length());
        TestHost.flush();
        TestHost.waitFor("the rest", () -> eventNames(token).size() == 70);
        // Index 69 holding "e69" shows that the last event added also comes last in what was sent.
        assertEquals("e69", eventNames(token).get(69));
    }

    @Test
    public void eventsOfAnUnreachableServiceGoToDiskAndTheNextSessionSendsThem() throws Exception {
        int deadPort;
        // Binding port 0 and closing the socket at once yields a local port that nothing is
        // listening on, so the SDK cannot reach the service there.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        Activity activity = TestHost.launchActivity();
        File filesDir = activity.getFilesDir();
        LanviZa.setServerEndpoint("localhost:" + deadPort);
        // A second offline session writes files beside those the first one left.
        for (String name : List.of("offline", "offline again")) {
            LanviZa.begin(activity, TestHost.APP_TOKEN);
            LanviZa.addEvent(name);
            TestHost.waitFor(name + " on disk", () -> anonymousFiles(filesDir).contains("\"" + name + "\""));
            LanviZa.stop();
        }

        LanviZa.setServerEndpoint(stub.address());
        LanviZa.begin(activity, TestHost.APP_TOKEN);
        TestHost.waitFor("session start", () -> LanviZa.getSessionUrl() != null);
        String token = stub.sessionTokens().get(0);

        TestHost.waitFor("offline events", () -> eventNames(token).containsAll(List.of("offline", "offline again")));
        // This wait passes once no file in the files directory has the session token in its name,
        // which the tests take to mean the renamed offline files were sent.
        TestHost.waitFor("renamed files sent", () -> filesDir.list((dir, name) -> name.contains(token)).length == 0);
        assertTrue(LanviZa.getSessionUrl().endsWith(token));
    }
}
