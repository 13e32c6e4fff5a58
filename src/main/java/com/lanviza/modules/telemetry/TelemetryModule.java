package com.lanviza.modules.telemetry;

import com.lanviza.core.SdkCore;
import com.lanviza.lifecycle.Module;

/**
 * A module the controller registers; it needs none of the hooks yet.
 */
public class TelemetryModule extends Module {

    /**
     * Keeps nothing from the SDK core; the module holds no state.
     */
    public TelemetryModule(SdkCore sdk) {
    }
}
