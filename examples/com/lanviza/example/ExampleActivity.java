package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;

import com.lanviza.LanviZa;
import com.lanviza.SessionStateListener;

import java.util.HashMap;
import java.util.Map;

/**
 * An app's activity using the SDK: it points the SDK at the service given in its intent
 * ("address", "appToken"), begins a session and, once the session has started, records what a
 * shop app would. Leaving the activity stops the session, which sends what was recorded.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The endpoint and the listener are set before begin, so the session opens against the
        // intent's service.
        LanviZa.setServerEndpoint(getIntent().getStringExtra("address"));
        LanviZa.addSessionStateListener(new SessionStateListener() {
            @Override
            public void onSessionStarted(String sessionUrl) {
                // Recording happens only once the session has started, so each call has a session
                // to go into.
                LanviZa.addEvent("Cart opened");
                LanviZa.addEvent("Coupon applied");
                LanviZa.addCheckpoint("Checkout reached");

                Map<String, String> traits = new HashMap<>();
                traits.put("email", "ann@example.com");
                traits.put("plan", "gold");
                LanviZa.identify("user-42", traits);
                LanviZa.setAttribute("basketSize", "3");
                LanviZa.log("ExampleShop", "Paid 12.50 EUR");
            }
        });
        LanviZa.begin(this, getIntent().getStringExtra("appToken"));
    }

    @Override
    protected void onDestroy() {
        // Stopping here ends the session when the activity goes away, and sends what was recorded.
        LanviZa.stop();
        super.onDestroy();
    }
}
