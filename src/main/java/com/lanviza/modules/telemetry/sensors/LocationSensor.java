package com.lanviza.modules.telemetry.sensors;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.telemetry.sensors.Sensor;
import com.lanviza.upload.SdkContext;

/* Contract skeleton: its area fills the bodies. */
public class LocationSensor extends Sensor {

    public LocationSensor(SdkContext ctx, LocationManager locationManager) {
        super(ctx);
    }

    public void setLocation(Location location) {
    }

    public void update() {
    }

    @Override
    public void sample() {
    }
}
