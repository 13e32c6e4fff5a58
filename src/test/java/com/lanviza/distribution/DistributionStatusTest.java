/*
 * Checks that LanviZa.getDistributionStatus answers through its callback with what the stub
 * serves, and answers with a disabled status when the service can't be reached.
 */
package com.lanviza.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.DistributionStatus;
import com.lanviza.LanviZa;
import com.lanviza.TestHost;
import com.lanviza.stub.StubService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistributionStatusTest {

    /**
     * One method serves as both setup and teardown, resetting LanviZa around the test.
     */
    @Before
    @After
    public void reset() throws Exception {
        TestHost.resetLanviZa();
    }

    @Test
    public void statusComesFromTheServiceAndIsDisabledWhenItCannotBeReached() throws Exception {
        StubService stub = TestHost.startStub();
        stub.setDistribution("enabled", "https://downloads.example/app.apk");
        LanviZa.setServerEndpoint(stub.address());
        Activity activity = TestHost.launchActivity();
        List<DistributionStatus> answers = new ArrayList<>();

        LanviZa.getDistributionStatus(activity, TestHost.APP_TOKEN, answers::add);
        // The answer arrives via the main looper, which waitFor idles.
        TestHost.waitFor("status", () -> answers.size() == 1);
        assertTrue(answers.get(0).isEnabled());
        assertTrue(answers.get(0).isAutoUpdateAvailable());
        assertEquals("https://downloads.example/app.apk", answers.get(0).getAutoUpdateDownloadUrl());

        // Once the stub stops, the same call still answers, now disabled and with no auto update.
        stub.stop();
        LanviZa.getDistributionStatus(activity, TestHost.APP_TOKEN, answers::add);
        TestHost.waitFor("status", () -> answers.size() == 2);
        assertFalse(answers.get(1).isEnabled());
        assertFalse(answers.get(1).isAutoUpdateAvailable());
    }
}
