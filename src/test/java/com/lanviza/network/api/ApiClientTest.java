/*
 * Checks ApiClient against the stub service. It covers session start, error codes, a redirect to a
 * moved service, refused connections, non-200 answers, the collector override and multipart
 * uploads. Recorder notes each callback in order and await polls until finish is noted. start
 * posts a form with an app token, asserts the start, success, finish sequence and returns the
 * parsed answer. Each test resets LanviZa around a fresh stub.
 */
package com.lanviza.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanviza.LanviZa;
import com.lanviza.TestHost;
import com.lanviza.network.http.FormData;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.stub.StubService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private StubService stub;
    private ApiClient client;

    @Before
    public void setUp() throws Exception {
        TestHost.resetLanviZa();
        stub = TestHost.startStub();
        // The base path ends in /services/, which the start answer's endpointAddress is expected
        // to end with too.
        client = new ApiClient("https://" + stub.address() + "/services/");
    }

    @After
    public void tearDown() throws Exception {
        TestHost.resetLanviZa();
        stub.stop();
    }

    /** Notes each callback in order, marking those that did not run on the main thread. */
    private static class Recorder extends ResponseCallback {
        /**
         * Appended from the callbacks and read by await's poll.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Holds the body from success or failure, whichever ran.
         */
        String answer;
        Throwable error;

        private void note(String what) {
            // A callback run on another thread gets a suffix, so any order assertion also fails
            // when the thread is wrong.
            calls.add(Looper.myLooper() == Looper.getMainLooper() ? what : what + " off the main thread");
        }

        @Override
        public void onStart() {
            note("start");
        }

        @Override
        public void onSuccess(String response) {
            answer = response;
            note("success");
        }

        @Override
        public void onFailure(Throwable throwable, String response) {
            // Both error and body are kept, since a failed answer can still carry a body worth
            // checking.
            error = throwable;
            answer = response;
            note("failure");
        }

        @Override
        public void onFinish() {
            note("finish");
        }

        Recorder await() throws InterruptedException {
            // finish is noted last in each expected sequence, so once it is seen the earlier
            // callbacks are already in calls.
            TestHost.waitFor("the answer", () -> calls.contains("finish"));
            return this;
        }

        JSONObject json() throws Exception {
            // Waits first, so answer is read only after finish.
            return new JSONObject(await().answer);
        }
    }

    private JSONObject start(String appToken) throws Exception {
        FormData form = new FormData();
        form.add("appToken", appToken);
        Recorder recorder = new Recorder();
        client.startSession(form, recorder);
        JSONObject answer = recorder.json();
        // Asserting here makes each caller fail at once on a failure answer or on a callback off
        // the main thread.
        assertEquals(Arrays.asList("start", "success", "finish"), recorder.calls);
        return answer;
    }

    @Test
    public void startAnswersOnTheMainThreadInOrder() throws Exception {
        JSONObject answer = start(TestHost.APP_TOKEN);

        assertEquals("ok", answer.getString("status"));
        assertEquals(stub.sessionTokens().get(0), answer.getString("sessionToken"));
        assertTrue(answer.getString("endpointAddress").endsWith("/services/"));
    }

    @Test
    public void unknownAppGets107AndMovedServiceSends122() throws Exception {
        // An unknown token still passes start's success sequence; the error shows only in the code
        // field of the body.
        assertEquals(107, start("not-an-app").getInt("code"));

        StubService moved = TestHost.startStub();
        try {
            // The first stub now sends clients on to the moved one, so it should issue no session
            // token itself.
            stub.redirectTo(moved.address(), null);
            LanviZa.setServerEndpoint(stub.address());
            LanviZa.begin(TestHost.launchActivity(), TestHost.APP_TOKEN);
            TestHost.waitFor("session", () -> LanviZa.getSessionUrl() != null);

            assertTrue(stub.sessionTokens().isEmpty());
            // The regex strips everything up to the last slash, so "a/b/abc" gives "abc", the
            // token the moved stub issued.
            assertEquals(moved.sessionTokens(), Arrays.asList(LanviZa.getSessionUrl().replaceAll(".*/", "")));
        } finally {
            moved.stop();
        }
    }

    @Test
    public void failuresAndTheCollectorOverride() throws Exception {
        String token = start(TestHost.APP_TOKEN).getString("sessionToken");
        int port;
        // Port 0 binds a free port, which is closed again at once, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ApiClient nowhere = new ApiClient("https://localhost:" + port + "/services/");

        Recorder refused = new Recorder();
        // An empty form is enough, since the connection fails before any answer.
        nowhere.startSession(new FormData(), refused);
        refused.await();
        assertEquals(Arrays.asList("start", "failure", "finish"), refused.calls);
        assertNotNull(refused.error);

        // the collector named with the events is used instead of the client's own address
        String payload = "{\"events\":[{\"type\":25,\"data\":{\"name\":\"sent\"}}]}";
        Recorder sent = new Recorder();
        // The working client's collector is passed explicitly, so the events reach the stub
        // although this client's own address refuses connections.
        nowhere.sendEvents("1", token, client.collector, payload, sent);
        assertEquals("ok", sent.json().getString("status"));
        assertEquals("sent", TestHost.events(stub, token).get(0).getJSONObject("data").getString("name"));

        // an answer other than HTTP 200 is a failure that still carries the answer
        Recorder rejected = new Recorder();
        // The stub rejects the unknown session, and json() still parses a body, which shows
        // onFailure received it.
        client.sendEvents("1", "no-such-session", payload, rejected);
        assertEquals("fail", rejected.json().getString("status"));
        assertEquals(Arrays.asList("start", "failure", "finish"), rejected.calls);
    }

    @Test
    public void filePartsArrive() throws Exception {
        String token = start(TestHost.APP_TOKEN).getString("sessionToken");
        FormData feedback = new FormData();
        feedback.add("sessionToken", token);
        feedback.add("text", "the button does nothing");
        // 1234 zero bytes, so the stub's screenshotBytes count can be checked exactly.
        feedback.addFile("screenshot", new ByteArrayInputStream(new byte[1234]));
        Recorder sent = new Recorder();
        client.sendFeedback(feedback, sent);
        // Both uploads are awaited before the record is read, so neither can be missing from it.
        sent.await();
        File notes = File.createTempFile("notes", ".txt");
        // Ten zero bytes, the size the files record should report.
        Files.write(notes.toPath(), new byte[10]);
        Recorder attached = new Recorder();
        client.attachFile(token, notes, attached);
        attached.await();

        JSONObject record = TestHost.record(stub, token);
        JSONObject sentFeedback = record.getJSONArray("feedback").getJSONObject(0);
        assertEquals("the button does nothing", sentFeedback.getString("text"));
        assertEquals(1234, sentFeedback.getInt("screenshotBytes"));
        JSONObject file = record.getJSONArray("files").getJSONObject(0);
        assertEquals(notes.getName(), file.getString("name"));
        assertEquals(10, file.getInt("bytes"));
    }
}
