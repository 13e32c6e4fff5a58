/*
 * Checks the auto-update offer flow. Before each test the stub offers version 2.0 with a 64 KB
 * APK, a session listener records every update callback, and the offer dialog must be showing.
 * Each test then declines in the dialog, accepts and runs AutoUpdateActivity through download and
 * install, or refuses storage inside that activity. hearTheUpdateActivity wraps the activity's
 * static listener so its answers are recorded and still forwarded. Every path ends in
 * assertRestartedWithAnswer, which expects a new session started with ignore-auto-update and the
 * given answer event.
 */
package com.lanviza.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.LanviZa;
import com.lanviza.SessionStateListener;
import com.lanviza.TestHost;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.stub.StubService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

    /**
     * 64 × 1024 bytes, which is why the progress dialog's maximum is 64 KB.
     */
    private static final byte[] APK = new byte[64 * 1024];

    private StubService stub;
    private Activity activity;
    /**
     * Synchronized, since callbacks add to it while the test's wait reads it.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void offerNewVersion() throws Exception {
        TestHost.resetLanviZa();
        // Filled with 7s, so the byte comparison after download cannot pass on an all-zero file.
        Arrays.fill(APK, (byte) 7);
        stub = TestHost.startStub();
        // Offered before begin, so the session start already sees the new version.
        stub.offerVersion("2.0", 2, APK);
        LanviZa.setServerEndpoint(stub.address());
        LanviZa.addSessionStateListener(new SessionStateListener() {
            @Override public void onAutoUpdateAvailable(String version) { heard.add("available " + version); }
            @Override public void onAutoUpdateDismissed() { heard.add("dismissed"); }
            @Override public void onAutoUpdateDownloadStarted() { heard.add("started"); }
            @Override public void onAutoUpdateDownloadCompleted() { heard.add("completed"); }
            @Override public void onAutoUpdateDownloadFailed() { heard.add("failed"); }
        });
        activity = TestHost.launchActivity();
        LanviZa.begin(activity, TestHost.APP_TOKEN);
        // begin returns before the offer arrives; waiting here means every test starts with the
        // dialog shown.
        TestHost.waitFor("offer", () -> heard.contains("available 2.0"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @After
    public void tearDown() throws Exception {
        TestHost.resetLanviZa();
        stub.stop();
    }

    /** Clicks the button of the latest dialog; the click arrives through the main looper. */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the posted click handler and what it queues, so its effects are visible
        // right after click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent chooseUpdate() {
        click(AlertDialog.BUTTON_POSITIVE);
        // Gives the intent the positive button started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Hears what the update activity tells the dialog's listener, which still gets it. */
    private void hearTheUpdateActivity() {
        // Captured before setListener, since afterwards the field would hold this test's wrapper.
        AutoUpdateActivity.AutoUpdateListener dialogs = ReflectionHelpers.getStaticField(AutoUpdateActivity.class, "listener");
        AutoUpdateActivity.setListener(new AutoUpdateActivity.AutoUpdateListener() {
            @Override public void onDeclined() { heard.add("declined"); dialogs.onDeclined(); }
            @Override public void onAccepted() { heard.add("accepted"); dialogs.onAccepted(); }
            // Download callbacks are forwarded without being recorded, because the session
            // listener already hears them.
            @Override public void onDownloadStarted() { dialogs.onDownloadStarted(); }
            @Override public void onDownloadFinished() { dialogs.onDownloadFinished(); }
        });
    }

    /** Waits for the restarted session and checks it ignored the update and carried the answer. */
    private void assertRestartedWithAnswer(int answer) throws Exception {
        TestHost.waitFor("session", () -> LanviZa.getSessionUrl() != null);
        String token = stub.sessionTokens().get(0);
        // The stub keeps the start request's form, where options is a JSON string of its own.
        JSONObject start = TestHost.record(stub, token).getJSONObject("start");
        assertTrue(new JSONObject(start.getString("options")).getBoolean("ignore-auto-update"));
        String sent = "{\"answer\":" + answer + "}";
        // Matches the exact JSON text in the raw record, so any change in spacing would break it.
        TestHost.waitFor("answer event", () -> stub.record(token).contains(sent));
    }

    @Test
    public void declinedOfferIsDismissedAndTheSessionStarts() throws Exception {
        click(AlertDialog.BUTTON_NEGATIVE);

        assertRestartedWithAnswer(2);
        assertEquals(List.of("available 2.0", "dismissed"), heard);
    }

    @Test
    public void updateIsDownloadedFromTheServiceAndInstalled() throws Exception {
        Intent open = chooseUpdate();
        hearTheUpdateActivity();
        assertEquals(AutoUpdateActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2.0", open.getStringExtra("newVersion"));
        // The permission is granted before the activity is built, so it downloads instead of
        // asking for storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // setup runs create, start and resume, and the download begins from there.
        AutoUpdateActivity update = Robolectric.buildActivity(AutoUpdateActivity.class, open).setup().get();
        TestHost.waitFor("download", () -> heard.contains("completed"));
        // Progress is shown in KB of the APK's size.
        assertEquals(64, ((ProgressDialog) ShadowDialog.getLatestDialog()).getMax());

        // Started for a result, so the update activity can learn whether the install went through.
        Intent install = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file handed to the installer must hold exactly the bytes the stub served.
        assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

        // The installer comes back without the update installed: the update failed.
        shadowOf(update).receiveResult(install, Activity.RESULT_CANCELED, null);
        assertRestartedWithAnswer(4);
        // started and completed come from the download, accepted when the installer returned, and
        // failed from the canceled result.
        assertEquals(List.of("available 2.0", "started", "completed", "accepted", "failed"), heard);
    }

    @Test
    public void storageRefusedInTheUpdateActivityIsDismissed() throws Exception {
        // Built before hearTheUpdateActivity but set up after it, so the wrapper is in place
        // before the activity calls any listener.
        ActivityController<AutoUpdateActivity> update = Robolectric.buildActivity(AutoUpdateActivity.class, chooseUpdate());
        hearTheUpdateActivity();
        // No storage permission is granted here, so this first resume asks for it.
        update.setup();
        // The first resume asks for storage; once refused, the next one asks the user, who declines.
        update.pause().resume();
        // Declining reaches the wrapper as declined, and the session listener then hears
        // dismissed.
        click(AlertDialog.BUTTON_NEGATIVE);

        assertRestartedWithAnswer(3);
        assertEquals(List.of("available 2.0", "declined", "dismissed"), heard);
    }
}
