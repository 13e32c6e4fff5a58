package com.lanviza.modules.screenshots;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lanviza.LogTags;
import com.lanviza.config.Settings;
import com.lanviza.core.SdkCore;
import com.lanviza.core.screenshot.ScreenshotCapture;
import com.lanviza.lifecycle.ActivityTracker;
import com.lanviza.network.api.NetworkUtils;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.session.Session;
import com.lanviza.upload.SdkContext;
import com.lanviza.util.ParamKeys;
import com.lanviza.util.ViewNode;
import com.lanviza.util.WindowViews;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Records the session's video: every screenshot interval it draws the app's windows on the main
 * thread, masks the secure views, and on its next run scales, compresses and uploads the image
 * to the session's endpoint. Runs on the session timer.
 */
public class ScreenshotTask extends TimerTask {

    /**
     * onScreenshotTooSlow is called on the main thread, and the slow image is then dropped.
     */
    public interface Listener {
        void onUploadSucceeded(int bytesSent);

        void onUploadFailed();

        void onScreenshotTooSlow(long timeToDraw);
    }

    /**
     * A draw that keeps the main thread longer than this, in milliseconds, is too slow.
     */
    private static final long MAX_DRAW_TIME = 500;

    /**
     * How long takeScreenshot waits for the main thread when called from another one.
     */
    private static final long MAIN_THREAD_TIMEOUT = 2000;

    /**
     * Solid black fill drawn over the bounds of every secure view.
     */
    private static final Paint MASK_PAINT = new Paint();

    static {
        MASK_PAINT.setColor(Color.BLACK);
        MASK_PAINT.setStyle(Paint.Style.FILL);
    }

    private final Settings settings;
    private final SdkCore sdk;
    private final ActivityTracker activityTracker;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean paused = false;
    private volatile boolean stopped = false;
    private volatile boolean capturing = false;
    /**
     * Drawn on the main thread, waiting for the next run to upload it.
     */
    private volatile Bitmap pendingBitmap;
    private volatile long pendingTimestamp;
    /**
     * lastCaptureTime and sequence are used only by run and upload, never from the main thread.
     */
    private long lastCaptureTime = 0;
    private int sequence = 0;

    public ScreenshotTask(SdkContext eventQueue, Settings settings, SdkCore sdk, ActivityTracker activityTracker, Listener listener) {
        this.settings = settings;
        this.sdk = sdk;
        this.activityTracker = activityTracker;
        this.listener = listener;
    }

    /**
     * The screen as it is now, secure views masked, at full size with the view tree of the topmost
     * window; null when nothing is shown or the main thread does not draw it in time. Draws on the
     * main thread, waiting for it when called from another one.
     */
    public static ScreenshotCapture takeScreenshot(SdkCore sdk) {
        final SecureViewRegistry secureViews = sdk.getSecureViewRegistry();
        // The body runs on the main thread, where views may be drawn.
        FutureTask<ScreenshotCapture> task = new FutureTask<>(() -> {
            View[] roots = WindowViews.getRootViews();
            Bitmap bitmap = roots == null ? null : draw(roots, secureViews);
            if (bitmap == null) {
                return null;
            }

            View top = null;
            // The last visible root in the array is taken as topmost.
            for (View root : roots) {
                if (root.getVisibility() == View.VISIBLE) {
                    top = root;
                }
            }
            return new ScreenshotCapture(bitmap, new ViewNode(top, secureViews));
        });

        try {
            // On the main thread the task runs inline; posting and then waiting would block the
            // very thread that must run it until the timeout.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
            } else {
                new Handler(Looper.getMainLooper()).post(task);
            }
            // On timeout null is returned, but the posted task may still draw later; its result is
            // then discarded.
            return task.get(MAIN_THREAD_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.w(LogTags.logTag, "Could not take a screenshot", e);
            return null;
        }
    }

    /**
     * Draws the visible root views at their places on screen into one bitmap and fills the secure
     * views in them with a solid color; null when no window is visible.
     */
    static Bitmap draw(View[] roots, SecureViewRegistry secureViews) {
        // The bitmap spans from the screen origin to the farthest right and bottom edge of any
        // visible root; e.g. a 1080x1920 window plus an 880x700 dialog at (100, 600) gives
        // 1080x1920.
        int width = 0;
        int height = 0;
        int[] location = new int[2];
        for (View root : roots) {
            if (root.getVisibility() == View.VISIBLE) {
                root.getLocationOnScreen(location);
                width = Math.max(width, location[0] + root.getWidth());
                height = Math.max(height, location[1] + root.getHeight());
            }
        }

        // No visible root, or only roots with no extent.
        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Roots are painted in array order, later ones over earlier ones.
        for (View root : roots) {
            if (root.getVisibility() == View.VISIBLE) {
                root.getLocationOnScreen(location);
                // save/restore keeps each root's translation off the next root and off mask, which
                // works in screen coordinates.
                canvas.save();
                canvas.translate(location[0], location[1]);
                root.draw(canvas);
                canvas.restore();
                // Masking after the root's own draw puts the fill over its content.
                mask(root, canvas, secureViews);
            }
        }
        return bitmap;
    }

    private static void mask(View view, Canvas canvas, SecureViewRegistry secureViews) {
        // Hidden and gone subtrees are neither drawn nor masked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (secureViews.isSecure(view)) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Screen coordinates equal bitmap coordinates because the bitmap starts at the screen
            // origin.
            canvas.drawRect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight(), MASK_PAINT);
            // The rectangle covers the whole secure view, so its children need no visit.
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mask(group.getChildAt(i), canvas, secureViews);
            }
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void stop() {
        stopped = true;
        // Clearing it keeps an image drawn before stop from being uploaded; a capture already
        // queued on the main thread checks stopped first.
        pendingBitmap = null;
        cancel();
    }

    /**
     * Uploads the image drawn since the last run, then asks the main thread for the next one once
     * the interval has passed. Nothing is taken or sent while paused, or while the settings
     * restrict uploads to Wi-Fi and Wi-Fi is off; nothing is taken without an active session or a
     * current activity.
     */
    @Override
    public void run() {
        // With "video-only-wifi", a drawn image waits here until Wi-Fi is back.
        if (paused || stopped || (settings.isNetworkRestricted() && !NetworkUtils.isWifiOn())) {
            return;
        }

        // Upload comes before asking for a new image, so each image is sent one run after it was
        // drawn.
        Bitmap bitmap = pendingBitmap;
        if (bitmap != null) {
            pendingBitmap = null;
            upload(bitmap, pendingTimestamp);
        }

        long now = System.currentTimeMillis();
        // capturing prevents a second request while one waits on the main thread; lastCaptureTime
        // marks the request, not the draw.
        if (capturing || now - lastCaptureTime < settings.getScreenshotInterval()) {
            return;
        }

        if (!sdk.isSessionActive()) {
            return;
        }

        final Activity activity = activityTracker.getCurrentActivity();
        if (activity == null) {
            return;
        }

        lastCaptureTime = now;
        // Set before posting and cleared in finally, so a capture that throws does not block later
        // ones.
        capturing = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    capture(activity);
                } finally {
                    capturing = false;
                }
            }
        });
    }

    private void capture(Activity activity) {
        if (stopped) {
            return;
        }

        View[] roots = WindowViews.getRootViews();
        // Without window roots, only the current activity's window is drawn.
        if (roots == null) {
            roots = new View[]{activity.getWindow().getDecorView()};
        }

        long start = System.currentTimeMillis();
        Bitmap bitmap = draw(roots, sdk.getSecureViewRegistry());
        long timeToDraw = System.currentTimeMillis() - start;

        // The image is dropped; the interval still counts from the request, so the next try waits
        // a full interval.
        if (timeToDraw > MAX_DRAW_TIME) {
            listener.onScreenshotTooSlow(timeToDraw);
            return;
        }

        // The timestamp is written before the bitmap: run reads the bitmap first, so seeing the
        // new bitmap implies seeing its timestamp.
        pendingTimestamp = start;
        pendingBitmap = bitmap;
    }

    /**
     * Scales by the settings' factor, compresses to JPEG at their quality and uploads.
     */
    private void upload(Bitmap bitmap, long timestamp) {
        Session session = sdk.getSession();
        // Without an active session or endpoint the image is dropped; run has already cleared
        // pendingBitmap.
        if (!sdk.isSessionActive() || session.getEndpoint() == null) {
            return;
        }

        float scale = settings.getScreenshotScale();
        // E.g. 1080x1920 at scale 0.5 gives 540x960; Math.max keeps each side at least 1 pixel, as
        // a zero size is rejected.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)),
                true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, settings.getScreenshotQuality(), out);
        final byte[] bytes = out.toByteArray();

        Map<String, String> params = new HashMap<>(8);
        params.put("sessionToken", session.getToken());
        params.put("timestamp", String.valueOf(timestamp));
        // seq counts upload attempts from 0 and advances even when the upload then fails.
        params.put("seq", String.valueOf(sequence++));
        params.put("type", String.valueOf(0));
        params.put(ParamKeys.SERVER_SDK_NAME, sdk.getServerSdkName());

        session.getEndpoint().uploadScreenshot(params, bytes, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                listener.onUploadSucceeded(bytes.length);
            }

            @Override
            public void onFailure(Throwable throwable, String response) {
                listener.onUploadFailed();
            }
        });
    }
}
