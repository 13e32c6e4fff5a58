/*
 * Runs one monitoring session at a time for the host app. begin resolves the server endpoint and
 * calls startSession, which resets the event queue, loads cached feature settings and posts a
 * start request. onServerResponse handles the answer: it either starts the session and installs
 * the collectors, or handles a failure code by offering an update, moving to a new endpoint or
 * reporting the failure. Collectors are a log reader plus tasks on the session's Timer; lifecycle
 * callbacks pause and resume them and stop the session after a background timeout. The controller,
 * its inner tasks and the registered modules share state through sessionProvider, which reads the
 * controller's fields live. canStartSession blocks parallel starts, and stopSession tears
 * everything down and swaps in a fresh Session.
 */
package com.lanviza.session;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lanviza.DistributionStatusListener;
import com.lanviza.FeedbackOptions;
import com.lanviza.LogTags;
import com.lanviza.SessionSettings;
import com.lanviza.SessionStateListener;
import com.lanviza.LanviZa;
import com.lanviza.config.Settings;
import com.lanviza.core.SdkCore;
import com.lanviza.core.screenshot.ScreenshotCapture;
import com.lanviza.config.SettingsBuilder;
import com.lanviza.crash.CrashHandler;
import com.lanviza.crash.CrashListener;
import com.lanviza.crash.CrashReporter;
import com.lanviza.events.AutoUpdateEvent;
import com.lanviza.events.Event;
import com.lanviza.events.LogEvent;
import com.lanviza.events.SessionLengthEvent;
import com.lanviza.lifecycle.ActivityTracker;
import com.lanviza.lifecycle.Module;
import com.lanviza.modules.app.AppModule;
import com.lanviza.recovery.CrashStateStore;
import com.lanviza.recovery.LastScreenshotHandler;
import com.lanviza.distribution.DistributionStatusFetcher;
import com.lanviza.feedback.FeedbackSender;
import com.lanviza.modules.frames.FrameMonitor;
import com.lanviza.modules.logs.LogFileReader;
import com.lanviza.modules.logs.LogFilter;
import com.lanviza.modules.logs.LogReader;
import com.lanviza.modules.logs.LogReaderCallback;
import com.lanviza.modules.logs.LogcatReader;
import com.lanviza.modules.screenshots.ScreenshotTask;
import com.lanviza.modules.screenshots.SecureViewRegistry;
import com.lanviza.modules.telemetry.SensorTask;
import com.lanviza.modules.telemetry.SupportedSensors;
import com.lanviza.modules.telemetry.TelemetryModule;
import com.lanviza.modules.telemetry.sensors.AppHealthSensor;
import com.lanviza.modules.telemetry.sensors.BatterySensor;
import com.lanviza.modules.telemetry.sensors.CpuSensor;
import com.lanviza.modules.telemetry.sensors.LocationSensor;
import com.lanviza.modules.telemetry.sensors.MemorySensor;
import com.lanviza.modules.telemetry.sensors.NetworkSensor;
import com.lanviza.telemetry.sensors.SignalStrengthSensor;
import com.lanviza.telemetry.sensors.TrafficStatsSensor;
import com.lanviza.telemetry.sensors.WifiSensor;
import com.lanviza.modules.tracking.TrackingModule;
import com.lanviza.userdata.UserData;
import com.lanviza.network.api.ApiClient;
import com.lanviza.network.api.ApiClientFactory;
import com.lanviza.network.api.NetworkUtils;
import com.lanviza.network.http.FormData;
import com.lanviza.network.http.ResponseCallback;
import com.lanviza.session.feedback.FeedbackForm;
import com.lanviza.upload.SdkContext;
import com.lanviza.util.ContextUtils;
import com.lanviza.util.DeviceInfo;
import com.lanviza.util.ModuleList;
import com.lanviza.util.PackageUtils;
import com.lanviza.util.ParamKeys;
import com.lanviza.util.StackTraces;
import com.lanviza.util.ViewTrackers;
import com.lanviza.util.WindowViews;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionController implements CrashListener {
    public static final String DISCARD_TEST_MARKER = "TS_DISCARD_TEST";
    /**
     * Fallback base address: getServerUrl returns it when no endpoint is stored, or when the
     * stored one has expired or its expiry can't be parsed.
     */
    private static final String DEFAULT_SERVER_URL = "https://api.lanviza.com/services/";

    /**
     * Log lines with this tag are not recorded. Their message text is parsed as a view id and
     * added to the secure view registry (see LogListener.onLogEvent).
     */
    private static final String SECURE_VIEW_ID_TAG = "lanviza-secure-viewid";
    /**
     * Parses the stored endpoint expiry at day granularity. A parsed date is midnight at the start
     * of that day in the default time zone, so the endpoint counts as expired from the first
     * moment of the stated day.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private final SecureViewRegistry secureViewRegistry;
    private final SupportedSensors supportedSensors;
    private FeedbackForm feedbackForm;
    private FeedbackOptions feedbackOptions;
    private final CrashStateStore crashStateStore;

    private LocationSensor locationTracker;
    private TimerTask backgroundTask;
    private Timer backgroundTimer;
    /**
     * Listener for the update dialog shown on a 101 failure. Answers 2 and 3 notify
     * onAutoUpdateDismissed; 0, 1, 4 and 5 notify onAutoUpdateDownloadFailed; any other value
     * notifies no one. In every case, if no session is active, restartSession is called with the
     * answer so a start request goes out with the ignore-auto-update option.
     */
    private NewVersionDialog newVersionDialog = new NewVersionDialog(new NewVersionDialog.Listener() {
        @Override
        public void onResult(int answer) {
            if (answer == 2 || answer == 3) {
                for (SessionStateListener listener : sessionListeners) {
                    listener.onAutoUpdateDismissed();
                }
            }

            if (answer == 4
                    || answer == 1
                    || answer == 5
                    || answer == 0) {
                for (SessionStateListener listener : sessionListeners) {
                    listener.onAutoUpdateDownloadFailed();
                }
            }

            if (!sessionProvider.isSessionActive()) {
                restartSession(answer);
            }
        }

        @Override
        public void onDownloadStarted() {
            for (SessionStateListener listener : sessionListeners) {
                listener.onAutoUpdateDownloadStarted();
            }
        }

        @Override
        public void onDownloadCompleted() {
            for (SessionStateListener listener : sessionListeners) {
                listener.onAutoUpdateDownloadCompleted();
            }
        }
    });

    /**
     * Starts as ViewTrackers.NONE, so pauseCollectors and resumeCollectors can call pause/resume
     * before any view scan has run, with no null check.
     */
    private ViewTrackers.Tracker viewTracker = ViewTrackers.NONE;

    /**
     * Created fresh in each startSession and scheduled once in installHooks. The sensors added to
     * it feed the event queue that is current at that moment.
     */
    private SensorTask periodicTask;

    private TrafficStatsSensor trafficTracker;

    private ActivityTracker activityTracker;

    private Settings featureConfig;

    /**
     * Captured by stopSession before the Session is replaced. resumeSession passes it to the next
     * startSession, which records it as previousSessionUrl.
     */
    private String lastSessionUrl;

    // list of session listeners
    private List<SessionStateListener> sessionListeners = new ArrayList<>();
    private Context context;
    private String appToken;
    private CrashReporter crashReporter;

    /**
     * Wall-clock milliseconds taken at startSession. It is the base for the second offsets of
     * network, log, feedback and custom events, and for the max-length test in isSessionActive.
     * restartSession does not refresh it.
     */
    private long sessionStartTime;

    /**
     * Replaced by a new instance in stopSession. Also used as the lock object when the queue is
     * swapped, the session is stopped, the log reader falls back, or the screenshot task is
     * replaced.
     */
    private Session session = new Session();

    /**
     * Shared callback for both start requests (startSession and restartSession). Success parses
     * the body in onServerResponse. onFinish re-enables starting after either outcome.
     */
    private ResponseCallback serverCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String response) {
            onServerResponse(response);
        }

        @Override
        public void onFailure(Throwable throwable, String text) {
            // The queue switches to offline mode and the modules are told. canStartSession is
            // cleared separately in onFinish.
            logDebug("Could not connect to server endpoint " + serverUrl + ", setting event queue to offline mode");
            eventQueue.addEvent(1);
            eventQueue.enableOfflineMode();

            modules.onOffline();
        }

        @Override
        public void onFinish() {
            canStartSession = true;
        }
    };

    /**
     * Field initializers run top to bottom, so serverUrl and httpClientFactory must stay above
     * apiClient, which is built from both when the object is created.
     */
    String serverUrl = DEFAULT_SERVER_URL;
    ModuleList modules = new ModuleList();
    private ApiClientFactory httpClientFactory = new ApiClientFactory();
    ApiClient apiClient = httpClientFactory.create(serverUrl);
    /**
     * Replaced by a new instance on every startSession. Sensors, the log buffer and the location
     * tracker keep the instance that was current when they were created.
     */
    SdkContext eventQueue = new SdkContext();
    private SessionSettings options = new SessionSettings();
    private String lastActivityName = null;
    /**
     * appInBackground and manuallyPaused must both be false for resumeSession to restart or resume
     * anything.
     */
    private boolean appInBackground = false;
    private boolean manuallyPaused = false;

    // SYSTEM SERVICES
    private SystemServices systemServices;

    final UserData userData;
    private final LogBuffer logBuffer = new LogBuffer();
    /**
     * Delay in milliseconds before a backgrounded app has its session stopped. A start response
     * carrying backgroundTimeUntilStopSession overwrites it.
     */
    public int backgroundTimeout = 180000000;
    AppInfo sessionInfo;
    LogReader logReader;
    private LanviZa.LogEventFilter logEventFilter = null;
    /**
     * False from the moment a start request is sent until serverCallback.onFinish or a fail
     * response sets it back. startSession and restartSession drop calls while it is false.
     */
    boolean canStartSession = true;
    FrameMonitor frameMonitor = null;
    private ScreenshotTask screenshotTask;
    private DeviceInfo deviceInfo = new DeviceInfo();

    /**
     * Modules are added in this fixed order and the list receives the context, session, lifecycle,
     * crash and offline callbacks. sessionProvider is already set here because field initializers
     * run before the constructor body.
     */
    public SessionController() {
        supportedSensors = new SupportedSensors();
        secureViewRegistry = new SecureViewRegistry();

        frameMonitor = new FrameMonitor(sessionProvider);

        modules.add(frameMonitor);

        userData = new UserData(sessionProvider);

        crashStateStore = new CrashStateStore();

        modules.add(userData);
        modules.add(crashStateStore);
        modules.add(new TrackingModule(sessionProvider));
        modules.add(new LastScreenshotHandler(sessionProvider));
        modules.add(new TelemetryModule(sessionProvider));
        modules.add(new AppModule(sessionProvider));
    }

    public void setLogEventFilter(LanviZa.LogEventFilter filter) {
        logEventFilter = filter;
    }

    /**
     * Adds an event only when the name differs from the previous one. For example, names A, A, B
     * produce two events, not three. The first call after construction always adds one because
     * lastActivityName starts as null.
     */
    public void setActivityName(String name) {
        if (lastActivityName == null || !lastActivityName.equals(name)) {
            lastActivityName = name;
            Map data = new HashMap(2);
            data.put("name", name);
            Event event = new Event(18, data);
            eventQueue.add(event);
        }
    }

    /**
     * Changes only the factory; the current apiClient stays until something rebuilds it, such as
     * begin, setServerUrl or updateEndpointFactory.
     */
    public void setEndpointFactory(ApiClientFactory factory) {
        httpClientFactory = factory;
    }

    /**
     * Unlike setEndpointFactory, this rebuilds apiClient at once against the current serverUrl.
     */
    public void updateEndpointFactory(ApiClientFactory factory) {
        httpClientFactory = factory;
        apiClient = httpClientFactory.create(serverUrl);
    }

    /**
     * Common parameters for start, restart, crash and feedback requests. It reads context and
     * systemServices, so it only works after startSession or checkDistribution has set them.
     * Sensor names are joined with commas and isService is sent as "1" or "0".
     */
    private Map buildRequestParams() {
        Map params = new HashMap();
        params.put(ParamKeys.APP_TOKEN, appToken);
        params.put(ParamKeys.SDK_VERSION, "20190211-016ccca-1.9.3");
        params.put(ParamKeys.PROTOCOL_VERSION, String.valueOf(2));
        params.put("platform", sessionProvider.getPlatform());
        params.put("bundleVersion", sessionProvider.getBundleVersion());
        params.put("bundleShortVersion", sessionProvider.getBundleShortVersion());
        params.put("bundleDisplayName", sessionProvider.getBundleDisplayName());
        params.put("bundleIdentifier", sessionProvider.getBundleIdentifier());
        params.put("testerId", sessionProvider.getTesterId());
        params.put("isService", ContextUtils.isService(context) ? "1" : "0");

        String packageName = PackageUtils.getPackageName(context);
        params.put("targetSdkVersion", String.valueOf(PackageUtils.getTargetSdkVersion(systemServices.packageManager, packageName)));

        String sensors = TextUtils.join(",", supportedSensors.getNames());
        params.put(ParamKeys.SENSORS, sensors);

        return params;
    }

    /**
     * Prefers the options of the session info received in this process. Before any server answer
     * it reads the "options" string saved in preferences, which is null if none was ever stored.
     */
    private String getCachedOptions(Context context) {
        if (sessionInfo != null) {
            return sessionInfo.getOptions();
        }

        return context.getApplicationContext()
                .getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE)
                .getString("options", null);
    }

    /**
     * Same source order as getCachedOptions. A missing stored value yields 0, which
     * sessionProvider.getTesterId turns into null.
     */
    private int getTesterId(Context context) {
        if (sessionInfo == null) {
            return context.getApplicationContext()
                    .getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE)
                    .getInt("testerId", 0);
        } else {
            return sessionInfo.getTesterId();
        }
    }

    public void beginWithAppToken(Context context, String appToken) {
        beginWithOptions(context, appToken, null);
    }

    /**
     * The guard rejects only an active session with no start in flight. When a start is already
     * pending, the code goes on, and the later startSession call drops itself.
     */
    public void beginWithOptions(Context context, String appToken, Map options) {
        if (sessionProvider.isSessionActive() && canStartSession) {
            logDebug("Can't call begin, try calling LanviZa.stop() before");
            return;
        }

        // Checked before any field is touched, so a missing permission leaves the controller
        // unchanged.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            Log.e(LogTags.logTag, "INTERNET permission is not granted, cannot use SDK");
            return;
        }

        this.options.merge(options);

        // A stored, unexpired endpoint overrides the current serverUrl, and the client is rebuilt
        // for it before the start request.
        serverUrl = getServerUrl(context, serverUrl);
        apiClient = httpClientFactory.create(serverUrl);
        this.appToken = appToken;

        // Created once per controller. On API levels below 14 the tracker exists but is never
        // registered, so lifecycle callbacks never reach lifecycleListener.
        if (activityTracker == null) {
            activityTracker = new ActivityTracker(context, lifecycleListener);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityTracker);
            }
        }

        startSession(context, null);
    }

    /**
     * Sends a second start request after the update dialog closes. It keeps the current event
     * queue and sessionStartTime, and it skips the crash and metrics fields that startSession
     * adds.
     */
    private void restartSession(int reason) {
        if (!canStartSession) {
            logDebug("Can't call more than 1 startSession in parallel");
            return;
        }

        canStartSession = false;//block multiple calls of the method

        logDebug("Restarting Session With No Upgrade");

        FormData formData = new FormData(buildRequestParams());
        formData.add(ParamKeys.START_TIME, String.valueOf(sessionStartTime));
        formData.add(ParamKeys.DEVICE_DATA, sessionProvider.getDeviceData().toString());
        formData.add(ParamKeys.APP_INFO, PackageUtils.getAppInfo(context));
        formData.add("wifi", NetworkUtils.isWifiOn() ? "on" : "off");
        formData.add("identity", userData.buildIdentifyJson());

        try {
            // org.json accepts single-quoted keys, so this yields the string
            // {"ignore-auto-update":true}. The catch exists only because the constructor declares
            // JSONException.
            JSONObject options = new JSONObject("{'ignore-auto-update':true}");
            formData.add("options", options.toString());
        } catch (JSONException e) {
            // ignored
        }

        apiClient.startSession(formData, serverCallback);

        // Records the dialog answer that caused this restart on the current queue.
        if (eventQueue != null)
            eventQueue.add(new AutoUpdateEvent(reason));
    }

    void startSessionDefault(Context context) {
        startSession(context, null);
    }

    /**
     * The steps run in a fixed order. The queue is replaced first so every collector built below
     * writes to it. context and systemServices are set before loadFeatureConfig, initFeedback and
     * buildRequestParams, which read them.
     */
    void startSession(Context context, String url) {
        if (!canStartSession) {
            logDebug("Can't call more than 1 startSession in parallel");
            return;
        }

        logDebug("TF Server: " + serverUrl);

        // While this is false, further start requests are dropped. It is set back to true by
        // serverCallback.onFinish or by a "fail" response.
        canStartSession = false;//block multiple calls of the method
        logDebug("Starting new session, " + this + ", Previous Session Url = " + url + ". " + LogTags.sdkVersion);

        sessionStartTime = System.currentTimeMillis();
        // Swapped under the session lock, which stopSession and onLogReaderFailed also take.
        synchronized (session) {
            eventQueue = new SdkContext();
        }
        logBuffer.setEventQueue(eventQueue);

        this.context = context.getApplicationContext();

        modules.setContext(this.context);

        // url is non-null only when resumeSession restarts after a stop, linking the new session
        // to the previous one.
        if (url != null) {
            eventQueue.addValueEvent(18, "previousSessionUrl", url);
        }

        // Uses the class of the context passed in. When that is an Application, its class name
        // becomes the first activity name.
        setActivityName(context.getClass().getName());

        // Crash reporting defaults to on. Turning it off uninstalls any handler left from an
        // earlier start.
        boolean crashReporterOption = options.getBoolean("enableCrashReporter", true);
        if (crashReporterOption) {
            CrashHandler.install(this);
        } else {
            CrashHandler.uninstall();
        }

        // Rebuilt each start with the current apiClient. Crash reports and feedback left on disk
        // by earlier runs are sent right away from the files directory.
        crashReporter = new CrashReporter(apiClient, sessionProvider.getFilesDir());
        crashReporter.sendPendingReports();
        FeedbackSender.sendFeedback(sessionProvider.getFilesDir(), apiClient);
        systemServices = new SystemServices(this.context);
        NetworkUtils.init(systemServices.connectivityManager, systemServices.wifiManager);

        periodicTask = new SensorTask();
        // Bound to the queue just created; onLocationChanged feeds it only when the loaded
        // settings enable location.
        locationTracker = new LocationSensor(eventQueue, systemServices.locationManager);

        eventQueue.setCachePath(sessionProvider.getFilesDir());
        eventQueue.start();

        String cachedOptions = getCachedOptions(this.context);

        if (cachedOptions != null) {
            Log.d(LogTags.logTag, "Cached options was found '" + cachedOptions + "'");
        }

        // Loads the cached settings now so the feedback form and the request below see a
        // configuration before the server answers; onServerResponse reloads them from the fresh
        // options.
        loadFeatureConfig(cachedOptions);

        initFeedback();

        FormData formData = new FormData(buildRequestParams());
        formData.add(ParamKeys.START_TIME, String.valueOf(sessionStartTime));
        formData.add(ParamKeys.DEVICE_DATA, sessionProvider.getDeviceData().toString());
        formData.add(ParamKeys.APP_INFO, PackageUtils.getAppInfo(this.context));
        formData.add("wifi", NetworkUtils.isWifiOn() ? "on" : "off");
        formData.add("identity", userData.buildIdentifyJson());
        formData.add("didLastSessionCrash", crashStateStore.didLastSessionCrash(this.context) ? "true" : "false");
        // Sent in whole seconds. For example, a crash stored 90,500 ms ago gives 90,500 / 1000 =
        // "90". The field is omitted when the stored time is 0 or less.
        long lastCrashTimestamp = crashStateStore.getLastSessionCrashedTime(this.context);
        if (lastCrashTimestamp > 0) {
            String timeSinceLastCrash = String.valueOf((System.currentTimeMillis() - lastCrashTimestamp) / 1000L);
            formData.add("timeSinceLastCrash", timeSinceLastCrash);
        }

        // Sent only if the caller put a "metrics" entry in the options map passed to begin or in
        // the merged options.
        String metrics = options.get("metrics");

        if (metrics != null) {
            formData.add("metrics", metrics);
        }

        apiClient.startSession(formData, serverCallback);
    }

    /**
     * Dropped with a debug log when no session is active. errorCode is always sent as "-1", and
     * responseTime is the difference of the two timestamps.
     */
    public void recordNetworkEvent(URI uri, String method, int responseCode, long startTimeStamp, long endTimeStamp, long sent, long received, String errorMessage) {
        if (!sessionProvider.isSessionActive()) {
            Log.d(LogTags.logTag, "networkEvent can't be added, try to call LanviZa.begin() before");
            return;
        }

        Map data = new HashMap(2);
        data.put("errorCode", "-1");
        data.put("errorMessage", errorMessage);
        data.put("host", uri.getHost());
        data.put("method", method);
        data.put("received", String.valueOf(received));
        data.put("responseCode", String.valueOf(responseCode));
        data.put("responseTime", String.valueOf(endTimeStamp - startTimeStamp));
        data.put("sent", String.valueOf(sent));
        data.put("url", uri.toString());
        Event event = new Event(24, data);

        // Integer division gives whole seconds from session start. For example, a request started
        // 12,345 ms after the start is stamped 12.
        event.setTimestamp((startTimeStamp - sessionStartTime) / 1000);//sending in secs
        eventQueue.add(event);
    }

    public void showFeedbackForm() {
        if (feedbackForm != null) {
            feedbackForm.show();
        }
    }

    public void log(String tag, String message) {
        logBuffer.log(tag, message);
    }

    public boolean didLastSessionCrash(Context context) {
        return crashStateStore.didLastSessionCrash(context);
    }

    /**
     * One listener instance is shared by every log reader, so the duplicate counters in
     * LogListener survive a fallback from LogFileReader to LogcatReader.
     */
    final LogReaderCallback logListener = new LogListener();

    class LogListener implements LogReaderCallback {
        long lastEventTime = 0;
        int duplicateCount = 0;
        LogFilter eventFilter = new LogFilter();

        @Override
        public void onLogEvent(long timestamp, String priority, String tag, String message) {
            try {
                if (SECURE_VIEW_ID_TAG.equals(tag)) {
                    // A non-numeric message throws here; the outer catch drops the line silently.
                    Integer viewId = Integer.valueOf(message);
                    secureViewRegistry.addSecureViewId(viewId);
                    return;
                }

                // Filters run in order: the built-in LogFilter, then the optional user filter,
                // then the session start time. A line is recorded only if all three let it
                // through.
                if (!eventFilter.accept(priority, tag, message)) {
                    return;
                }

                LanviZa.LogEventFilter userFilter = logEventFilter;
                if (userFilter != null && !userFilter.accept(tag, message, priority)) {
                    return;
                }

                // Ignore any event that happens before session start
                if (timestamp < sessionProvider.getSessionStartTime()) {
                    return;
                }

                // Both timestamps are read as milliseconds: the difference is scaled by 1000 to
                // microseconds and divided by 1,000,000 to get seconds.
                double time = computeEventTime(timestamp, sessionProvider.getSessionStartTime());
                eventQueue.add(new LogEvent(time, priority, tag, message));
            } catch (Throwable ignored) {
                // ignored
            }
        }

        /**
         * Adjust timestamp to avoid clashes while keeping it accurate on the seconds level.
         */
        double computeEventTime(long timestamp, long startTime) {
            long time = 1000L * (timestamp - startTime);

            if (lastEventTime == time) {
                duplicateCount += 1;
                time += duplicateCount;
            } else {
                duplicateCount = 0;
                lastEventTime = time;
            }

            // seconds with microsecond precision
            return time / 1000000.0;
        }

        /**
         * Falls back once, from the file reader to a LogcatReader built on this listener. If the
         * logcat reader also fails, an event with code 3 is queued and flushed, and no reader is
         * started again.
         */
        @Override
        public void onLogReaderFailed() {
            synchronized (session) {
                if (logReader instanceof LogFileReader) {
                    if (session == null) {
                        logDebug("Don't start LogcatReader, there is no session!");
                        return;
                    }

                    logDebug("LogFileReader fail, start LogcatReader");

                    logReader.stop();
                    logReader = new LogcatReader(this);
                    logReader.start();

                    logDebug("Started a new log reader " + logReader);
                } else {
                    // logcat fail
                    eventQueue.addEvent(3);
                    eventQueue.flush();
                }
            }
        }
    }

    public void onException(Throwable throwable) {
        modules.onException(throwable);
    }

    /**
     * Any missing field or JSON error throws into the catch at the end and is only logged. In that
     * case canStartSession is reset by onFinish, not here.
     */
    private void onServerResponse(String response) {
        logDebug("Received server response");

        try {
            JSONObject jo = new JSONObject(response);
            String status = jo.getString("status");

            if (status != null && status.equals("fail")) {
                int code = jo.optInt("code", 0);
                // Code 107 logs the wrong-token hint here, then takes the failure path below like
                // any other code, so listeners hear onSessionFailed.
                if (code == 107) {
                    Log.e(LogTags.logTag, "Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.lanviza.com/settings/#app-token and referer to the documentation for more information");
                }
            }

            if (status != null && status.equals("ok")) {
                // getString throws if either field is absent, so a body with status ok but without
                // them is treated like a parse error.
                String sessionToken = jo.getString("sessionToken");
                String endpointAddress = jo.getString("endpointAddress");

                session.start(sessionToken, httpClientFactory, endpointAddress);

                // Server options replace the cached feature list loaded in startSession, and the
                // settings object is rebuilt from them.
                sessionInfo = new AppInfo(context, jo, serverUrl);
                loadFeatureConfig(sessionInfo.getOptions());

                // -1 means no previous build id is known; an event is queued only when a known
                // previous build differs from the current one.
                int previousBuild = sessionInfo.getPreviousBuildId();
                if (previousBuild != -1) {
                    if (previousBuild != sessionInfo.getBuildId()) {
                        eventQueue.addValueEvent(15, "previousBuildId", previousBuild);
                        sessionInfo.setBuildId(sessionInfo.getBuildId());
                    }
                }

                if (jo.has("credentials")) {
                    JSONObject credentials = jo.getJSONObject("credentials");
                    int testerId = credentials.getInt("testerId");
                    String secret = credentials.getString("secret");
                    sessionInfo.setCredentials(testerId, secret);
                }

                // Order matters: the queue goes online and gets the session and its endpoint
                // before flush, so events queued while offline go out through the new transport.
                eventQueue.setOnline();
                eventQueue.setSession(session);
                eventQueue.setTransport(session.getEndpoint());
                eventQueue.flush();

                String deviceId = ContextUtils.getDeviceId(context);

                // Each device id keeps one stored token. A token left from an earlier session is
                // closed before the new one is stored.
                String previousSession = sessionInfo.getStoredSessionToken(deviceId);
                if (previousSession != null) {
                    sessionInfo.closeSession(previousSession);
                }
                sessionInfo.storeSession(session.getToken(), deviceId);

                if (jo.has("sessionUrl")) {
                    session.setUrl(jo.getString("sessionUrl"));
                }

                if (jo.has("backgroundTimeUntilStopSession")) {
                    backgroundTimeout = jo.getInt("backgroundTimeUntilStopSession");
                }

                // Modules are told before the hooks are installed, and listeners hear
                // onSessionStarted last, when getSessionUrl already returns the url just set.
                modules.onSessionStarted(context, jo);

                installHooks();

                for (SessionStateListener l : sessionListeners) {
                    l.onSessionStarted(getSessionUrl());
                    l.onNoAutoUpdateAvailable();
                }

                // Looks up an optional agent class by reflection. If that class is missing, the
                // exception is swallowed, so the app needs no such dependency.
                reportToNewRelic();
            } else if (status != null && status.equals("fail")) {
                // Re-enabled before the code checks below, so the 122 branch can call
                // startSessionDefault without being dropped as a parallel start.
                canStartSession = true;
                int code = jo.getInt("code");

                for (SessionStateListener l : sessionListeners) {
                    l.onSessionFailed();
                }

                // Listeners hear onSessionFailed for every fail code. They hear
                // onNoAutoUpdateAvailable for every code except 101, which instead shows the
                // update dialog on the current activity.
                if (code != 101) {
                    for (SessionStateListener l : sessionListeners) {
                        l.onNoAutoUpdateAvailable();
                    }
                }

                if (code == 101) {
                    newVersionDialog.setData(jo);
                    newVersionDialog.show(activityTracker.getCurrentActivity());

                    for (SessionStateListener l : sessionListeners) {
                        l.onAutoUpdateAvailable(newVersionDialog.getNewVersion());
                    }
                } else if (code == 122) {
                    // ENDPOINT_HOST must be present or getString throws into the outer catch. The
                    // expiry is optional; saved as null, it makes the endpoint never expire in
                    // getServerUrl.
                    String host = jo.getString(ParamKeys.ENDPOINT_HOST);
                    String expiration = jo.optString(ParamKeys.ENDPOINT_EXPIRES, null);
                    saveEndpoint(context, host, expiration);

                    // The new endpoint is read back through getServerUrl, so an expiry that has
                    // already passed falls back to the current serverUrl.
                    setServerUrl(getServerUrl(context, serverUrl));

                    startSessionDefault(context);
                } else {
                    // Other fail codes still load the returned options and rebuild the feedback
                    // form, so settings from the response apply without a session.
                    sessionInfo = new AppInfo(context, jo, serverUrl);
                    loadFeatureConfig(sessionInfo.getOptions());
                    initFeedback();

                    logDebug("Start session fail (code: " + code + ")");

                }
            } else {
                logDebug("Can't start session");
            }
        } catch (Throwable t) {
            logError("Throwable", t);
        }
    }

    private void reportToNewRelic() {
        try {
            Class<?> newRelicClz = Class.forName("com.newrelic.agent.android.NewRelic");
            Method setAttributeMethod = newRelicClz.getMethod("setAttribute", String.class, String.class);
            setAttributeMethod.invoke(null, "LanviZa URL", getSessionUrl());
        } catch (Throwable ignored) {
            // ignored
        }
    }


    /**
     * The options string is a comma-separated feature list. For example, "a,b" gives ["a","b"],
     * and null gives an empty array. The result is also pushed into the current event queue, so
     * this must run after the queue is replaced.
     */
    private void loadFeatureConfig(String cachedOptions) {
        String[] featureNames = new String[0];
        if (cachedOptions != null) {
            featureNames = cachedOptions.split(",");
        }

        featureConfig = new SettingsBuilder(context, options).build(featureNames);
        eventQueue.setConfig(featureConfig);
    }

    /**
     * Runs once per successful start. The TimerTasks are new objects each time because
     * java.util.Timer rejects scheduling the same task twice. Without a session timer nothing is
     * installed.
     */
    private void installHooks() {
        logDebug("Installing hooks");

        Timer timer = session.getTimer();

        if (timer == null) {
            logDebug("Can't install hooks, there is no valid session");
            return;
        }

        // 1. START / CHANGE LOG READER
        if (featureConfig.isLogsEnabled()) {
            // Reads the log device node directly when /dev/log/main exists, and otherwise goes
            // through the logcat reader.
            if (isLogcatAvailable()) {
                logReader = new LogFileReader(logListener);
            } else {//if there is no access to logcat through /dev/log/, we read logs through Log cat java call
                logReader = new LogcatReader(logListener);
            }

            logReader.start();
        }
        // 2. INSTALL PERIODIC TASKS
        {
            if (featureConfig.isMemoryEnabled()) {
                MemorySensor memPressureTracker = new MemorySensor(eventQueue);
                periodicTask.add(memPressureTracker);
            }

            if (featureConfig.isTrafficEnabled()) {
                trafficTracker = new TrafficStatsSensor(eventQueue);
                periodicTask.add(trafficTracker);
            }

            if (featureConfig.isCpuEnabled()) {
                CpuSensor cpuTracker = new CpuSensor(eventQueue, systemServices.activityManager);
                periodicTask.add(cpuTracker);
            }

            // Without the needed permission the sensor is skipped and an event with code 10
            // records that; the wifi check below uses code 9 the same way.
            if (featureConfig.isPhoneSignalEnabled()) {
                if (hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
                    SignalStrengthSensor gsmTracker = new SignalStrengthSensor(eventQueue, systemServices.telephonyManager);
                    periodicTask.add(gsmTracker);
                } else {
                    eventQueue.addEvent(10);
                }
            }

            // INSTALL FEEDBACK GESTURES
            initFeedback();

            if (featureConfig.isWifiEnabled()) {
                if (hasPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)) {
                    WifiSensor wifiTracker = new WifiSensor(eventQueue, NetworkUtils.getWifiManager());
                    periodicTask.add(wifiTracker);
                } else {
                    eventQueue.addEvent(9);
                }
            }

            if (featureConfig.isAppHealthEnabled()) {
                AppHealthSensor appHealthReporter = new AppHealthSensor(eventQueue, sessionProvider);
                periodicTask.add(appHealthReporter);
            }

            // Battery and network sensors are added whatever the settings say.
            BatterySensor batteryTracker = new BatterySensor(eventQueue);
            periodicTask.add(batteryTracker);

            NetworkSensor networkTracker = new NetworkSensor(eventQueue, systemServices.connectivityManager);
            periodicTask.add(networkTracker);

            // All sensors in periodicTask are sampled once a second, starting at once.
            timer.schedule(periodicTask, 0, 1000);
        }
        // 3. SCHEDULE BACKGROUND TASKS
        {
            ViewScanTask viewTask = new ViewScanTask();
            HeartbeatTask heartbeatTask = new HeartbeatTask();

            // View scans run every second and heartbeats every 60 seconds, both starting at once.
            timer.schedule(viewTask, 0, 1 * 1000);
            timer.schedule(heartbeatTask, 0, 60 * 1000);

            boolean crashReporterOption = options.getBoolean("enableCrashReporter", true);
            if (crashReporterOption) {
                CrashReportTask crashReportTask = new CrashReportTask();
                // A one-shot task 5,000 ms after the hooks go in re-installs the crash handler
                // (see CrashReportTask).
                timer.schedule(crashReportTask, 5000);//check crashes 5 seconds after starting the app
            }

            if (featureConfig != null) {
                if (featureConfig.isScreenshotsEnabled()) {
                    synchronized (session) {
                        // Stops any screenshot task left from an earlier install before a new one
                        // is scheduled every 250 ms.
                        if (screenshotTask != null) {
                            screenshotTask.stop();
                        }

                        screenshotTask = new ScreenshotTask(eventQueue, featureConfig, sessionProvider, activityTracker, new ScreenshotTask.Listener() {
                            @Override
                            public void onUploadSucceeded(int bytesSent) {
                                // Uploaded screenshot bytes are credited to the traffic sensor,
                                // when one exists, and a success marks the network as available
                                // again.
                                if (trafficTracker != null) {
                                    trafficTracker.addCredit(0, bytesSent);
                                }

                                onNetworkRestored();
                            }

                            @Override
                            public void onUploadFailed() {
                                onNetworkLost();
                            }

                            @Override
                            public void onScreenshotTooSlow(long timeToDraw) {
                                Log.d(LogTags.logTag, "Screenshot took " + timeToDraw + " Millis, ScreenshotTask is aborted!");
                                // One capture slower than the task accepts cancels screenshots for
                                // the rest of the session and queues an event with code 11.
                                screenshotTask.cancel();
                                eventQueue.addEvent(11);
                            }
                        });
                        timer.schedule(screenshotTask, 0, 250);
                    }
                }
            }

            // -1 means no limit. Otherwise the value is used as a delay in milliseconds before
            // SessionLengthTask stops the session.
            if (featureConfig.getMaxSessionLength() != -1) {
                timer.schedule(new SessionLengthTask(), featureConfig.getMaxSessionLength());
            }
        }
    }

    /**
     * A null context counts as not granted, so callers skip the sensor instead of failing.
     */
    private boolean hasPermission(Context context, String id) {
        if (context == null) {
            logDebug("Can't check if " + id + " exist, context is null");
            return false;
        }

        return (context.checkCallingOrSelfPermission(id) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * When a session is active, the queue is drained and a screenshot is taken if enabled. The
     * crash report is sent in every case, with the current session token.
     */
    @Override
    public void onCrash(Thread thread, Throwable error) {
        ScreenshotCapture screenshot = null;

        if (sessionProvider.isSessionActive()) {
            eventQueue.drain();

            if (featureConfig != null && featureConfig.isScreenshotsEnabled()) {
                screenshot = ScreenshotTask.takeScreenshot(sessionProvider);
            }
        }

        Map params = buildRequestParams();
        params.put("deviceData", sessionProvider.getDeviceData().toString());
        params.put("userId", sessionProvider.getUserId());
        params.put("sessionAttributes", sessionProvider.getAttributes().toString());
        // The crash time is sent in whole seconds since the epoch, unlike event times, which are
        // relative to the session start.
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("message", error.getMessage());
        params.put("stackTrace", StackTraces.format(error));

        crashReporter.report(session.getToken(), params);

        modules.onCrash(context, screenshot);
    }

    /**
     * Acts only on a change of state, so repeated upload successes add one "true" event rather
     * than one per upload. Returning to online also flushes the queue.
     */
    private void onNetworkRestored() {
        if (sessionProvider.isSessionActive() && !session.isNetworkAvailable()) {
            session.setNetworkAvailable(true);

            Map data = new HashMap(2);
            data.put("data", "true");
            Event event = new Event(15, data);
            eventQueue.add(event);

            Log.d(LogTags.logTag, "Data network is available again");
            eventQueue.flush();
        }
    }

    /**
     * The mirror of onNetworkRestored: only the first failure while online records a "false"
     * event. No flush happens here.
     */
    private void onNetworkLost() {
        if (sessionProvider.isSessionActive() && session.isNetworkAvailable()) {
            session.setNetworkAvailable(false);

            Map data = new HashMap(2);
            data.put("data", "false");
            Event event = new Event(15, data);
            eventQueue.add(event);

            Log.d(LogTags.logTag, "Data network is unavailable");
        }
    }

    private static void logDebug(String msg) {
        Log.v(LogTags.logTag, msg);
    }

    private static void logError(String msg, Throwable t) {
        Log.e(LogTags.logTag, msg, t);
    }

    private static boolean isLogcatAvailable() {
        return new File("/dev/log/main").exists();
    }

    public void setFeedbackOptions(FeedbackOptions options) {
        feedbackOptions = options;
        if (feedbackForm != null) {
            feedbackForm.setOptions(feedbackOptions);
        }
    }

    /**
     * Runs a capture synchronously on the caller's thread, outside the 250 ms schedule. It does
     * nothing until installHooks has created the task.
     */
    public void captureScreenshot() {
        if (screenshotTask != null) {
            screenshotTask.run();
        }
    }

    /**
     * This and the option setters below only change the merged options. They take effect when
     * those options are next read, for example by startSession, installHooks or
     * updateFeedbackTrigger.
     */
    public void startMetric(String name) {
        options.enableMetric(name);
    }

    public void stopMetric(String name) {
        options.disableMetric(name);
    }

    public void recordApiCall(String name) {
        logDebug("API call: " + name);
    }

    public void flush() {
        eventQueue.flush();
    }

    public void logThrowable(Throwable throwable) {
        logBuffer.log(throwable.getClass().getName(), StackTraces.format(throwable));
    }

    public void enableCrashHandler() {
        options.enableCrashReporter();
    }

    public void disableCrashHandler() {
        options.disableCrashReporter();
    }

    public void enableVideo(String policy, String quality, float fps) {
        options.setVideoOptions(policy, quality, fps);
    }

    public void disableVideo() {
        options.disableVideoRecording();
    }

    public void enableFeedbackForm(String method) {
        options.enableFeedbackForm(method);
    }

    public void disableFeedbackForm() {
        options.disableFeedbackForm();
    }

    public void setMaxSessionLength(float seconds) {
        options.setMaxSessionLength(seconds);
    }

    public void setServerUrl(String url) {
        url = normalizeServerUrl(url);
        serverUrl = url;

        apiClient = httpClientFactory.create(url);
    }

    private String normalizeServerUrl(String url) {
        if (url.contains("http://")) {
            url = url.replace("http", "https");
        } else if (!url.contains("https")) {
            url = "https://" + url;
        }

        if (!url.endsWith("/")) {
            url = url + "/";
        }

        if (!url.contains("services")) {
            url = url + "services/";
        }

        return url;
    }

    /**
     * Location updates are ignored until a session has loaded settings that enable location and
     * startSession has created the tracker.
     */
    public void onLocationChanged(Location location) {
        // Sessions that have disabled location tracking should ignore GPS callbacks
        if (featureConfig == null || locationTracker == null || !featureConfig.isLocationEnabled()) {
            return;
        }

        // Stores the fix and then forces an immediate sample, instead of waiting for the periodic
        // tick, so the event carries the new location.
        locationTracker.setLocation(location);

        // Trigger update, so that the location is updated
        locationTracker.update();
    }

    /**
     * Unlike recordNetworkEvent, this does not check for an active session; the event goes to
     * whatever queue is current.
     */
    public void logEventName(String eventName) {
        HashMap data = new HashMap(1);
        data.put("name", eventName);
        Event event = new Event(25, data);
        eventQueue.add(event);
    }

    public void setUserId(String userId) {
        userData.setCorrelationId(userId);
    }

    /**
     * Returns whatever UserData.setAttribute reports for the key.
     */
    public boolean addAttributeIfAbsent(String key, String value) {
        return this.userData.setAttribute(key, value);
    }

    public void addAttributes(String key, Map values) {
        userData.setCorrelationAndAttributes(key, values);
    }

    /**
     * A manual pause blocks resumeSession until this call clears the flag, even when the app comes
     * back to the foreground.
     */
    public void onResume() {
        manuallyPaused = false;
        resumeSession();
    }

    public void onPause() {
        manuallyPaused = true;
        suspendSession();
    }

    public String getSessionUrl() {
        return sessionProvider.getSessionUrl();
    }

    /**
     * Queues an event with code 19 only when a session is active. The teardown in stopSession
     * always runs.
     */
    public void stop() {
        if (sessionProvider.isSessionActive()) {
            eventQueue.addEvent(19);
        }
        stopSession();
    }

    /**
     * Duplicates, judged by equals, are ignored, so a listener registered twice is notified once.
     */
    public void addSessionListener(SessionStateListener sessionStateListener) {
        if (!sessionListeners.contains(sessionStateListener)) {
            sessionListeners.add(sessionStateListener);
        }
    }

    public void sendFeedback(final String text) {
        // Seconds since the session start as a float. For example, 2,500 ms gives 2.5.
        float timestamp = (System.currentTimeMillis() - sessionStartTime) / 1000f;

        FormData formData = new FormData(buildRequestParams());
        formData.add("sessionToken", session.getToken());
        formData.add("text", text);
        formData.add("timestamp", String.valueOf(timestamp));

        apiClient.sendFeedback(formData, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                Log.v(LogTags.logTag, "Nice! Feedback sent " + s);
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                Log.e(LogTags.logTag, "Failed to send user feedback: " + s, throwable);
            }
        });
    }

    /**
     * Stored as a verbose log event, with the message in the tag slot and the value as the text.
     * Any failure is swallowed.
     */
    public void addCustomEvent(String message, String value) {
        if (eventQueue != null) {
            try {
                eventQueue.add(new LogEvent((System.currentTimeMillis() - sessionStartTime) / 1000.0, "V", message, value));
            } catch (Throwable ignored) {
                // ignored
            }
        }
    }

    public void attachFile(File file) {
        modules.attachFile(file);
    }

    /**
     * Builds a tracker for each root window view every second. The field ends up holding the
     * tracker of the last view scanned, and it starts paused when collectors are paused.
     */
    private class ViewScanTask extends TimerTask {
        @Override
        public void run() {
            View[] views = WindowViews.getRootViews();

            if (views == null) {
                return;
            }

            for (View view : views) {
                viewTracker = ViewTrackers.create(view, eventQueue, featureConfig, secureViewRegistry);
                if (periodicTask.isPaused()) {
                    viewTracker.pause();
                }
            }
        }
    }

    /**
     * Every 60 seconds it queues an event with code 0 and flushes, which also pushes out anything
     * else waiting in the queue.
     */
    private class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            if (eventQueue != null) {
                Event event = new Event(0);
                eventQueue.add(event);
                eventQueue.flush();
            }
        }
    }

    /**
     * Runs once, 5 seconds after installHooks, and installs this controller's crash handler again.
     */
    private class CrashReportTask extends TimerTask {
        @Override
        public void run() {
            CrashHandler.install(SessionController.this);
        }
    }

    /**
     * Notifies listeners with the limit divided by 1000, takes a last sensor sample, stops the
     * periodic task and then ends the session.
     */
    private class SessionLengthTask extends TimerTask {
        @Override
        public void run() {
            logDebug("Session is longer than limit of " + Math.floor(featureConfig.getMaxSessionLength()) + " seconds");
            for (SessionStateListener l : sessionListeners) {
                l.onSessionLengthReached(featureConfig.getMaxSessionLength() / 1000);
            }
            eventQueue.add(new SessionLengthEvent());
            periodicTask.run();
            periodicTask.stop();
            stopSession();
        }
    }

    private void flushFeedbackForm() {
        if (feedbackForm != null) {
            feedbackForm.dismiss();
        }
    }

    /**
     * The background timer is cancelled and cleared, so the next onEnterBackground builds a fresh
     * one.
     */
    private void cancelTimers() {
        if (backgroundTask != null) {
            backgroundTask.cancel();
        }

        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    /**
     * Teardown order: modules first, then the session url is saved, then the session timer is
     * cancelled with every task scheduled on it, the queue, the screenshot task and the log reader
     * are stopped, and the background timers are cancelled. A new empty Session then makes
     * isSessionActive false before listeners hear onSessionStopped.
     */
    private void stopSession() {
        synchronized (session) {
            modules.onSessionStop();

            Session oldSession = session;

            lastSessionUrl = getSessionUrl();

            logDebug("Stop session: " + lastSessionUrl);

            Timer sessionTimer = oldSession.getTimer();

            if (sessionTimer != null) {
                sessionTimer.cancel();
                sessionTimer.purge();
            }

            if (eventQueue != null) {
                eventQueue.stop();
            }

            if (screenshotTask != null) {
                screenshotTask.stop();
                screenshotTask = null;
            }

            if (logReader != null) {
                logReader.stop();
                logReader = null;
            }

            cancelTimers();

            // new session instance
            session = new Session();

            for (SessionStateListener listener : sessionListeners) {
                listener.onSessionStopped();
            }
        }
    }

    /**
     * Matches on the simple class name alone, so resumeSession does not start a session while that
     * activity is on screen.
     */
    private boolean isAutoUpdateActivity(Activity activity) {
        if (activity != null) {
            if (activity.getClass().getSimpleName().contentEquals("AutoUpdateActivity")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored endpoint when it has no expiry or its expiry date is still ahead. An
     * expired or unparseable expiry returns defaultUrl, and with nothing stored, defaultUrl is
     * returned as well.
     */
    String getServerUrl(Context context, String defaultUrl) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE);

        String servedUrl = preferences.getString(ParamKeys.ENDPOINT, defaultUrl);
        String expiration = preferences.getString(ParamKeys.ENDPOINT_EXPIRATION, null);

        if (expiration != null) {
            try {
                Date now = new Date();
                Date expirationDate = DATE_FORMAT.parse(expiration);

                if (now.after(expirationDate))
                    return defaultUrl;
            } catch (Exception ignored) {
                return defaultUrl;
            }
        }

        return servedUrl;
    }

    /**
     * apply() writes asynchronously, but the in-memory preferences change at once, so the
     * getServerUrl call that follows sees the new values.
     */
    void saveEndpoint(Context context, String host, String expiration) {
        context.getApplicationContext()
                .getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE)
                .edit()
                .putString(ParamKeys.ENDPOINT, host)
                .putString(ParamKeys.ENDPOINT_EXPIRATION, expiration)
                .apply();
    }

    public void maskView(View view) {
        secureViewRegistry.addSecureView(view);
    }

    public void registerSecureViewId(Integer viewId) {
        secureViewRegistry.addSecureViewId(viewId);
    }

    /**
     * Gives modules, sensors and tasks a live view of controller state. Every getter reads the
     * current field, so values change after startSession, stopSession or a server answer.
     */
    final SdkCore sessionProvider = new SdkCore() {
        @Override
        public boolean isCrashHandlerInstalled() {
            return CrashHandler.isInstalled();
        }

        @Override
        public AppInfo getAppInfo() {
            return sessionInfo;
        }

        @Override
        public Session getSession() {
            return session;
        }

        @Override
        public String getFilesDir() {
            File root = context.getFilesDir();

            if (root == null) {
                return null;
            } else {
                return root.getAbsolutePath();
            }
        }

        @Override
        public JSONObject getDeviceData() {
            return deviceInfo.toJson(context);
        }

        // Active means the server has issued a token and, when a limit is set, the current time is
        // no later than sessionStartTime plus the max length in milliseconds.
        @Override
        public boolean isSessionActive() {
            if (getSession().getToken() == null) {
                return false;
            }

            if (featureConfig.getMaxSessionLength() != -1 && System.currentTimeMillis() > (sessionStartTime + featureConfig.getMaxSessionLength())) {
                return false;
            }

            return true;
        }

        @Override
        public long getSessionStartTime() {
            return sessionStartTime;
        }

        @Override
        public String getSessionUrl() {
            return getSession().getUrl();
        }

        @Override
        public String getUserId() {
            return userData.getCorrelationId();
        }

        @Override
        public String getActivityName() {
            return lastActivityName;
        }

        @Override
        public String getServerUrl() {
            return serverUrl;
        }

        @Override
        public String getAppToken() {
            return appToken;
        }

        @Override
        public String getPlatform() {
            return "0";
        }

        @Override
        public String getBundleVersion() {
            return String.valueOf(PackageUtils.getVersionCode(context));
        }

        @Override
        public String getBundleShortVersion() {
            return PackageUtils.getVersionName(context);
        }

        @Override
        public String getBundleDisplayName() {
            String packageName = PackageUtils.getPackageName(context);
            return PackageUtils.getDisplayName(systemServices.packageManager, packageName);
        }

        @Override
        public String getBundleIdentifier() {
            return PackageUtils.getPackageName(context);
        }

        // A stored tester id of 0 or below is reported as null instead of "0".
        @Override
        public String getTesterId() {
            int testerId = SessionController.this.getTesterId(context);
            return testerId > 0 ? String.valueOf(testerId) : null;
        }

        @Override
        public Settings getSettings() {
            return featureConfig;
        }

        @Override
        public ApiClientFactory getApiClientFactory() {
            return httpClientFactory;
        }

        @Override
        public SdkContext getEventQueue() {
            return eventQueue;
        }

        @Override
        public ApiClient getApiClient() {
            return apiClient;
        }

        @Override
        public SecureViewRegistry getSecureViewRegistry() {
            return secureViewRegistry;
        }

        @Override
        public JSONObject getAttributes() {
            return userData.getAttributesJson();
        }

        @Override
        public String getServerSdkName() {
            return LogTags.sdkLabel;
        }
    };

    /**
     * Sets context and system services so the status request can be built, and uses its own client
     * for the resolved endpoint without replacing the apiClient field.
     */
    public void checkDistribution(Context context, String appToken, DistributionStatusListener listener) {
        if (context == null) {
            Log.e(LogTags.logTag, "Context cannot be null");
            return;
        }

        this.context = context.getApplicationContext();
        systemServices = new SystemServices(this.context);

        String endpoint = getServerUrl(context, serverUrl);
        ApiClient apiClient = httpClientFactory.create(endpoint);

        DistributionStatusFetcher distributionTask = new DistributionStatusFetcher(sessionProvider, apiClient);
        distributionTask.fetchStatus(appToken, listener);
    }


    /**
     * Fetches the system services once from the application context. startSession and
     * checkDistribution replace this object each time they run.
     */
    private class SystemServices {
        private final PackageManager packageManager;
        private final ActivityManager activityManager;
        private final TelephonyManager telephonyManager;
        private final SensorManager sensorManager;
        private final LocationManager locationManager;
        private final WifiManager wifiManager;
        private final ConnectivityManager connectivityManager;

        public SystemServices(Context context) {
            packageManager = context.getPackageManager();
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Receives the activity tracker's callbacks. It drives pausing in the background, the
     * background stop timer and resuming in the foreground.
     */
    Module lifecycleListener = new Module() {
        @Override
        public void onEnterBackground() {
            // Queues and flushes an event with code 4 before pausing, so it is sent while the app
            // is still allowed to work in the background.
            eventQueue.addEvent(4);
            eventQueue.flush();
            onBackgroundEnter();

            logDebug("backgroundTimer started " + backgroundTimeout + " (ms)");

            // After backgroundTimeout ms in the background, the task queues an event with code 17
            // when a session is still active, stops the session and cancels its own timer.
            // onForeground cancels it first if the app returns in time.
            backgroundTimer = new Timer("lanviza-background-timer");
            backgroundTask = new TimerTask() {
                @Override
                public void run() {
                    if (sessionProvider.isSessionActive()) {
                        eventQueue.addEvent(17);
                    }

                    stopSession();

                    if (backgroundTimer != null) {
                        backgroundTimer.cancel();
                    }
                }
            };

            backgroundTimer.schedule(backgroundTask, backgroundTimeout);
        }

        @Override
        public void onForeground(Context context) {
            // Cancels the pending background stop before resuming, so returning in time keeps the
            // same session.
            cancelTimers();
            onForegroundEnter();

            if (eventQueue != null) {
                eventQueue.addEvent(5);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            modules.onActivityPaused(activity);

            if (feedbackForm != null) {
                feedbackForm.onActivityPaused();
            }

            // The update dialog is dismissed while its activity is paused and shown again over
            // whichever activity becomes visible next.
            if (newVersionDialog.isShowing()) {
                newVersionDialog.dismiss();
            }
        }

        @Override
        public void onActivityVisible(Activity activity) {
            modules.onActivityResumed(activity);

            if (feedbackForm != null) {
                feedbackForm.onActivityResumed();
            }

            if (newVersionDialog.isShowing()) {
                logDebug("Recreating NewVersionDialog onActivityResumed");
                newVersionDialog.show(activity);
            }
        }

        @Override
        public void onActivityChanged(String activity) {
            setActivityName(activity);
        }
    };


    /**
     * Collectors keep running in the background only when the settings allow background recording;
     * the feedback form is released and screenshots are paused in every case.
     */
    private void onBackgroundEnter() {
        appInBackground = true;

        if (featureConfig != null) {
            if (!featureConfig.isBackgroundRecordingEnabled()) {
                pauseCollectors();
            }
        }

        releaseFeedback();
        pauseScreenshots();
    }

    private void onForegroundEnter() {
        appInBackground = false;

        resumeSession();
    }

    /**
     * Used by onPause; unlike onBackgroundEnter, it pauses collectors regardless of the
     * background-recording setting.
     */
    private void suspendSession() {
        releaseFeedback();
        pauseCollectors();
        pauseScreenshots();
    }

    /**
     * A new session starts only when none is active, begin has supplied a token and context, and
     * no update dialog or update activity is on screen. It passes lastSessionUrl so the sessions
     * are linked.
     */
    private void resumeSession() {
        if (manuallyPaused) {
            return;
        }

        if (appInBackground) {
            return;
        }

        Activity pausedActivity = activityTracker.getCurrentActivity();

        if (!sessionProvider.isSessionActive() && appToken != null && context != null && !newVersionDialog.isShowing() && !isAutoUpdateActivity(pausedActivity)) {
            startSession(context, lastSessionUrl);
        }

        updateFeedbackTrigger();
        resumeCollectors();
        resumeScreenshots();
    }

    private void pauseScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(true);
        }
    }

    private void resumeScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(false);
        }
    }

    /**
     * periodicTask is dereferenced without a check, so this relies on startSession having created
     * it.
     */
    private void pauseCollectors() {
        if (logReader != null) {
            logReader.pause();
        }

        periodicTask.pause();
        viewTracker.pause();
    }

    private void resumeCollectors() {
        if (logReader != null) {
            logReader.resume();
        }

        periodicTask.resume();
        viewTracker.resume();
    }

    private void releaseFeedback() {
        if (feedbackForm != null) {
            feedbackForm.release();
        }
    }

    /**
     * Any existing form is released and replaced. A default FeedbackOptions is built once when the
     * caller never set one and is then kept for later forms.
     */
    private void initFeedback() {
        if (feedbackForm != null) {
            releaseFeedback();
            feedbackForm = null;
        }

        feedbackForm = new FeedbackForm(activityTracker, sessionProvider, context, systemServices.sensorManager);

        if (feedbackOptions == null) {
            feedbackOptions = new FeedbackOptions.Builder().build();
        }

        feedbackForm.setOptions(feedbackOptions);

        updateFeedbackTrigger();
    }

    /**
     * Without an explicit enableFeedbackForm option, the server setting decides about shake. With
     * one, the option string is split on "|". For example, "shake|x" contains "shake" and enables
     * the gesture. Nothing here turns the gesture off.
     */
    private void updateFeedbackTrigger() {
        if (feedbackForm == null || featureConfig == null) {
            return;
        }

        String feedbackMethods = options.getString("enableFeedbackForm", null);
        if (feedbackMethods == null) {
            if (featureConfig.isShakeFeedbackEnabled()) {
                feedbackForm.enableShakeGesture();
            }
        } else {
            String[] parts = feedbackMethods.trim().split("\\|");
            if (Arrays.asList(parts).contains("shake")) {
                feedbackForm.enableShakeGesture();
            }
        }
    }

    /**
     * Undoes the lifecycle registration made in begin; it does nothing before a context has been
     * set.
     */
    void unregisterCallbacks() {
        if (context != null) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(activityTracker);
        }
    }

    /**
     * True when no start request is in flight, as set by startSession, restartSession, onFinish
     * and the fail path.
     */
    boolean isReadyToStart() {
        return canStartSession;
    }
}
