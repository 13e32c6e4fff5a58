package com.lanviza.modules.tracking;

import com.lanviza.core.SdkCore;
import com.lanviza.lifecycle.Module;

/**
 * A module the controller registers; it needs none of the hooks yet.
 */
public class TrackingModule extends Module {

    public TrackingModule(SdkCore sdk) {
    }
}
