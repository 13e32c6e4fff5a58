package com.lanviza.activities.ui.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lanviza.FeedbackOptions;

/* Contract skeleton: its area fills the bodies. */
public class FeedbackView extends FrameLayout {

    public FeedbackView(Context context, FeedbackOptions options, String email, Bitmap screenshot, FeedbackListener listener, int savedFeedbackCount, boolean screenshotEnabled) {
        super(context);
    }

    public EditText getMessageField() {
        return null;
    }

    public EditText getEmailField() {
        return null;
    }

    public Bitmap getScreenshot() {
        return null;
    }

    public boolean isScreenshotDisabled() {
        return false;
    }

    public boolean isLargeScreenshotVisible() {
        return false;
    }

    public void showLargeScreenshot() {
    }

    public void hideLargeScreenshot() {
    }

    public void hideScreenshot() {
    }

    public void focusMessage() {
    }

    public void focusEmail() {
    }

    public void onValidationFailed() {
    }
}
