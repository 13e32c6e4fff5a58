package com.lanviza.stub;

import java.util.List;

/**
 * Stand-in for the LanviZa service (contract skeleton: the network area writes it).
 *
 * In-process API used by the tests; `java stubs/com/lanviza/stub/StubService.java <port> <appToken>...`
 * runs it alone.
 *
 * record(token) / GET of the session URL answers one JSON object:
 * {"token", "appToken", "start": {form fields of the start request},
 *  "batches": [each events payload as sent, {"events": [...], "collector": ...}],
 *  "feedback": [{form fields, "screenshotBytes": n}], "screenshots": [{params, "bytes": n}],
 *  "viewNodes": [payload], "userData": [{fields}], "crashReports": [{fields}],
 *  "files": [{"name", "bytes"}], "closed": bool}
 */
public final class StubService {

    /** Starts on the port (0: a free one), serving HTTPS with stubs/stub-keystore.p12. */
    public static StubService start(int port) throws Exception {
        throw new UnsupportedOperationException();
    }

    /** "localhost:port", what LanviZa.setServerEndpoint takes. */
    public String address() {
        throw new UnsupportedOperationException();
    }

    public void stop() {
        throw new UnsupportedOperationException();
    }

    /** An app token the service knows; starts with other tokens fail with code 107. */
    public void addAppToken(String appToken) {
        throw new UnsupportedOperationException();
    }

    /** Comma-separated feature names sent as "options" with every start answer. */
    public void setOptions(String features) {
        throw new UnsupportedOperationException();
    }

    /** Offers a newer version: starts of apps with a lower version code get code 101; the APK is served. */
    public void offerVersion(String versionName, int versionCode, byte[] apk) {
        throw new UnsupportedOperationException();
    }

    /** Sends every start to another address with code 122 (expires: "yyyy-MM-dd" or null). */
    public void redirectTo(String endpointHost, String expires) {
        throw new UnsupportedOperationException();
    }

    /** What fetchDistributionStatus answers. */
    public void setDistribution(String status, String autoUpdateDownloadUrl) {
        throw new UnsupportedOperationException();
    }

    /** Tokens of the sessions started or resumed here, in order. */
    public List<String> sessionTokens() {
        throw new UnsupportedOperationException();
    }

    /** The session's record as JSON text, or null for an unknown token. */
    public String record(String sessionToken) {
        throw new UnsupportedOperationException();
    }

    /** Feedback sent without a session, as a JSON array of their form fields. */
    public String anonymousFeedback() {
        throw new UnsupportedOperationException();
    }
}
