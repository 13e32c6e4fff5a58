/*
 * Saves a screenshot, its upload parameters and its view node as files when a report happens, and
 * uploads any such saved files on the next start. All three files share the suffix "<session
 * token>.<timestamp>" and differ only in prefix, so sendLastScreenshot finds the companions of
 * each screenshot by swapping the prefix. The stored params keep the collector, which chooses the
 * API client for the upload, and the shared sequence value ties the uploaded screenshot to its
 * stored view node.
 */
package com.lanviza.recovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.SdkCore;
import com.lanviza.core.screenshot.ScreenshotCapture;
import com.lanviza.config.Settings;
import com.lanviza.events.Event;
import com.lanviza.lifecycle.Module;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.UploadCallback;
import com.lanviza.util.FileHasher;
import com.lanviza.util.PrefixFileFilter;
import com.lanviza.util.ParamKeys;
import com.lanviza.util.ViewNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastScreenshotHandler extends Module {

    private final SdkCore sdk;
    /**
     * Written into the stored view node event and again into the upload params so the two carry
     * the same seq; the shown code never changes it.
     */
    private String sequence = "1000000";

    public LastScreenshotHandler(SdkCore sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onStart(Context context) {
        sendLastScreenshot();
    }

    @Override
    public void onReport(Context context, ScreenshotCapture screenshotCapture) {
        saveLastScreenshot(screenshotCapture);
    }

    /**
     * Checks if there are any stored screenshots.
     * If there are, it uploads them, together with their params and a viewNode
     */
    void sendLastScreenshot() {
        // An empty listing gives an empty array rather than null, so the loop needs no null check.
        String[] screenshots = findLastScreenshots();
        for (String name : screenshots) {
            try {
                Log.v(LogTags.logTag, "Sending " + name);
                final File screenshotFile = new File(sdk.getFilesDir() + "/" + name);
                final byte[] screenshotBytes = FileHasher.readBytes(screenshotFile);

                // E.g. "lanviza-last-screenshot.T.42" maps to "lanviza-screenshot-params.T.42".
                final String paramsName = name.replace("lanviza-last-screenshot", "lanviza-screenshot-params");
                final String paramsPath = sdk.getFilesDir() + "/" + paramsName;
                final Map screenshotParams = (Map) FileHasher.readObject(paramsPath);

                if (!screenshotParams.containsKey("collector")) {
                    return; // no collector stored; stop sending
                }

                final String collector = (String) screenshotParams.get("collector");
                // The collector only picks the endpoint, so it is taken out before the params are
                // sent as screenshot fields.
                screenshotParams.remove("collector");

                final ApiClient apiClient = sdk.getApiClientFactory().create(collector);

                final String viewNodeName = name.replace("lanviza-last-screenshot", "lanviza-last-viewnode");
                final String viewNodePath = sdk.getFilesDir() + "/" + viewNodeName;
                try {
                    String viewNodeData = FileHasher.readString(new File(viewNodePath));
                    apiClient.uploadViewNode(LogTags.buildId, (String) screenshotParams.get("sessionToken"), viewNodeData, new UploadCallback(viewNodePath));
                } catch (Exception e) {
                    logError("Can't find a viewNode " + viewNodePath, e);
                }

                // match the seq param of the stored viewNode
                screenshotParams.put("seq", sequence);

                // The callback gets the screenshot and params paths; the view node path went to
                // its own callback.
                apiClient.uploadScreenshot(screenshotParams, screenshotBytes, new UploadCallback(screenshotFile.getAbsolutePath(), paramsPath));
            } catch (Exception e) {
                // A failure on one screenshot is logged and the loop goes on to the next one.
                logError("Could not send last screenshot data from " + name, e);
            }
        }
    }

    private String[] findLastScreenshots() {
        String[] screenshots = new String[0];
        String absPath = sdk.getFilesDir();
        Log.v(LogTags.logTag, "Absolute path: " + absPath);
        if (absPath == null) {
            return screenshots;
        }
        try {
            File path = new File(absPath + "/");
            screenshots = path.list(new PrefixFileFilter("lanviza-last-screenshot"));
            if (screenshots != null && screenshots.length > 0) {
                logInfo("Found " + screenshots.length + " screenshots");
            } else {
                logInfo("No previous screenshot found");
                return new String[0];
            }
        } catch (Exception e) {
            logError("Can't send old screenshot", e);
        }

        return screenshots;
    }

    /**
     * Stores the last screenshot and the viewNode of it in a file
     */
    void saveLastScreenshot(ScreenshotCapture screenshotCapture) {
        if (screenshotCapture == null){
            return;
        }
        // Without an active session there is no token or collector to name and address the files,
        // so nothing is saved.
        if (!sdk.isSessionActive()) {
            logInfo("SaveLastScreenshot can't work, no valid session");
            return;
        }

        if (!sdk.getSettings().isScreenshotsEnabled()) {
            logInfo("SaveLastScreenshot can't work, video is disabled");
            return;
        }

        long timestamp = System.currentTimeMillis();
        Bitmap bitmap = screenshotCapture.getBitmap();
        ViewNode viewNode = screenshotCapture.getViewNode();

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.reset();

        final Settings settings = sdk.getSettings();
        int q = settings.getScreenshotQuality();
        // Both sides scale by the same factor and are cut to int, e.g. 1080x1920 at 0.5 gives
        // 540x960.
        bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (int) (bitmap.getWidth() * settings.getScreenshotScale()),
                (int) (bitmap.getHeight() * settings.getScreenshotScale()),
                true);
        // Quality comes from settings and is passed straight to JPEG compression.
        bitmap.compress(Bitmap.CompressFormat.JPEG, q, out);
        byte[] screenshotData = out.toByteArray();

        // The token and timestamp in this name are reused below for the params and view node
        // files; changing any one of the three names breaks the prefix swap in sendLastScreenshot.
        File screenshotFile = new File(sdk.getFilesDir() + "/" + "lanviza-last-screenshot" + "." + sdk.getSession().getToken() + "." + timestamp);
        FileHasher.writeBytes(screenshotFile, screenshotData);

        Map<String, String> paramsMap = new HashMap<>(8);
        paramsMap.put("sessionToken", sdk.getSession().getToken());
        // This is a second clock read, so it can differ slightly from the timestamp in the file
        // names.
        paramsMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        String serverSdkName = sdk.getServerSdkName() != null ? sdk.getServerSdkName() : "NONE";
        paramsMap.put(ParamKeys.SERVER_SDK_NAME, serverSdkName);
        paramsMap.put("type", String.valueOf(0));
        // Stored so the upload after a restart goes to the same collector as this session.
        paramsMap.put("collector", sdk.getSession().getEndpoint().collector);

        File paramsFile = new File(sdk.getFilesDir() + "/" + "lanviza-screenshot-params" + "." + sdk.getSession().getToken() + "." + timestamp);

        FileHasher.writeObject(paramsFile, paramsMap);

        if (viewNode != null) {
            try {
                File viewNodeFile = new File(sdk.getFilesDir() + "/" + "lanviza-last-viewnode" + "." + sdk.getSession().getToken() + "." + timestamp);
                Map<String, Object> params = new HashMap<String, Object>(2);
                params.put("seq", sequence);
                params.put("viewNode", viewNode);
                // The view node is stored as an "events" array holding one event, along with the
                // same seq as the screenshot params.
                Event eventObj = new Event(23, params);
                JSONArray events = new JSONArray();
                events.put(eventObj.toJson());
                JSONObject metrics = new JSONObject();
                metrics.put("events", events);

                FileHasher.writeString(viewNodeFile, metrics.toString());
            } catch (Throwable t) {
                // do nothing
            }
        }
    }

    private static void logInfo(String msg) {
        Log.v(LogTags.logTag, msg);
    }

    private static void logError(String msg, Throwable throwable) {
        Log.e(LogTags.logTag, msg, throwable);
    }
}
