package com.lanviza.modules.telemetry.sensors;

import com.lanviza.core.SdkCore;
import com.lanviza.telemetry.sensors.Sensor;
import com.lanviza.upload.SdkContext;

/* Contract skeleton: its area fills the bodies. */
public class AppHealthSensor extends Sensor {

    public AppHealthSensor(SdkContext ctx, SdkCore sdk) {
        super(ctx);
    }

    @Override
    public void sample() {
    }
}
