package com.lanviza.modules.telemetry.sensors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanviza.events.Event;
import com.lanviza.telemetry.sensors.Sensor;
import com.lanviza.upload.SdkContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The battery from the system's last battery broadcast: "level" in percent, "status" and
 * "plugged" as BatteryManager defines them. Queued when any of them changed.
 */
public class BatterySensor extends Sensor {

    private final Context context;
    private String lastReading = null;

    public BatterySensor(SdkContext ctx) {
        super(ctx);
        context = currentApplication();
    }

    /**
     * The running application, which the controller does not hand to sensors; null if Android
     * does not tell.
     */
    private static Context currentApplication() {
        try {
            // A hidden platform method reached by reflection; any failure leaves context null and
            // the sensor silent.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void sample() {
        // Without the application context no sample is ever taken.
        if (context == null) {
            return;
        }

        // The battery broadcast is sticky: registering no receiver returns its last value.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return;
        }

        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // E.g. level 45 of scale 50 gives 90; integer division turns 1 of 3 into 33. Without a
        // scale the level is -1.
        int percent = scale > 0 ? 100 * level / scale : -1;

        // Missing extras stay -1 and are queued as such.
        String reading = percent + "/" + status + "/" + plugged;
        if (!reading.equals(lastReading)) {
            Map<String, Object> data = new HashMap<>(3);
            data.put("level", percent);
            data.put("status", status);
            data.put("plugged", plugged);
            getSdkContext().add(new Event(14, data));
            lastReading = reading;
        }
    }
}
