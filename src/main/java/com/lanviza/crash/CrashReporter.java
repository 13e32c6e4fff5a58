package com.lanviza.crash;

import com.lanviza.network.api.ApiClient;

import java.util.Map;

/* Contract skeleton: its area fills the bodies. */
public class CrashReporter {

    public CrashReporter(ApiClient apiClient, String filesDir) {
    }

    public void report(String sessionToken, Map params) {
    }

    public void sendPendingReports() {
    }
}
