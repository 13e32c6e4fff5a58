package com.lanviza.util;

import android.view.View;

/* Contract skeleton: its area fills the bodies. */
public class WindowViews {

    public static View[] getRootViews() {
        return null;
    }
}
