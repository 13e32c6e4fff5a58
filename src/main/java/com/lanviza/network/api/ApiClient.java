/*
 * Sends named calls to the service as multipart POSTs. Each public method fills a FormData, with
 * or without a file, and hands it to post. post queues a task on one static single-thread executor
 * that all ApiClient instances share, so requests from every client run one at a time in the order
 * they were queued. The task builds the whole body in memory, sends it, reads the answer and
 * passes each callback step through onMain. Because those posts go to the main looper in the order
 * they are made, onStart, then the result, then onFinish arrive in that order.
 */
package com.lanviza.network.api;

import android.os.Handler;
import android.os.Looper;

import com.lanviza.LogTags;
import com.lanviza.network.http.FormData;
import com.lanviza.network.http.ResponseCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Speaks to the LanviZa service at one address.
 *
 * Every call is one HTTPS POST to the address followed by the call's name (for example
 * "https://host/services/startSession"), with a multipart/form-data body: each field is a part,
 * each file a part with a filename. The service answers JSON. Requests run one after another on a
 * background thread; the callback gets onStart, then onSuccess(answer) for HTTP 200 or
 * onFailure(error, answer or null) otherwise, then onFinish, all on the main thread.
 */
public class ApiClient {

    /**
     * Both timeouts are in milliseconds: 15 s to connect and 30 s between reads of the answer.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * The thread is a daemon, so a waiting or running request does not keep the process alive on
     * its own.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "lanviza-api-client");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The address this client posts to.
     */
    public final String collector;

    public ApiClient(String url) {
        // The address is kept as given; post adds a '/' before the call name only when the address
        // does not already end with one.
        this.collector = url;
    }

    public void startSession(FormData formData, ResponseCallback callback) {
        post(collector, "startSession", formData, callback);
    }

    /**
     * Field: sessionToken. Answers the session's endpointAddress.
     */
    public void resumeSession(FormData formData, ResponseCallback callback) {
        post(collector, "resumeSession", formData, callback);
    }

    /**
     * Field: sessionToken.
     */
    public void closeSession(FormData formData, ResponseCallback callback) {
        post(collector, "closeSession", formData, callback);
    }

    /**
     * Fields: version, sessionToken, payload (the events batch as JSON text).
     */
    public void sendEvents(String version, String sessionToken, String payload, ResponseCallback callback) {
        sendEvents(version, sessionToken, collector, payload, callback);
    }

    /**
     * Sends the events to the given collector address instead of this client's.
     */
    public void sendEvents(String version, String sessionToken, String collector, String payload, ResponseCallback callback) {
        // FormData.add drops null values, so a null version, token or payload is left out of the
        // body rather than sent empty.
        FormData formData = new FormData();
        formData.add("version", version);
        formData.add("sessionToken", sessionToken);
        formData.add("payload", payload);
        post(collector, "sendEvents", formData, callback);
    }

    public void sendFeedback(FormData formData, ResponseCallback callback) {
        post(collector, "sendFeedback", formData, callback);
    }

    public void sendAnonymousFeedback(FormData formData, ResponseCallback callback) {
        post(collector, "sendAnonymousFeedback", formData, callback);
    }

    public void fetchDistributionStatus(FormData formData, ResponseCallback callback) {
        post(collector, "fetchDistributionStatus", formData, callback);
    }

    public void sendUserData(FormData formData, ResponseCallback callback) {
        post(collector, "sendUserData", formData, callback);
    }

    /**
     * The params are sent as fields, the JPEG as the file part "screenshot".
     */
    public void uploadScreenshot(Map params, byte[] image, ResponseCallback callback) {
        // FormData(Map) turns every key and value into a string. The image bytes are read once,
        // when the body is built on the executor thread, and go out under both the part name and
        // the filename "screenshot".
        FormData formData = new FormData(params);
        formData.addFile("screenshot", new ByteArrayInputStream(image));
        post(collector, "uploadScreenshot", formData, callback);
    }

    /**
     * Fields: version, sessionToken, viewNode (JSON text).
     */
    public void uploadViewNode(String version, String sessionToken, String viewNode, ResponseCallback callback) {
        FormData formData = new FormData();
        formData.add("version", version);
        formData.add("sessionToken", sessionToken);
        formData.add("viewNode", viewNode);
        post(collector, "uploadViewNode", formData, callback);
    }

    public void sendCrashReport(FormData formData, ResponseCallback callback) {
        post(collector, "sendCrashReport", formData, callback);
    }

    /**
     * Field sessionToken; the file is the part "file" under its own name. It is read when the
     * request is sent.
     */
    public void attachFile(String sessionToken, File file, ResponseCallback callback) {
        FormData formData = new FormData();
        formData.add("sessionToken", sessionToken);
        // The file is passed apart from the FormData, so it is opened only inside multipart on the
        // executor thread. A missing or unreadable file therefore reaches the callback as
        // onFailure with a null answer.
        post(collector, "attachFile", formData, file, callback);
    }

    private void post(String address, String call, FormData formData, ResponseCallback callback) {
        post(address, call, formData, null, callback);
    }

    private void post(final String address, final String call, final FormData formData, final File file, final ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                onMain(callback::onStart);
                HttpURLConnection connection = null;
                try {
                    // The boundary is "lanviza-" plus System.nanoTime(); nothing checks that it
                    // does not occur inside a field or file.
                    String boundary = "lanviza-" + System.nanoTime();
                    // The body is built before connecting so its length is known for fixed-length
                    // streaming. If this throws, connection is still null and the finally block
                    // skips disconnect.
                    byte[] body = multipart(boundary, formData, file);

                    String url = address.endsWith("/") ? address + call : address + "/" + call;
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    connection.setReadTimeout(READ_TIMEOUT_MS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("User-Agent", LogTags.agentName);
                    // With a fixed length the request carries a Content-Length and is not chunked;
                    // the number of bytes written must equal body.length.
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }

                    int status = connection.getResponseCode();
                    // For a status of 400 or more the answer comes from the error stream, which
                    // can be null when the service sent no body; the answer is then null.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    final String answer = in == null ? null : new String(readAll(in), StandardCharsets.UTF_8);
                    // Only 200 counts as success. Any other status, such as 201 or 304, goes to
                    // onFailure with an IOException naming the status and URL, plus whatever
                    // answer was read.
                    if (status == HttpURLConnection.HTTP_OK) {
                        onMain(() -> callback.onSuccess(answer));
                    } else {
                        final IOException error = new IOException("HTTP " + status + " from " + url);
                        onMain(() -> callback.onFailure(error, answer));
                    }
                } catch (final Throwable t) {
                    onMain(() -> callback.onFailure(t, null));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // onFinish is posted in finally, after any onSuccess or onFailure post, so it
                    // always runs last on the main thread.
                    onMain(callback::onFinish);
                }
            }
        });
    }

    /**
     * Parts are written in this order: text fields, then FormData file parts, then the extra file,
     * then the closing boundary ending in "--". Names and filenames are quoted as they are,
     * without escaping.
     */
    private static byte[] multipart(String boundary, FormData formData, File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : formData.getFields().entrySet()) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
            write(out, field.getValue());
            write(out, "\r\n");
        }
        for (Map.Entry<String, InputStream> part : formData.getFiles().entrySet()) {
            // A FormData file part uses its name as its filename too.
            writeFilePart(out, boundary, part.getKey(), part.getKey(), part.getValue());
        }
        if (file != null) {
            // The FileInputStream is closed by readAll once the file has been read.
            writeFilePart(out, boundary, "file", file.getName(), new FileInputStream(file));
        }
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void writeFilePart(ByteArrayOutputStream out, String boundary, String name, String fileName, InputStream in) throws IOException {
        write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n");
        // readAll reads the stream to its end and closes it, so each stream in a FormData serves a
        // single request.
        out.write(readAll(in));
        write(out, "\r\n");
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads in 8 KB chunks until read returns -1. The stream is closed even when a read fails, and
     * the exception then goes on to the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void onMain(Runnable runnable) {
        // A new Handler on the main looper is made for each post; posts from this one executor
        // thread keep their order.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
