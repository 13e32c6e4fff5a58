package com.lanviza.activities.ui.feedback;

import android.view.View;

/**
 * What the feedback form's controls report to its activity.
 */
public interface FeedbackListener {

    void onSendClick(View v);

    void onCancelClick(View v);

    void onScreenshotClick(View v);

    /**
     * Reported by the enlarged screenshot's Close button; onScreenshotHide by Remove screenshot.
     */
    void onLargeScreenshotClose();

    void onScreenshotHide();
}
