package com.lanviza.session;

import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.ApiClientFactory;

import java.util.Timer;

/**
 * One session with the LanviZa service. It has no token until the service answers the start
 * request; events queued before that are kept under ANONYMOUS_TOKEN.
 */
public class Session {

    /**
     * Token of events written before any session started: "anonymous-" and the start time of this
     * process in milliseconds.
     */
    public static final String ANONYMOUS_TOKEN = "anonymous-" + System.currentTimeMillis();

    private String token;
    /**
     * Null until setUrl is called. Start does not set it.
     */
    private String url;
    private ApiClient endpoint;
    private Timer timer;
    /**
     * Assumed available until setNetworkAvailable says otherwise.
     */
    private boolean networkAvailable = true;

    /**
     * Called with the start answer: the session's token, and the endpoint that takes its uploads.
     */
    public void start(String token, ApiClientFactory factory, String endpointAddress) {
        // Token, endpoint and timer are all null until start is called.
        this.token = token;
        this.endpoint = factory.create(endpointAddress);
        // Each start makes a new timer with its own thread, named "lanviza-session-timer".
        this.timer = new Timer("lanviza-session-timer");
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ApiClient getEndpoint() {
        return endpoint;
    }

    public Timer getTimer() {
        return timer;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }
}
