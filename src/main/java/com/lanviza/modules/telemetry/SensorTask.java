package com.lanviza.modules.telemetry;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.telemetry.sensors.Sensor;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Samples every added sensor each time it runs, unless paused. The controller schedules it once a
 * second on the session timer.
 */
public class SensorTask extends TimerTask {

    /**
     * Copy-on-write lets sensors be added while a run iterates; one added mid-run is first sampled
     * on the next run.
     */
    private final List<Sensor> sensors = new CopyOnWriteArrayList<>();
    private volatile boolean paused = false;

    public void add(Sensor sensor) {
        sensors.add(sensor);
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Cancels the task; a run already under way finishes.
     */
    public void stop() {
        // A cancelled TimerTask cannot be scheduled again, so resume does not undo this.
        cancel();
    }

    @Override
    public void run() {
        // Samples skipped while paused are not made up later.
        if (paused) {
            return;
        }

        for (Sensor sensor : sensors) {
            // A sensor that throws would end the session timer and every task on it, so it only
            // loses this sample.
            try {
                sensor.sample();
            } catch (Throwable t) {
                Log.v(LogTags.logTag, "Sensor " + sensor + " failed", t);
            }
        }
    }
}
