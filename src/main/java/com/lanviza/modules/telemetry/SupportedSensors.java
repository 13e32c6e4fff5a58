package com.lanviza.modules.telemetry;

import com.lanviza.SessionSettings;

import java.util.List;

/**
 * The metric names this SDK can record, sent to the service with each start.
 */
public class SupportedSensors {

    /**
     * Returns the settings' list itself, so changes to it show here.
     */
    public List getNames() {
        return SessionSettings.supportedMetrics;
    }
}
