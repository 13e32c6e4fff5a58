/*
 * Tests what a session captures from a laid-out activity: uploaded screenshots, a direct
 * screenshot with its view tree, touch events and attached files. setUp builds a FrameLayout with
 * three 100x100 views, red, green and blue. It hides the red one by reference and the blue one by
 * id 77, leaving green visible. Tests compare the pixel at each view's centre, scaled to the image
 * size, against those colours, and read back what the stub stored for a session. Native graphics
 * mode makes the views draw real pixels.
 */
package com.lanviza.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanviza.LanviZa;
import com.lanviza.TestHost;
import com.lanviza.core.SdkCore;
import com.lanviza.core.screenshot.ScreenshotCapture;
import com.lanviza.modules.screenshots.ScreenshotTask;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.ApiClientFactory;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.session.SessionController;
import com.lanviza.stub.StubService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** What a session captures from the running app: video, touches and attached files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionCaptureTest {

    /**
     * Raw bytes of each screenshot upload, kept by the wrapping ApiClient in the video test.
     */
    private final List<byte[]> uploads = new CopyOnWriteArrayList<>();
    private StubService stub;
    private SessionController controller;
    private Activity activity;
    private View secret;
    private View open;
    private View secretById;

    @Before
    public void setUp() throws Exception {
        TestHost.resetLanviZa();
        stub = TestHost.startStub();
        LanviZa.setServerEndpoint(stub.address());
        // Read after setServerEndpoint, so the test holds the controller its sessions run on.
        controller = TestHost.controller();

        activity = TestHost.launchActivity();
        FrameLayout root = new FrameLayout(activity);
        secret = add(root, Color.RED, 0, 0);
        open = add(root, Color.GREEN, 150, 0);
        secretById = add(root, Color.BLUE, 0, 150);
        secretById.setId(77);
        activity.setContentView(root);
        // Idling lays the views out before they are hidden and before their screen positions are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        LanviZa.hideView(secret);
        LanviZa.hideView(77);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.resetLanviZa();
        stub.stop();
    }

    private static View add(FrameLayout root, int color, int left, int top) {
        View view = new View(root.getContext());
        view.setBackgroundColor(color);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        params.setMargins(left, top, 0, 0);
        root.addView(view, params);
        return view;
    }

    private static int[] center(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A view's centre on screen, 50 being half its 100-pixel size.
        return new int[]{at[0] + 50, at[1] + 50};
    }

    private static int pixel(Bitmap image, View view, float scale) {
        // Scales the centre into an image smaller than the screen, e.g. 0.5 for the low-quality
        // upload.
        return image.getPixel((int) (center(view)[0] * scale), (int) (center(view)[1] * scale));
    }

    private String begin() throws Exception {
        int sessions = stub.sessionTokens().size();
        LanviZa.begin(activity, TestHost.APP_TOKEN);
        TestHost.waitFor("session", () -> stub.sessionTokens().size() > sessions && LanviZa.getSessionUrl() != null);
        return stub.sessionTokens().get(sessions);
    }

    @Test
    public void videoReachesTheServiceScaledCompressedAndMaskedUntilDisabled() throws Exception {
        stub.setOptions("video");
        // Records always, at low quality.
        LanviZa.enableVideo("always", "low", 2f);
        // Wraps the client so each uploaded image is kept while still reaching the stub.
        controller.setEndpointFactory(new ApiClientFactory() {
            @Override
            public ApiClient create(String url) {
                return new ApiClient(url) {
                    @Override
                    public void uploadScreenshot(Map params, byte[] image, ResponseCallback callback) {
                        uploads.add(image);
                        super.uploadScreenshot(params, image, callback);
                    }
                };
            }
        });
        String token = begin();

        TestHost.waitFor("screenshot", () -> TestHost.record(stub, token).optJSONArray("screenshots").length() > 0);
        JSONObject sent = TestHost.record(stub, token).getJSONArray("screenshots").getJSONObject(0);
        // The stub recorded the upload under this session with the same byte count the client
        // sent.
        assertEquals(token + " " + uploads.get(0).length, sent.getString("sessionToken") + " " + sent.getInt("bytes"));

        // "low": half the screen's 320x470, JPEG quality 50, whose first quantizer is 16
        Bitmap image = BitmapFactory.decodeByteArray(uploads.get(0), 0, uploads.get(0).length);
        assertEquals("160x235", image.getWidth() + "x" + image.getHeight());
        assertEquals(16, firstQuantizer(uploads.get(0)));
        // The hidden red and blue views come out dark and the visible green one does not; the
        // loose bounds allow for JPEG loss.
        assertTrue(Color.red(pixel(image, secret, 0.5f)) < 40 && Color.blue(pixel(image, secretById, 0.5f)) < 40);
        assertTrue(Color.green(pixel(image, open, 0.5f)) > 200);

        LanviZa.disableVideo();
        LanviZa.stop();
        // After disableVideo the next session sends events but no screenshots; each poll flushes
        // so queued events leave.
        String next = begin();
        TestHost.waitFor("events", () -> {
            controller.flush();
            return !TestHost.events(stub, next).isEmpty();
        });
        assertEquals(0, TestHost.record(stub, next).getJSONArray("screenshots").length());
    }

    private static int firstQuantizer(byte[] jpeg) {
        // a DQT segment: marker, length, table id, then the first of its 64 values
        for (int i = 0; i + 5 < jpeg.length; i++) {
            // 0xFF 0xDB starts a quantization table; the loop bound keeps i + 5 inside the array.
            if ((jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) == 0xdb) {
                return jpeg[i + 5] & 0xff;
            }
        }
        // -1 when the image has no such table.
        return -1;
    }

    @Test
    public void takeScreenshotMasksSecureViewsAndDescribesThem() throws Exception {
        Field field = SessionController.class.getDeclaredField("sessionProvider");
        field.setAccessible(true);

        // sessionProvider is private, so it is read by reflection to call takeScreenshot directly,
        // with no session started.
        ScreenshotCapture capture = ScreenshotTask.takeScreenshot((SdkCore) field.get(controller));

        Bitmap image = capture.getBitmap();
        // Full screen size, unscaled, so pixels are checked at scale 1.
        assertEquals("320x470", image.getWidth() + "x" + image.getHeight());
        assertEquals(Color.BLACK, pixel(image, secret, 1));
        assertEquals(Color.BLACK, pixel(image, secretById, 1));
        assertEquals(Color.GREEN, pixel(image, open, 1));
        String tree = new JSONObject(capture.getViewNode().toString()).toString();
        // The node for id 77 gives its top-left, x 0 and y its centre minus 50, and is flagged
        // secure, with no children.
        assertTrue(tree, tree.contains("\"id\":77,\"x\":0,\"y\":" + (center(secretById)[1] - 50)
                + ",\"width\":100,\"height\":100,\"visible\":true,\"secure\":true,\"children\":[]"));
    }

    @Test
    public void touchesAndAttachedFilesReachTheSession() throws Exception {
        String token = begin();
        // begin replaces the window callback with the touch tracker, and the test waits for that
        // before sending touches.
        TestHost.waitFor("touch tracker", () -> activity.getWindow().getCallback() != activity);
        for (View view : new View[]{open, secret}) {
            // Only ACTION_DOWN is sent, at each view's centre.
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, center(view)[0], center(view)[1], 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(down);
        }
        File file = new File(activity.getFilesDir(), "notes.txt");
        // Twelve bytes, the size expected in the file record.
        Files.write(file.toPath(), "twelve bytes".getBytes());
        LanviZa.attachFile(file);

        TestHost.waitFor("touches and file", () -> {
            // Flushing on each poll sends the touch events queued since the last try.
            controller.flush();
            return TestHost.record(stub, token).optJSONArray("files").length() > 0
                    && TestHost.events(stub, token).stream().filter(e -> e.optInt("type") == 29).count() == 2;
        });

        List<JSONObject> touches = TestHost.events(stub, token).stream().filter(e -> e.optInt("type") == 29)
                .map(e -> e.optJSONObject("data")).collect(Collectors.toList());
        JSONObject touch = touches.get(0);
        // The first touch carries its place, the View class and id -1, the id of a view never
        // given one.
        assertEquals("down " + center(open)[0] + "," + center(open)[1] + " " + View.class.getName() + " -1",
                touch.optString("action") + " " + touch.optInt("x") + "," + touch.optInt("y") + " " + touch.optString("class") + " " + touch.optInt("id"));
        // inside a hidden view: no place and no view
        assertEquals(2, touches.get(1).length());
        assertEquals("down true", touches.get(1).optString("action") + " " + touches.get(1).optBoolean("secure"));
        assertEquals("{\"name\":\"notes.txt\",\"bytes\":12}", TestHost.record(stub, token).getJSONArray("files").get(0).toString());
    }
}
