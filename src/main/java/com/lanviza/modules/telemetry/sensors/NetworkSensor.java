package com.lanviza.modules.telemetry.sensors;

import android.net.ConnectivityManager;

import com.lanviza.telemetry.sensors.Sensor;
import com.lanviza.upload.SdkContext;

/* Contract skeleton: its area fills the bodies. */
public class NetworkSensor extends Sensor {

    public NetworkSensor(SdkContext ctx, ConnectivityManager connectivityManager) {
        super(ctx);
    }

    @Override
    public void sample() {
    }
}
