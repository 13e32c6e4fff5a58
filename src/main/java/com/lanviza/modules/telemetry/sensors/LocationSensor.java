package com.lanviza.modules.telemetry.sensors;

import android.location.Location;
import android.location.LocationManager;

import com.lanviza.events.Event;
import com.lanviza.telemetry.sensors.Sensor;
import com.lanviza.upload.SdkContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The location the app reports through LanviZa.updateLocation: "lat", "lon", "accuracy" (meters),
 * "altitude" (meters), "speed" (meters per second) and "time" (the fix's epoch milliseconds).
 * A location is queued once; the same one set again is not queued again.
 */
public class LocationSensor extends Sensor {

    private Location location;
    private String lastReading = null;

    public LocationSensor(SdkContext ctx, LocationManager locationManager) {
        super(ctx);
    }

    /**
     * Only stores; nothing is queued until update or the next sample runs.
     */
    public synchronized void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Queues the location set last, unless it was queued already.
     */
    public synchronized void update() {
        // With no location, or null set, nothing is queued and the last key is kept.
        if (location == null) {
            return;
        }

        // Altitude and speed are not in the key, so a change in them alone is not queued. Both
        // methods are synchronized so key and fields come from one Location.
        String reading = location.getLatitude() + "/" + location.getLongitude() + "/" + location.getAccuracy() + "/" + location.getTime();
        if (reading.equals(lastReading)) {
            return;
        }

        Map<String, Object> data = new HashMap<>(6);
        data.put("lat", location.getLatitude());
        data.put("lon", location.getLongitude());
        data.put("accuracy", location.getAccuracy());
        data.put("altitude", location.getAltitude());
        data.put("speed", location.getSpeed());
        data.put("time", location.getTime());
        getSdkContext().add(new Event(22, data));
        lastReading = reading;
    }

    @Override
    public void sample() {
        update();
    }
}
