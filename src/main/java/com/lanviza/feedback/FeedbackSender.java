/*
 * Stores user feedback as files in a given directory and later uploads and counts them.
 * saveFeedback writes the map as JSON to "lanviza-feedback.data.<timestamp>" and an optional PNG
 * to "lanviza-feedback.screenshot.<timestamp>". sendFeedback lists every file with the shared
 * prefix, rebuilds a form from each data file, and attaches the screenshot whose name ends in the
 * same timestamp. The presence of a session token picks either the session or the anonymous upload
 * call. The file names are the only link between a data file and its screenshot, so both methods
 * must keep the same naming.
 */
package com.lanviza.feedback;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.network.http.FormData;
import com.lanviza.network.api.UploadCallback;
import com.lanviza.network.api.ApiClient;
import com.lanviza.util.FileHasher;
import com.lanviza.util.PrefixFileFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackSender {



    /**
     * Saves the feedback to a file
     */
    public static void saveFeedback(Map map, byte[] pngBytes, String path) {
        // One timestamp names both files, which is how sendFeedback later pairs the screenshot
        // with its data.
        long timestamp = System.currentTimeMillis();
        File feedbackFile = new File(path + "/" + "lanviza-feedback" + "." + "data" + "." + timestamp);
        // getBytes without a charset uses the platform default encoding.
        FileHasher.writeBytes(feedbackFile, new JSONObject(map).toString().getBytes());

        // also save the screenshot if feedback includes one
        if (pngBytes != null) {
            File pngFile = new File(path + "/" + "lanviza-feedback" + "." + "screenshot" + "." + timestamp);
            FileHasher.writeBytes(pngFile, pngBytes);
        }
    }

    /**
     * Uploads stored feedback
     */
    public static void sendFeedback(String path, ApiClient apiClient) {
        // List all feedback files found in internal directory
        String[] feedbackFiles = listFeedbackFiles(path);
        if (feedbackFiles == null) {
            // avoid iterating over null
            return;
        }
        // Screenshot files also appear in this listing but fail the data check below; they are
        // sent only with their data file.
        for (String name : feedbackFiles) {
            try {
                Log.v(LogTags.logTag, "Sending " + name);
                File feedbackFile = new File(path + "/" + name);
                if (name.contains("lanviza-feedback" + "." + "data" + ".")) {
                    //read the file name, and extract the feedback id from the file name
                    final String feedbackId = extractFeedbackId(feedbackFile);
                    final String dataInFile = FileHasher.readString(feedbackFile);
                    logInfo("Read this from file: '" + dataInFile + "'");
                    // load all the required fields
                    FormData formData = new FormData();
                    JSONObject json = new JSONObject(dataInFile);
                    Iterator<String> iterJson = json.keys();
                    // Every top-level key of the stored JSON becomes one form field.
                    while (iterJson.hasNext()) {
                        String nextKey = iterJson.next();
                        formData.add(nextKey, json.getString(nextKey));
                    }
                    //do we need to add the screenshot to the request?
                    File pngFile = new File(path + "/" + "lanviza-feedback" + "." + "screenshot" + "." + feedbackId);
                    // Without a matching screenshot file the feedback is sent with form fields
                    // only.
                    if (pngFile.exists()) {
                        byte[] imageBytes = FileHasher.readBytes(pngFile);
                        if (imageBytes != null) {
                            formData.addFile("screenshot", new ByteArrayInputStream(imageBytes));
                        }
                    }
                    //if it has a session token send feedback for that session
                    if (json.has("sessionToken")) {
                        logInfo("Sending feedback with sessionToken " + json.getString("sessionToken"));
                        // The callback gets both paths, the screenshot path even when that file
                        // does not exist.
                        apiClient.sendFeedback(formData, new UploadCallback(feedbackFile.getAbsolutePath(), pngFile.getAbsolutePath()));
                    } else {
                        //if it does not have sessionToken this is "anonymous feedback"
                        logInfo("Sending anonymous feedback");
                        apiClient.sendAnonymousFeedback(formData, new UploadCallback(feedbackFile.getAbsolutePath(), pngFile.getAbsolutePath()));
                    }
                }
            } catch (Exception e) {
                // A failure on one file is logged and the loop moves on to the next file.
                logError("Could not read stack feedback data from " + name, e);
            }
        }
    }


    /**
     * Returns the number of previously saved feedback entries in the path
     */
    public static int countFeedback(String path) {
        String[] feedbackFiles = listFeedbackFiles(path);
        if (feedbackFiles == null) {
            // avoid iterating over null
            return 0;
        }
        int numFiles = 0;
        for (String file : feedbackFiles) {
            // Only data files are counted, e.g. data.1, screenshot.1 and data.2 give 2.
            if (file.contains(".data.")) {
                numFiles++;
            }
        }

        return numFiles;
    }

    //Methods for managing files
    private static String[] listFeedbackFiles(String path) {
        Log.v(LogTags.logTag, "Absolute path: " + path);
        // A null path, an empty directory and a listing error all return null, which both callers
        // treat as nothing to do.
        if (path == null) {
            return null;
        }
        try {
            File absPath = new File(path + "/");
            String[] feedbackFiles = absPath.list(new PrefixFileFilter("lanviza-feedback"));
            if (feedbackFiles != null && feedbackFiles.length > 0) {
                logInfo("Found " + feedbackFiles.length + " feedback");
            } else {
                logInfo("No previous feedback found");
                return null;
            }
            return feedbackFiles;
        } catch (Exception e) {
            logError("Can't send old feedback", e);
        }
        return null;
    }

    private static String extractFeedbackId(File feedbackFile) {
        String fileName = feedbackFile.getName();
        try {
            // With no dot, lastIndexOf gives -1, so substring(0) returns the whole name.
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {
            return "";
        }
    }

    private static void logInfo(String msg) {
        Log.v(LogTags.logTag, msg);
    }

    private static void logError(String msg, Throwable throwable) {
        Log.e(LogTags.logTag, msg, throwable);
    }
}
