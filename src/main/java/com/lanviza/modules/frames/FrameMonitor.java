package com.lanviza.modules.frames;

import com.lanviza.core.SdkCore;
import com.lanviza.lifecycle.Module;

/**
 * A module the controller registers; it needs none of the hooks yet.
 */
public class FrameMonitor extends Module {

    /**
     * Takes the core like the other modules but keeps nothing from it.
     */
    public FrameMonitor(SdkCore sdk) {
    }
}
