package com.lanviza.network.http;

/**
 * Answer of one request, delivered on the main thread: onStart, then onSuccess with the service's
 * answer or onFailure, then onFinish. Subclasses override what they need.
 */
public class ResponseCallback {

    /**
     * Every method does nothing by default, so a plain instance ignores the answer.
     */
    public void onStart() {
    }

    public void onSuccess(String response) {
    }

    public void onFailure(Throwable throwable, String response) {
    }

    public void onFinish() {
    }
}
