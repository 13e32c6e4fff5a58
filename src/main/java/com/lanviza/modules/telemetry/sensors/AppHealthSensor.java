package com.lanviza.modules.telemetry.sensors;

import com.lanviza.core.SdkCore;
import com.lanviza.events.Event;
import com.lanviza.telemetry.sensors.Sensor;
import com.lanviza.upload.SdkContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs of the app's health: "crashHandler", whether the SDK's crash handler is still the one
 * installed, and "threads", the number of live threads in the sampling thread's group. Queued
 * when either changed.
 */
public class AppHealthSensor extends Sensor {

    private final SdkCore sdk;
    private String lastReading = null;

    public AppHealthSensor(SdkContext ctx, SdkCore sdk) {
        super(ctx);
        this.sdk = sdk;
    }

    @Override
    public void sample() {
        boolean crashHandler = sdk.isCrashHandlerInstalled();
        // Counts threads in the sampling thread's group, not necessarily every thread of the
        // process.
        int threads = Thread.activeCount();

        // The joined string is the change key, e.g. "true/23"; the first sample always differs
        // from null and is queued.
        String reading = crashHandler + "/" + threads;
        if (!reading.equals(lastReading)) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("crashHandler", crashHandler);
            data.put("threads", threads);
            getSdkContext().add(new Event(26, data));
            lastReading = reading;
        }
    }
}
