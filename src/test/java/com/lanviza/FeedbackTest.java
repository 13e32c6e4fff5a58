/*
 * Runs the SDK's feedback paths under Robolectric against a StubService. It covers plain user
 * feedback, the form's send, validation and cancel flows, form options, saving and resending while
 * offline, and opening the form by a shake. Each test resets LanviZa, starts a fresh stub, points
 * the endpoint at it and launches a host activity. begin() waits for a session and returns its
 * token, and feedback(token) uses that token to read what the stub recorded. Callback outcomes
 * collect as strings in calls, which tests assert on and wait for.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.ui.feedback.FeedbackView;
import com.lanviza.feedback.FeedbackSender;
import com.lanviza.stub.StubService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * The offline test replaces this field, so tearDown stops whichever stub is current.
     */
    private StubService stub;
    private Activity app;
    /**
     * Holds one entry per callback, in arrival order: "sent <text>", "cancelled" or "failed
     * <reason>".
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // LanviZa is driven through static calls, so its state is reset both before and after
        // every test.
        TestHost.resetLanviZa();
        stub = TestHost.startStub();
        LanviZa.setServerEndpoint(stub.address());
        app = TestHost.launchActivity();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.resetLanviZa();
        stub.stop();
    }

    @Test
    public void userFeedbackGoesToTheSession() throws Exception {
        String token = begin();
        LanviZa.sendUserFeedback("slow screen");
        // The send is asynchronous, so the test polls the stub's record until one entry appears.
        TestHost.waitFor("feedback", () -> feedback(token).length() == 1);
        assertEquals("slow screen", feedback(token).getJSONObject(0).getString("text"));
    }

    @Test
    public void formSendsFeedbackWithScreenshotUnderTheSession() throws Exception {
        LanviZa.setFeedbackOptions(options().build());
        String token = begin();
        // The attribute is set after the session has started, yet it still reaches the feedback as
        // the JSON string sessionAttributes.
        LanviZa.setAttribute("plan", "gold");
        FeedbackView view = view(showForm());
        view.getMessageField().setText("crash on save");
        view.getEmailField().setText("a@b.co");
        click(view, "Send");
        // Waiting for the sent callback ensures the stub holds the entry before it is read.
        TestHost.waitFor("sent", () -> calls.contains("sent crash on save"));

        JSONObject sent = feedback(token).getJSONObject(0);
        assertEquals("crash on save", sent.getString("text"));
        assertEquals("a@b.co", sent.getString("reporterEmail"));
        assertEquals(app.getClass().getName(), sent.getString("screenName"));
        assertEquals("gold", new JSONObject(sent.getString("sessionAttributes")).getString("plan"));
        assertEquals(token, sent.getString("sessionToken"));
        assertTrue(sent.getInt("screenshotBytes") > 0);
        assertEquals(ProvideFeedbackActivity.thankYouMessage, lastDialog());
    }

    @Test
    public void invalidFormsSendNothingAndAHiddenScreenshotIsNotSent() throws Exception {
        LanviZa.setFeedbackOptions(options().setEmailMandatory(true).build());
        String token = begin();
        FeedbackView view = view(showForm());
        // Each invalid send shows an alert and sends nothing. The checks run in order: empty
        // message, then missing email (mandatory here), then a malformed one such as a@b, which
        // has no dot after the @.
        click(view, "Send");
        assertEquals(ProvideFeedbackActivity.emptyMessageError, lastDialog());
        view.getMessageField().setText("typo");
        click(view, "Send");
        assertEquals(ProvideFeedbackActivity.emailRequiredError, lastDialog());
        view.getEmailField().setText("a@b");
        click(view, "Send");
        assertEquals(ProvideFeedbackActivity.invalidEmailError, lastDialog());

        // Removing the screenshot makes the entry carry screenshotDisabledByUser as "true" and
        // leaves out screenshotBytes.
        click(view, "Remove screenshot");
        view.getEmailField().setText("a@b.co");
        click(view, "Send");
        TestHost.waitFor("sent", () -> calls.contains("sent typo"));
        // A single entry shows that none of the three rejected sends reached the stub.
        assertEquals(1, feedback(token).length());
        assertEquals("true", feedback(token).getJSONObject(0).getString("screenshotDisabledByUser"));
        assertFalse(feedback(token).getJSONObject(0).has("screenshotBytes"));
    }

    @Test
    public void backClosesTheLargeScreenshotThenCancels() throws Exception {
        LanviZa.setFeedbackOptions(options().build());
        begin();
        ProvideFeedbackActivity form = showForm();
        FeedbackView view = view(form);
        // The preview is the first shown clickable ImageView, and clicking it opens the large
        // screenshot.
        find(view, v -> v instanceof ImageView && v.hasOnClickListeners()).performClick();
        assertTrue(view.isLargeScreenshotVisible());
        // The first back press only closes the large screenshot and fires no callback. The second
        // press cancels and finishes the form.
        form.onBackPressed();
        assertFalse(view.isLargeScreenshotVisible());
        assertTrue(calls.isEmpty());
        form.onBackPressed();
        assertEquals(List.of("cancelled"), calls);
        assertTrue(form.isFinishing());
    }

    @Test
    public void optionsOpenABrowserOrHideTheEmailField() throws Exception {
        LanviZa.setFeedbackOptions(options().setBrowserUrl("example.com/fb").build());
        begin();
        LanviZa.showFeedbackForm();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/fb", browser.getDataString());

        LanviZa.setFeedbackOptions(options().setEmailFieldVisible(false).build());
        FeedbackView view = view(showForm());
        assertEquals(View.GONE, view.getEmailField().getVisibility());
        click(view, "Cancel");
        assertEquals(List.of("cancelled"), calls);
    }

    @Test
    public void withoutSessionAFailedAnonymousSendIsSentAtTheNextBegin() throws Exception {
        LanviZa.setFeedbackOptions(options().build());
        // The start answer waits on the paused main looper: no session yet.
        LanviZa.begin(app, TestHost.APP_TOKEN);
        // The form opens even without a session, and stopping the stub afterwards makes the send
        // fail.
        FeedbackView view = view(showForm());
        stub.stop();
        view.getMessageField().setText("offline");
        click(view, "Send");
        // The failure callback fires with reason 1, and the feedback, screenshot included, stays
        // as one file in the app's files directory.
        TestHost.waitFor("failure", () -> calls.contains("failed 1"));
        String files = app.getFilesDir().getAbsolutePath();
        assertEquals(1, FeedbackSender.countFeedback(files));

        // A reset and a new stub act as a later launch. The next begin sends the saved file as
        // anonymous feedback keyed by the app token, until no file is left.
        TestHost.resetLanviZa();
        stub = TestHost.startStub();
        LanviZa.setServerEndpoint(stub.address());
        LanviZa.begin(app, TestHost.APP_TOKEN);
        TestHost.waitFor("saved feedback sent", () -> FeedbackSender.countFeedback(files) == 0);
        JSONObject sent = new JSONArray(stub.anonymousFeedback()).getJSONObject(0);
        assertEquals("offline", sent.getString("text"));
        assertEquals(TestHost.APP_TOKEN, sent.getString("token"));
        assertFalse(sent.has("sessionToken"));
        assertTrue(sent.getInt("screenshotBytes") > 0);
    }

    @Test
    public void aShakeOpensTheFormOnlyWhileEnabled() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        LanviZa.enableFeedbackForm("shake");
        begin();
        // One jolt opens nothing, while a second jolt 400 ms later opens the form.
        jolt(sensors, accelerometer, 1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        jolt(sensors, accelerometer, 1400);
        assertEquals(ProvideFeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Only while an activity is resumed.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup().pause();
        // Shakes do nothing while the other activity is paused, and the same pattern works again
        // once it resumes.
        jolt(sensors, accelerometer, 3000);
        jolt(sensors, accelerometer, 3400);
        assertNull(shadowOf(app).getNextStartedActivity());
        other.resume();
        jolt(sensors, accelerometer, 4000);
        jolt(sensors, accelerometer, 4400);
        assertEquals(ProvideFeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The app's choice overrides the service's.
        stub.setOptions("shake");
        // Disabling the form in the app holds across stop and begin, so shakes stay ignored.
        LanviZa.disableFeedbackForm();
        LanviZa.stop();
        begin();
        jolt(sensors, accelerometer, 5000);
        jolt(sensors, accelerometer, 5400);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The reset clears the app's choice, so the stub's shake option alone enables the form
        // again.
        TestHost.resetLanviZa();
        LanviZa.setServerEndpoint(stub.address());
        begin();
        jolt(sensors, accelerometer, 9000);
        jolt(sensors, accelerometer, 9400);
        assertEquals(ProvideFeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private String begin() throws Exception {
        LanviZa.begin(app, TestHost.APP_TOKEN);
        // getSessionUrl stays null until the start answer is handled, so a non-null value means a
        // session exists.
        TestHost.waitFor("session", () -> LanviZa.getSessionUrl() != null);
        String url = LanviZa.getSessionUrl();
        // The token is the last path segment of the URL: a URL ending in /abc gives abc.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private FeedbackOptions.Builder options() {
        return new FeedbackOptions.Builder().setCallback(new FeedbackOptions.Callback() {
            @Override
            public void onFeedbackSent(FeedbackContent content) {
                calls.add("sent " + content.getText());
            }

            @Override
            public void onFeedbackCancelled() {
                calls.add("cancelled");
            }

            @Override
            public void onFeedbackFailed(int reason, FeedbackContent content) {
                calls.add("failed " + reason);
            }
        });
    }

    /** Shows the form as LanviZa does and runs the activity it starts. */
    private ProvideFeedbackActivity showForm() {
        LanviZa.showFeedbackForm();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup().get();
    }

    private static FeedbackView view(Activity form) {
        // The FeedbackView must be the first child of the content frame.
        return (FeedbackView) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
    }

    private JSONArray feedback(String token) {
        try {
            // Checked failures become AssertionError, so the lambdas given to waitFor can call
            // this method.
            return TestHost.record(stub, token).getJSONArray("feedback");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String lastDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void click(View view, String label) {
        // Buttons are matched by their shown text, with contentEquals comparing it against the
        // CharSequence from getText.
        find(view, v -> v instanceof Button && label.contentEquals(((Button) v).getText())).performClick();
    }

    /** The first shown view in the tree that matches. */
    private static View find(View view, Predicate<View> match) {
        // A hidden view ends its branch with null even when it matches, so its children are never
        // searched. A shown match is returned.
        if (view.getVisibility() != View.VISIBLE || match.test(view)) {
            return view.getVisibility() == View.VISIBLE ? view : null;
        }
        // Children are searched in order and the first match wins, while a view that is not a
        // group skips the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void jolt(SensorManager sensors, Sensor accelerometer, long ms) {
        // Sends one reading with 30 on x and 9.8 on z. The timestamp goes from milliseconds to
        // nanoseconds, so 1400 becomes 1400000000.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{30f, 0f, 9.8f}).setTimestamp(ms * 1000000L).build());
    }
}
