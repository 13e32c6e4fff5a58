/*
 * Exposes the controller's session, identity, app data, settings and network helpers through
 * getters only, so a part that takes an SdkCore, such as AppModule, reads this state without
 * holding the controller itself.
 */
package com.lanviza.core;

import com.lanviza.config.Settings;
import com.lanviza.modules.screenshots.SecureViewRegistry;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.ApiClientFactory;
import com.lanviza.session.AppInfo;
import com.lanviza.session.Session;
import com.lanviza.upload.SdkContext;

import org.json.JSONObject;

/**
 * The controller's state as modules, sensors and tasks see it.
 */
public interface SdkCore {

    boolean isCrashHandlerInstalled();

    AppInfo getAppInfo();

    Session getSession();

    String getFilesDir();

    JSONObject getDeviceData();

    /**
     * AppModule checks this before calling getSession and gives up on the file when it is false.
     */
    boolean isSessionActive();

    long getSessionStartTime();

    String getSessionUrl();

    String getUserId();

    String getActivityName();

    String getServerUrl();

    String getAppToken();

    String getPlatform();

    String getBundleVersion();

    String getBundleShortVersion();

    String getBundleDisplayName();

    String getBundleIdentifier();

    String getTesterId();

    Settings getSettings();

    ApiClientFactory getApiClientFactory();

    SdkContext getEventQueue();

    ApiClient getApiClient();

    SecureViewRegistry getSecureViewRegistry();

    JSONObject getAttributes();

    String getServerSdkName();
}
