/*
 * Asks the API client for the app's distribution status and passes the listener a status object
 * built from the JSON reply. The request carries the app token, fixed version fields, and the
 * platform and bundle values read from the SDK core. Bad input is logged and dropped without
 * calling the listener. Once a request is made, the success path and the failure path each call
 * the listener once, with default values where nothing usable came back.
 */
package com.lanviza.distribution;

import android.text.TextUtils;
import android.util.Log;

import com.lanviza.DistributionStatus;
import com.lanviza.DistributionStatusListener;
import com.lanviza.LogTags;
import com.lanviza.core.SdkCore;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.network.http.FormData;
import com.lanviza.network.api.ApiClient;
import com.lanviza.util.ParamKeys;

import org.json.JSONObject;

public class DistributionStatusFetcher {


    private final SdkCore sdk;
    private final ApiClient api;

    public DistributionStatusFetcher(SdkCore sdk, ApiClient api) {
        this.sdk = sdk;
        this.api = api;
    }

    public void fetchStatus(String appToken, final DistributionStatusListener listener) {
        // An empty token or a null listener returns early, so the listener gets no callback at all
        // for such a call.
        if (TextUtils.isEmpty(appToken)) {
            Log.e(LogTags.logTag, "App token cannot be null or empty.");
            return;
        }

        if (listener == null) {
            Log.e(LogTags.logTag, "Listener cannot be null.");
            return;
        }

        FormData formData = new FormData();
        formData.add(ParamKeys.APP_TOKEN, appToken);
        formData.add(ParamKeys.SDK_VERSION, "20190211-016ccca-1.9.3");
        formData.add(ParamKeys.PROTOCOL_VERSION, String.valueOf(2));
        formData.add("platform", sdk.getPlatform());
        formData.add("bundleVersion", sdk.getBundleVersion());
        formData.add("bundleShortVersion", sdk.getBundleShortVersion());
        formData.add("bundleIdentifier", sdk.getBundleIdentifier());
        api.fetchDistributionStatus(formData, new ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // The status starts disabled with no URL, so a parse failure keeps those defaults;
                // for example, a reply without a "status" key throws in getString before the URL
                // is read, giving disabled and no update.
                DistributionStatusImpl status = new DistributionStatusImpl();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only the exact value "enabled" turns distribution on; any other string gives
                    // false.
                    status.setEnabled("enabled".equals(jsonObject.getString("status")));
                    // optString gives an empty string for a missing key, which
                    // isAutoUpdateAvailable reads as no update.
                    status.setAutoUpdateDownloadUrl(jsonObject.optString("autoUpdateDownloadUrl"));
                } catch (Throwable t) {
                    Log.e(LogTags.logTag, "Throwable", t);
                }

                listener.onResponse(status);
            }

            @Override
            public void onFailure(Throwable t, String result) {
                // A failed request gets the same defaults as an unparseable reply: disabled, no
                // auto update.
                listener.onResponse(new DistributionStatusImpl());
            }
        });
    }


    /**
     * Mutable status whose setters are package-private, so the fetcher fills it in before the
     * listener sees it.
     */
    private static final class DistributionStatusImpl implements DistributionStatus {

        private boolean enabled = false;
        private String autoUpdateUrl = null;

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean isAutoUpdateAvailable() {
            // True only when the URL is neither null nor empty.
            return !TextUtils.isEmpty(autoUpdateUrl);
        }

        @Override
        public String getAutoUpdateDownloadUrl() {
            return autoUpdateUrl;
        }

        void setAutoUpdateDownloadUrl(String url) {
            autoUpdateUrl = url;
        }
    }

}
