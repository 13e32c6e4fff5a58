package com.lanviza.network.api;

import com.lanviza.network.http.FormData;
import com.lanviza.network.http.ResponseCallback;

import java.io.File;
import java.util.Map;

/**
 * Speaks to the LanviZa service at one address. (Contract skeleton: the network area fills the
 * bodies.)
 */
public class ApiClient {

    /**
     * The address this client posts to.
     */
    public final String collector;

    public ApiClient(String url) {
        this.collector = url;
    }

    public void startSession(FormData formData, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void resumeSession(FormData formData, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void closeSession(FormData formData, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void sendEvents(String version, String sessionToken, String payload, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sends the events to the given collector address instead of this client's.
     */
    public void sendEvents(String version, String sessionToken, String collector, String payload, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void sendFeedback(FormData formData, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void sendAnonymousFeedback(FormData formData, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void fetchDistributionStatus(FormData formData, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void sendUserData(FormData formData, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void uploadScreenshot(Map params, byte[] image, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void uploadViewNode(String version, String sessionToken, String viewNode, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void sendCrashReport(FormData formData, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }

    public void attachFile(String sessionToken, File file, ResponseCallback callback) {
        throw new UnsupportedOperationException();
    }
}
