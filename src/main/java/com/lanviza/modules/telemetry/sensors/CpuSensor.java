package com.lanviza.modules.telemetry.sensors;

import android.app.ActivityManager;

import com.lanviza.telemetry.sensors.Sensor;
import com.lanviza.upload.SdkContext;

/* Contract skeleton: its area fills the bodies. */
public class CpuSensor extends Sensor {

    public CpuSensor(SdkContext ctx, ActivityManager activityManager) {
        super(ctx);
    }

    @Override
    public void sample() {
    }
}
