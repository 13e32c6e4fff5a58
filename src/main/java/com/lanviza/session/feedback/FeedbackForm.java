package com.lanviza.session.feedback;

import android.content.Context;
import android.hardware.SensorManager;

import com.lanviza.FeedbackOptions;
import com.lanviza.core.SdkCore;
import com.lanviza.lifecycle.ActivityTracker;

/* Contract skeleton: its area fills the bodies. */
public class FeedbackForm {

    public FeedbackForm(ActivityTracker activityTracker, SdkCore sdk, Context context, SensorManager sensorManager) {
    }

    public void setOptions(FeedbackOptions options) {
    }

    public void show() {
    }

    public void dismiss() {
    }

    public void release() {
    }

    public void enableShakeGesture() {
    }

    public void onActivityPaused() {
    }

    public void onActivityResumed() {
    }
}
