package com.lanviza.modules.telemetry;

import com.lanviza.telemetry.sensors.Sensor;

import java.util.TimerTask;

/* Contract skeleton: its area fills the bodies. */
public class SensorTask extends TimerTask {

    public void add(Sensor sensor) {
    }

    public boolean isPaused() {
        return false;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }

    @Override
    public void run() {
    }
}
