package com.lanviza.util;

/**
 * Names of request fields, stored preferences and feedback bundle entries.
 */
public class ParamKeys {

    // request fields
    public static final String APP_TOKEN = "appToken";
    /**
     * These names go to the service exactly as written, so renaming one changes the request.
     */
    public static final String SDK_VERSION = "sdkVersion";
    public static final String PROTOCOL_VERSION = "protocolVersion";
    public static final String START_TIME = "startTime";
    public static final String DEVICE_DATA = "deviceData";
    public static final String APP_INFO = "appInfo";
    public static final String SENSORS = "sensors";
    public static final String PARAM_APP_ID = "appId";
    public static final String SERVER_SDK_NAME = "serverSdkName";

    // fields of a code 122 answer, and the preferences that keep them
    public static final String ENDPOINT_HOST = "endpointHost";
    public static final String ENDPOINT_EXPIRES = "endpointExpires";
    /**
     * The answer's fields and the preferences use these names; a renamed preference loses values
     * already stored under the old name.
     */
    public static final String ENDPOINT = "endpoint";
    public static final String ENDPOINT_EXPIRATION = "endpointExpiration";

    // feedback form bundle
    public static final String BUNDLE_ID = "bundleId";
    /**
     * The sending side and the form activity read entries by these same names, so both must change
     * together.
     */
    public static final String FEEDBACK_OPTIONS = "feedbackOptions";
    public static final String SCREENSHOT_ENABLED = "screenshotEnabled";
    public static final String SCREENSHOT = "screenshot";
    public static final String SCREEN_NAME = "screenName";
    public static final String API_CLIENT = "apiClient";
    public static final String LOCAL_TIMESTAMP = "localTimestamp";
    public static final String UTC_TIMESTAMP = "utcTimestamp";
    public static final String SESSION_TOKEN = "sessionToken";
    public static final String TOKEN = "token";
    public static final String EMAIL = "email";
    public static final String USER_ID = "userId";
    public static final String SESSION_ATTRIBUTES = "sessionAttributes";
    public static final String PLATFORM = "platform";
    public static final String BUNDLE_VERSION = "bundleVersion";
    public static final String BUNDLE_SHORT_VERSION = "bundleShortVersion";
    public static final String BUNDLE_DISPLAY_NAME = "bundleDisplayName";
    public static final String BUNDLE_IDENTIFIER = "bundleIdentifier";
    public static final String TESTER_ID = "testerId";

    // log lines
    public static final String LOG_FEEDBACK_SENT = "Feedback sent";
    public static final String LOG_FEEDBACK_CANCELLED = "Feedback cancelled";

    /**
     * Replaces line breaks and tabs, so a value written to the log or into a file name stays on
     * one line. Null stays null.
     */
    public static String sanitize(String value) {
        // Each CR, LF and tab becomes one underscore, so "a\r\nb" gives "a__b".
        return value == null ? null : value.replaceAll("[\\r\\n\\t]", "_");
    }
}
