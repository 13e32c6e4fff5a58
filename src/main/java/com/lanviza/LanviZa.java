package com.lanviza;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.lanviza.session.SessionController;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface on LanviZa SDK to control the capture of screens, logs, gestures, metrics and other
 * telemetry from your app.
 */
public class LanviZa {

    /**
     * Constant indicating the end user's full name
     */
    public final static String IDENTITY_TRAIT_NAME = "name";

    /**
     * Constant indicating the end user's email address
     */
    public final static String IDENTITY_TRAIT_EMAIL_ADDRESS = "email";

    /**
     * Constant indicating the end user's birthday
     */
    public final static String IDENTITY_TRAIT_BIRTHDAY = "birthday";

    /**
     * Constant indicating the end user's gender
     */
    public final static String IDENTITY_TRAIT_GENDER = "gender";

    /**
     * Constant indicating the end user's phone number
     */
    public final static String IDENTITY_TRAIT_PHONE_NUMBER = "phone_number";

    /**
     * Constant indicating the end user's website
     */
    public final static String IDENTITY_TRAIT_WEBSITE_ADDRESS = "website_address";

    /**
     * Constant indicating the end user's age
     */
    public final static String IDENTITY_TRAIT_AGE = "age";

    /**
     * Constant indicating the end user's signup date
     */
    public final static String IDENTITY_TRAIT_SIGNUP_DATE = "signup_date";

    /**
     * Created on first use by getController() and read or written only inside its synchronized
     * block.
     */
    private static SessionController instance;

    /**
     * Start a new session for given LanviZa APP_TOKEN.
     *
     * @param context  context object of the application or an activity
     * @param appToken application token
     */
    public static void begin(Context context, String appToken) {
        // Unlike most calls here, begin, setServerEndpoint and flush are not passed to
        // recordApiCall.
        getController().beginWithAppToken(context, appToken);
    }

    /**
     * Start a new session for given LanviZa APP_TOKEN.
     *
     * @param context  context object of the application or an activity
     * @param appToken application token
     * @param options  session information
     */
    public static void begin(Context context, String appToken, Map options) {
        // The options map is forwarded without copying or checks here.
        getController().beginWithOptions(context, appToken, options);
    }

    /**
     * Set a custom server endpoint.
     *
     * @param url server endpoint
     */
    public static void setServerEndpoint(String url) {
        getController().setServerUrl(url);
    }

    /**
     * Get current SDK version
     *
     * @return a string with current SDK version
     */
    public static String getVersion() {
        return LogTags.sdkVersion;
    }

    /**
     * Hide a specific view
     *
     * @param view the view to hide
     */
    public static void hideView(View view) {
        // Each public call records its own name before delegating. Both hideView overloads record
        // "hideView", so they look the same in that record.
        getController().recordApiCall("hideView");
        getController().maskView(view);
    }

    /**
     * Hide a specific view
     *
     * @param id resource id of the view
     */
    public static void hideView(Integer id) {
        getController().recordApiCall("hideView");
        getController().registerSecureViewId(id);
    }

    /**
     * Send a feedback message to LanviZa.
     *
     * @param message text to be added to the sent report
     */
    public static void sendUserFeedback(String message) {
        // The message goes to the controller as given; no length or empty check happens here.
        getController().recordApiCall("sendUserFeedback");
        getController().sendFeedback(message);
    }

    /**
     * Update device location for the feedback
     *
     * @param location current location
     */
    public static void updateLocation(Location location) {
        getController().recordApiCall("updateLocation");
        getController().onLocationChanged(location);
    }

    /**
     * Add a custom checkpoint to the current session
     *
     * @param name checkpoint name
     */
    public static void addCheckpoint(String name) {
        getController().recordApiCall("addCheckpoint");
        // Recorded as "addCheckpoint" but delegates to the same logEventName as addEvent(name);
        // the two differ only in the recorded call name.
        getController().logEventName(name);
    }

    /**
     * Add a custom event to the current session
     *
     * @param name event name
     */
    public static void addEvent(String name) {
        getController().recordApiCall("addEvent");
        getController().logEventName(name);
    }

    /**
     * Set correlation id
     *
     * @param correlationId correlation id
     */
    public static void setCorrelationId(String correlationId) {
        getController().recordApiCall("setCorrelationId");
        // A correlation id goes through identify with an empty trait map, yet is recorded under
        // its own name.
        Map map = new HashMap();
        getController().addAttributes(correlationId, map);
    }

    /**
     * Identifies the current session with given identity and optional user properties. Call this function whenever
     * it becomes known that a user with given userId used the current session. It is possible to tell LanviZa which
     * user is using the current session. This allows the recorded session to be associated with an identity.
     *
     * @param userId a unique userId identifying the current user
     * @param traits a dictionary with the following key/value pairs:
     *               LanviZa.IDENTITY_TRAIT_NAME: end user's full name
     *               LanviZa.IDENTITY_TRAIT_EMAIL_ADDRESS: end user's email
     *               LanviZa.IDENTITY_TRAIT_BIRTHDAY: end user's birthday
     *               LanviZa.IDENTITY_TRAIT_GENDER: end user's gender
     *               LanviZa.IDENTITY_TRAIT_PHONE_NUMBER: end user's phone number
     *               LanviZa.IDENTITY_TRAIT_WEBSITE_ADDRESS: end user's website
     *               LanviZa.IDENTITY_TRAIT_AGE: end user's age
     *               LanviZa.IDENTITY_TRAIT_SIGNUP_DATE: end user's signup date
     */
    public static void identify(String userId, Map traits) {
        getController().recordApiCall("identify");
        // Trait keys are meant to be the IDENTITY_TRAIT_* constants above; the map is forwarded as
        // given.
        getController().addAttributes(userId, traits);
    }

    /**
     * Same as identify( userId, userProperties) but with the added note that it's enough to only supply userId
     *
     * @param userId userId
     */
    public static void identify(String userId) {
        getController().recordApiCall("identify");
        // Passes an empty map rather than null, as setCorrelationId does.
        Map traits = new HashMap();
        getController().addAttributes(userId, traits);
    }

    /**
     * Log the given user id
     *
     * @param userId userId
     */
    public static void setUserId(String userId) {
        getController().recordApiCall("setUserId");
        getController().setUserId(userId);
    }

    /**
     * Store a custom attribute key-value pair with the session
     *
     * @param attribute attribute name
     * @param value     attribute value
     */
    public static boolean setAttribute(String attribute, String value) {
        getController().recordApiCall("setAttribute");
        // Returns whatever the controller reports; this layer adds no check of attribute or value.
        return getController().addAttributeIfAbsent(attribute, value);
    }

    /**
     * Returns the session URL for the currently running test session.
     *
     * @return string session url
     */
    public static String getSessionUrl() {
        getController().recordApiCall("getSessionUrl");
        return getController().getSessionUrl();
    }

    /**
     * Show the Feedback form immediately
     */
    public static void showFeedbackForm() {
        getController().recordApiCall("showFeedbackForm");
        getController().showFeedbackForm();
    }

    private static void flush() {
        getController().flush();
    }

    /**
     * Stop a session and release any resources allocated by the LanviZa SDK.
     */
    public static void stop() {
        getController().recordApiCall("stop");
        getController().stop();
    }

    /**
     * Resume the current session
     */
    public static void resume() {
        getController().recordApiCall("resume");
        getController().onResume();
    }

    /**
     * Pause the current session
     */
    public static void pause() {
        getController().recordApiCall("pause");
        getController().onPause();
    }

    /**
     * Returns global SessionController object
     *
     * @return an object of SessionController
     */
    private static SessionController getController() {
        // Lazily creates the single shared SessionController. Locking on the class keeps
        // concurrent first calls from creating two. Any public call, not only begin, triggers
        // creation.
        synchronized (LanviZa.class) {
            if (LanviZa.instance == null) {
                // Built with no arguments; a context arrives later through begin or other calls
                // that take one.
                LanviZa.instance = new SessionController();
            }
            return LanviZa.instance;
        }
    }

    /**
     * Manually add a log message. Can called inside a catch block.
     *
     * @param tag     Tag for log
     * @param message Long message
     */
    public static void log(String tag, String message) {
        getController().recordApiCall("log");
        getController().log(tag, message);
    }

    /**
     * Manually add a stracktrace. Can called inside a catch block.
     *
     * @param throwable throwable
     */
    public static void logThrowable(Throwable throwable) {
        getController().recordApiCall("logThrowable");
        // Can be called from a catch block; the throwable is forwarded as given.
        getController().logThrowable(throwable);
    }

    /**
     * Attach a file to the current session.
     *
     * @param file file to attach
     */
    public static void attachFile(File file) {
        getController().recordApiCall("attachFile");
        // The File is forwarded as given; this layer does not check that it exists.
        getController().attachFile(file);
    }

    /**
     * Set log event filter to filter logs. The filter interface is implemented
     * by the caller of this method.
     *
     * @param logEventFilter the filter
     */
    public static void setLogEventFilter(LanviZa.LogEventFilter logEventFilter) {
        getController().recordApiCall("setLogEventFilter");
        getController().setLogEventFilter(logEventFilter);
    }

    /**
     * Set the current screen name
     *
     * @param name name of the screen
     */
    public static void setScreenName(String name) {
        getController().recordApiCall("setScreenName");
        getController().setActivityName(name);
    }

    /**
     * Adds a {@link SessionStateListener} to receive session events.
     *
     * @param listener
     *          The listener object
     */
    public static void addSessionStateListener(SessionStateListener listener) {
        getController().recordApiCall("addSessionStateListener");
        // SessionStateListener methods are all empty, so a subclass overrides only the events it
        // needs.
        getController().addSessionListener(listener);
    }

    /**
     * Sets the {@link FeedbackOptions} params for the feedback form.
     *
     * @param options
     *          The options params
     */
    public static void setFeedbackOptions(FeedbackOptions options) {
        getController().recordApiCall("setFeedbackOptions");
        getController().setFeedbackOptions(options);
    }

    /**
     * Manually add a network event.
     *
     * @param url             request url
     * @param method          verb/method
     * @param statusCode      status code
     * @param uploadSize      upload content size
     * @param downloadSize    download content size
     * @param responseTime    response time
     * @param startTime       start time
     * @param timestampString timestamp string
     */
    public static void addNetworkEvent(URI url, String method, int statusCode, long uploadSize, long downloadSize, long responseTime, long startTime, String timestampString) {
        getController().recordApiCall("addNetworkEvent");
        // Each value goes to the parameter of the same meaning; the end time is the start time
        // plus the response time. timestampString has no counterpart and is not sent.
        getController().recordNetworkEvent(url, method, statusCode, startTime, startTime + responseTime, uploadSize, downloadSize, null);
    }

    /**
     * Query LanviZa whether the last seen session has ended with a crash.
     *
     * @param context context object
     * @return true if previous session has crashed, false otherwise
     */
    public static boolean didLastSessionCrash(Context context) {
        getController().recordApiCall("didLastSessionCrash");
        // Needs a context, unlike most calls here, and is recorded before the query runs.
        return getController().didLastSessionCrash(context);
    }

    /**
     * Enables the default SDK crash handler.
     */
    public static void enableCrashHandler() {
        getController().recordApiCall("enableCrashHandler");
        getController().enableCrashHandler();
    }

    /**
     * Disables the default SDK crash handler.
     */
    public static void disableCrashHandler() {
        getController().recordApiCall("disableCrashHandler");
        getController().disableCrashHandler();
    }

    /**
     * Enables the specified metric for the session.
     *
     * @param metric String identifying the metric to be enabled.
     */
    public static void enableMetric(String metric) {
        getController().recordApiCall("enableMetric");
        // The metric name is not checked here; SessionSettings.supportedMetrics lists the names it
        // accepts.
        getController().startMetric(metric);
    }

    /**
     * Disables the specified metric for the session.
     *
     * @param metric String identifying the metric to be disabled.
     */
    public static void disableMetric(String metric) {
        getController().recordApiCall("disableMetric");
        getController().stopMetric(metric);
    }

    /**
     * @param videoPolicy  If to record video only when Wi-Fi is present or on all other networks. Options:["always", "wifi"]
     * @param videoQuality Preferred video quality. Options: ["high", "medium", "low"]
     * @param fps          How many video screenshots should be taken per second, between [0.1 to 2.0].
     */
    public static void enableVideo(String videoPolicy, String videoQuality, float fps) {
        getController().recordApiCall("enableVideo");
        // Passed through unchanged; the documented option lists and the fps range of 0.1 to 2.0
        // are not checked here.
        getController().enableVideo(videoPolicy, videoQuality, fps);
    }

    /**
     * Disables video recording.
     */
    public static void disableVideo() {
        getController().recordApiCall("disableVideo");
        getController().disableVideo();
    }

    /**
     * Enables displaying the feedback form.
     *
     * @param method feedback method, such as "shake" for activation by shaking the device
     */
    public static void enableFeedbackForm(String method) {
        getController().recordApiCall("enableFeedbackForm");
        // The method string goes on unchanged; "shake" is the documented example.
        getController().enableFeedbackForm(method);
    }

    /**
     * Disables the feedback form.
     */
    public static void disableFeedbackForm() {
        getController().recordApiCall("disableFeedbackForm");
        getController().disableFeedbackForm();
    }

    /**
     * Set the maximum session length for LanviZa. Specify value in seconds. Minimum is 60 seconds.
     *
     * @param seconds session length in seconds
     */
    public static void setMaxSessionLength(float seconds) {
        getController().recordApiCall("setMaxSessionLength");
        // No check here for the 60-second minimum stated above; seconds go to the controller as
        // given.
        getController().setMaxSessionLength(seconds);
    }

    /**
     * Context and appToken are passed again here, separately from any earlier begin.
     */
    public static void getDistributionStatus(Context context, String appToken, DistributionStatusListener listener) {
        getController().recordApiCall("getDistributionStatus");
        getController().checkDistribution(context, appToken, listener);
    }

    /**
     * Implemented by the app. Return false from accept to drop a message, true to keep it.
     */
    public interface LogEventFilter {

        /**
         * Return true to accept, return false to skip the message
         *
         * @param tag     Log tag
         * @param message Log message
         * @param level   Log level (E, W, I, etc)
         * @return true to accept, false to skip
         */
        boolean accept(String tag, String message, String level);
    }

}
