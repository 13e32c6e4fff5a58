package com.lanviza.modules.screenshots;

import android.view.View;

/* Contract skeleton: its area fills the bodies. */
public class SecureViewRegistry {

    public void addSecureView(View view) {
    }

    public void addSecureViewId(Integer viewId) {
    }
}
