package com.lanviza.crash;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.UploadCallback;
import com.lanviza.network.http.FormData;
import com.lanviza.util.FileHasher;
import com.lanviza.util.PrefixFileFilter;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends crash reports to the service. Each report is saved to a file first, since the crashing
 * process may die before the upload ends; the file is deleted once the service has it, and the
 * files left behind are sent again at the next start.
 */
public class CrashReporter {

    private static final String FILE_PREFIX = "lanviza-crash";

    private final ApiClient apiClient;
    private final String filesDir;

    public CrashReporter(ApiClient apiClient, String filesDir) {
        this.apiClient = apiClient;
        this.filesDir = filesDir;
    }

    /**
     * Saves the report, named "lanviza-crash.<timestamp>" and holding its fields as JSON with the
     * session token (none before a session started), then sends it.
     */
    public void report(String sessionToken, Map params) {
        // A copy, so adding sessionToken leaves the caller's map unchanged.
        Map fields = new HashMap(params);
        fields.put("sessionToken", sessionToken);

        File file = new File(filesDir + "/" + FILE_PREFIX + "." + System.currentTimeMillis());
        // Written before sending, so the report survives if the process dies during the upload.
        FileHasher.writeString(file, new JSONObject(fields).toString());

        send(file);
    }

    /**
     * Sends the reports saved by earlier runs.
     */
    public void sendPendingReports() {
        // Without a files directory there are no saved reports to look for.
        if (filesDir == null) {
            return;
        }

        File[] files = new File(filesDir).listFiles(new PrefixFileFilter(FILE_PREFIX));
        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) {
            return;
        }

        for (File file : files) {
            send(file);
        }
    }

    private void send(File file) {
        try {
            JSONObject json = new JSONObject(FileHasher.readString(file));
            FormData formData = new FormData();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                formData.add(key, json.getString(key));
            }

            // The file's path goes with the callback, so the file can be deleted once the service
            // has the report.
            apiClient.sendCrashReport(formData, new UploadCallback(file.getAbsolutePath()));
        } catch (Exception e) {
            // A file that cannot be read or parsed is logged and left in place, so the next
            // sendPendingReports tries it again.
            Log.e(LogTags.logTag, "Could not send the crash report " + file.getName(), e);
        }
    }
}
