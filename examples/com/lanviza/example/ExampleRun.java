package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.LanviZa;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity on Robolectric against the service at localhost:$EXAMPLE_PORT (app token
 * $EXAMPLE_APP_TOKEN), as examples/run.sh does, and prints the session URL and the session's
 * record read from it. Not named *Test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK reaches the service over the network, so the app is granted INTERNET before the
        // activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Intent intent = new Intent(app, ExampleActivity.class)
                .putExtra("address", "localhost:" + System.getenv("EXAMPLE_PORT"))
                .putExtra("appToken", System.getenv("EXAMPLE_APP_TOKEN"));
        // setup() runs create, start and resume, so onCreate begins the session here.
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup();

        // The session URL arrives through a main-looper callback, which only runs while idleUntil
        // drives the looper.
        idleUntil(() -> LanviZa.getSessionUrl() != null);
        String sessionUrl = LanviZa.getSessionUrl();
        System.out.println("Session URL: " + sessionUrl);

        // Destroying the activity calls LanviZa.stop; the wait then lasts until the service's
        // record holds an event of type 19.
        activity.pause().stop().destroy();
        idleUntil(() -> read(sessionUrl).contains("\"type\":19"));
        System.out.println("Recorded by the service:");
        System.out.println(new JSONObject(read(sessionUrl)).toString(2));
    }

    private static String read(String url) {
        // Any failure to open or read ends the run at once with the URL named; idleUntil does not
        // retry it.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read " + url, e);
        }
    }

    /** Runs the main looper, where the SDK's callbacks arrive, until the condition holds (30 s at most). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round checks the condition first, then the 30 s deadline, then runs pending
        // main-looper work and waits 500 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The service did not receive the session in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(500);
        }
    }
}
