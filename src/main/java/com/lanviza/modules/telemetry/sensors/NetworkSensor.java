/*
 * On each sample, reads the active network from ConnectivityManager and queues an event only when
 * the connected flag or the type name differs from the last queued pair. The two values are
 * compared as one joined string.
 */
package com.lanviza.modules.telemetry.sensors;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.events.Event;
import com.lanviza.telemetry.sensors.Sensor;
import com.lanviza.upload.SdkContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The active data network: "connected" and "type" (such as "WIFI" or "MOBILE", "none" without
 * one). Queued when either changed.
 */
public class NetworkSensor extends Sensor {

    private final ConnectivityManager connectivityManager;
    private String lastReading = null;

    public NetworkSensor(SdkContext ctx, ConnectivityManager connectivityManager) {
        super(ctx);
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void sample() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A network can be active but not yet connected, for example while it is connecting, which
        // gives "false/WIFI".
        boolean connected = info != null && info.isConnected();
        String type = info != null ? info.getTypeName() : "none";

        // lastReading starts out null, so the first sample is always queued.
        String reading = connected + "/" + type;
        if (!reading.equals(lastReading)) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("connected", connected);
            data.put("type", type);
            getSdkContext().add(new Event(21, data));
            lastReading = reading;
        }
    }
}
