package com.lanviza.modules.telemetry.sensors;

import android.app.ActivityManager;
import android.os.Process;

import com.lanviza.events.Event;
import com.lanviza.telemetry.sensors.Sensor;
import com.lanviza.upload.SdkContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's CPU use since the previous sample, as "usage": percent of one core, so it can pass
 * 100 on several cores. The first sample only sets the baseline; later ones are queued when the
 * value changed.
 */
public class CpuSensor extends Sensor {

    private long lastCpuTime = -1;
    private long lastWallTime;
    private int lastUsage = -1;

    public CpuSensor(SdkContext ctx, ActivityManager activityManager) {
        super(ctx);
    }

    @Override
    public void sample() {
        // getElapsedCpuTime is in milliseconds, matching wallTime below.
        long cpuTime = Process.getElapsedCpuTime();
        long wallTime = System.nanoTime() / 1000000;

        // Skips the first sample and any with no wall time passed, which also avoids dividing by
        // zero.
        if (lastCpuTime >= 0 && wallTime > lastWallTime) {
            // E.g. 300 ms of CPU over 1000 ms gives 30; two busy cores over the same second give
            // 200.
            int usage = (int) (100 * (cpuTime - lastCpuTime) / (wallTime - lastWallTime));
            if (usage != lastUsage) {
                Map<String, Object> data = new HashMap<>(1);
                data.put("usage", usage);
                getSdkContext().add(new Event(6, data));
                lastUsage = usage;
            }
        }

        lastCpuTime = cpuTime;
        lastWallTime = wallTime;
    }
}
