package com.lanviza.telemetry.sensors;

import com.lanviza.upload.SdkContext;

/**
 * A source of metric events; SensorTask calls sample() once a second.
 */
public abstract class Sensor {

    /**
     * Every sensor keeps the SdkContext it was made with, and getSdkContext returns it.
     */
    private final SdkContext sdkContext;

    public Sensor(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    public SdkContext getSdkContext() {
        return sdkContext;
    }

    /**
     * Called once a second; it runs on whatever thread SensorTask uses.
     */
    public abstract void sample();
}
