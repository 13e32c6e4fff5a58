package com.lanviza.modules.telemetry;

import java.util.List;

/* Contract skeleton: its area fills the bodies. */
public class SupportedSensors {

    public List getNames() {
        return null;
    }
}
