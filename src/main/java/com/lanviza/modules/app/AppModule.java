package com.lanviza.modules.app;

import com.lanviza.core.SdkCore;
import com.lanviza.lifecycle.Module;

import java.io.File;

/* Contract skeleton: its area fills the bodies. */
public class AppModule extends Module {

    public AppModule(SdkCore sdk) {
    }

    @Override
    public void onReportFile(File file) {
    }
}
