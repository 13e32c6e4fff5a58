package com.lanviza.util;

import android.app.Activity;

public class ActivityHelper {

    /**
     * Gives the SDK's activities the device's light theme without an action bar.
     */
    public static void setup(Activity activity) {
        // This has to run before the activity sets its content view, or the theme does not apply.
        activity.setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
    }
}
