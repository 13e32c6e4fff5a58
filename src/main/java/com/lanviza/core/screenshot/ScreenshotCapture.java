package com.lanviza.core.screenshot;

import android.graphics.Bitmap;

import com.lanviza.util.ViewNode;

/**
 * One captured screen: its image and the view tree it was drawn from.
 */
public class ScreenshotCapture {

    private final Bitmap bitmap;
    private final ViewNode viewNode;

    /**
     * Both are kept as given, so the image stays paired with the view tree it was drawn from.
     */
    public ScreenshotCapture(Bitmap bitmap, ViewNode viewNode) {
        this.bitmap = bitmap;
        this.viewNode = viewNode;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ViewNode getViewNode() {
        return viewNode;
    }
}
