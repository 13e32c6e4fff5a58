package com.lanviza.modules.telemetry.sensors;

import com.lanviza.telemetry.sensors.Sensor;
import com.lanviza.upload.SdkContext;

/* Contract skeleton: its area fills the bodies. */
public class BatterySensor extends Sensor {

    public BatterySensor(SdkContext ctx) {
        super(ctx);
    }

    @Override
    public void sample() {
    }
}
