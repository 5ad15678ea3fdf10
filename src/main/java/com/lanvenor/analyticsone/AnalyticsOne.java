package com.lanvenor.analyticsone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analyticsone.payload.EventPayload;
import com.lanvenor.analyticsone.payload.IdentifyPayload;
import com.lanvenor.analyticsone.payload.Payload;
import com.lanvenor.analyticsone.payload.ScreenPayload;
import com.lanvenor.analyticsone.payload.SessionPayload;

/**
 * Facade that forwards identify, event, page and session calls to an IntegrationManager shared by
 * all registered analytics back ends.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AnalyticsOne {

    /**
     * The log level levels.
     */
    public enum LogLevel {
        /**
         * No log will be output.
         */
        NONE,

        /**
         * Logs the essential information messages, unexpected errors will be logged in
         * this level also.
         */
        INFO,

        /**
         * Logs the extremely detailed running information.
         */
        VERBOSE;

        /**
         * Tests whether level is enabled.
         *
         * @return true if level is enabled; otherwise false.
         */
        public boolean isEnabled() {
            return this != NONE;
        }
    }

    /**
     * The callback for saving result and notify others
     */
    protected static interface ResultCallback {
        void onResult(Object obj);
    }

    protected static final String DOT_ANALYTICS_KEY = "Dot Analytics";
    protected static final String GOOGLE_ANALYTICS_KEY = "Google Analytics";
    protected static final String UMENG_ANALYTICS_KEY = "Umeng Analytics";
    protected static final String ALL_ANALYTICS_KEY = "All Analytics";

    private static final String LOGTAG = "AnalyticsOne.Api";
    private static final long DEFAULT_TIMEOUT_MS = 3000;

    // Keyed by application context, so every Activity of one app shares the same instance.
    private static final Map<Context, AnalyticsOne> sInstances = new HashMap<Context, AnalyticsOne>();

    private final Context mContext;

    private boolean autoTracking;

    private final Application application;

    private final IntegrationManager integrationManager;

    //Dot Analytics Id
    String appId = null;

    String deviceId = null;

    JSONObject deftIdList = null;

    LogLevel logLevel = LogLevel.INFO;

    // Returns null, rather than throwing, for a null context.
    public static synchronized AnalyticsOne getInstance(Context context) {
        if (context == null) {
            Log.e(LOGTAG, "DotAnalytics.getInstance got a null context object!");
            return null;
        }

        synchronized (sInstances) {
            // Normalise to the application context so the key is stable and no Activity is
            // retained.
            final Context appContext = context.getApplicationContext();
            AnalyticsOne instance = sInstances.get(appContext);
            if (instance == null) {
                instance = new AnalyticsOne(appContext);
                sInstances.put(appContext, instance);
            }
            return instance;
        }
    }

    // Released by AllAnalyticsCallback once every integration reports ready. The constructor waits
    // on it.
    final CountDownLatch latch = new CountDownLatch(1);

    AnalyticsOne(Context context) {
        mContext = context;
        autoTracking = false;
        // The cast throws ClassCastException if the application context is not an Application.
        application = (Application) context.getApplicationContext();
        if (application == null) {
            throw new IllegalArgumentException("Application context must not be null.");
        }
        // Installed before the integrations start, so crashes during their setup are reported too.
        enableUncaughtExceptionHandler();

        integrationManager = new IntegrationManagerFactory(this).createIntegrationManager(this);
        // Callbacks must be registered before waiting on the latch, or AllAnalyticsCallback could
        // never count it down.
        dispatchRegisterCallback();
        try {
            // Blocks the calling thread, often the main thread, for at most 3 seconds. On timeout,
            // construction continues and appId and deviceId may still be null.
            latch.await(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            if (logLevel.isEnabled()) {
                AnalyticsUtils.logDebug("Interrupted on awaiting analytics one initialization .");
            }
        }
    }

    private void dispatchRegisterCallback() {
        integrationManager.postRegisterCallback(GOOGLE_ANALYTICS_KEY, new GoogleAnalyticsCallback(this));
        integrationManager.postRegisterCallback(UMENG_ANALYTICS_KEY, new UmengAnalyticsCallback(this));
        integrationManager.postRegisterCallback(DOT_ANALYTICS_KEY, new DotAnalyticsCallback(this));
        integrationManager.postRegisterCallback(ALL_ANALYTICS_KEY, new AllAnalyticsCallback(this));
    }

    /**
     * Returns application id from {@link com.lanvenor.analytics.DotAnalytics}
     * @return the application id.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Returns device id from {@link com.lanvenor.analytics.DotAnalytics}
     * @return the device id.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns deft id from {@link com.lanvenor.analytics.DotAnalytics}
     * @return the deft id list.
     */
    public JSONObject getDeftIdList() {
        return deftIdList;
    }

    /**
     * User identification
     * @param id must not be null or empty
     */
    public void identify(String id) {
        if (AnalyticsUtils.isBlank(id)) {
            throw new IllegalArgumentException("id must not be null or empty.");
        }
        IdentifyPayload payload = new IdentifyPayload(id);
        this.submit(payload);
    }

    /**--------------------------------------Event tracking--------------------------------------**/

    /**
     * Event tracking api
     * @param eventId must not be null or empty.
     */
    public void capture(String eventId) {
        // The default flags are 7, meaning all three low flag bits are set.
        capture(eventId, 7);
    }

    /**
     * Event tracking api
     * @param eventId must not be null or empty.
     * @param flags specifies the event sending option.
     */
    public void capture(String eventId, int flags) {
        capture(eventId, flags, 0);
    }

    /**
     * Event tracking api
     * @param eventId must not be null or empty.
     * @param flags  specifies the event sending option.
     * @param mode  specifies the additional event sending option.
     */
    public synchronized void capture(String eventId, int flags, int mode) {
        if (AnalyticsUtils.isBlank(eventId)) {
            throw new IllegalArgumentException("eventId must not be null or empty.");
        }
        // Bit 0 of mode limits the event to once per day. A second call on the same day returns
        // without sending.
        if ((mode & 1) != 0) {
            int uvDay = getUVDay(eventId);
            int today = DateUtils.getDayOfMonthLocal();
            if (uvDay == today) {
                return;
            }
            // The day is recorded before submit, so the event counts as sent even if dispatch
            // later fails.
            putUVDay(eventId);
        }

        // Only the low three flag bits are kept; higher bits are discarded.
        EventPayload payload = new EventPayload(eventId, flags & 7);
        this.submit(payload);
    }

    /**
     * Event tracking api
     * @param eventId must not be null or empty.
     * @param attributes the extra attributes of the target event.
     */
    public void capture(String eventId, Map<String, String> attributes) {
        capture(eventId, attributes, 7);
    }

    /**
     * Event tracking api
     * @param eventId must not be null or empty.
     * @param attributes the extra attributes of the target event.
     * @param flags  specifies the event sending option.
     */
    public void capture(String eventId, Map<String, String> attributes, int flags) {
        capture(eventId, attributes, flags, 0);
    }

    /**
     * Event tracking api
     * @param eventId must not be null or empty.
     * @param attributes the extra attributes of the target event.
     * @param flags  specifies the event sending option.
     * @param mode  specifies the additional event sending option.
     */
    public synchronized void capture(String eventId, Map<String, String> attributes, int flags, int mode) {
        if (AnalyticsUtils.isBlank(eventId)) {
            throw new IllegalArgumentException("eventId must not be null or empty.");
        }
        if ((mode & 1) != 0) {
            int uvDay = getUVDay(eventId);
            int today = DateUtils.getDayOfMonthLocal();
            if (uvDay == today) {
                return;
            }
            putUVDay(eventId);
        }

        EventPayload payload = new EventPayload(eventId, attributes, flags & 7);
        this.submit(payload);
    }

    /**
     * Event tracking api
     * @param eventId must not be null or empty.
     * @param attributes the extra attributes of the target event.
     */
    public void capture(String eventId, JSONObject attributes) {
        capture(eventId, attributes, 7);
    }

    /**
     * Event tracking api
     * @param eventId must not be null or empty.
     * @param attributes the extra attributes of the target event.
     * @param flags  specifies the event sending option.
     */
    public void capture(String eventId, JSONObject attributes, int flags) {
        capture(eventId, attributes, flags, 0);
    }

    /**
     * Event tracking api
     * @param eventId must not be null or empty.
     * @param attributes the extra attributes of the target event.
     * @param flags  specifies the event sending option.
     * @param mode specifies the additional event sending option.
     */
    public synchronized void capture(String eventId, JSONObject attributes, int flags, int mode) {
        if (AnalyticsUtils.isBlank(eventId)) {
            throw new IllegalArgumentException("eventId must not be null or empty.");
        }
        if ((mode & 1) != 0) {
            int uvDay = getUVDay(eventId);
            int today = DateUtils.getDayOfMonthLocal();
            if (uvDay == today) {
                return;
            }
            putUVDay(eventId);
        }

        EventPayload payload = new EventPayload(eventId, attributes, flags & 7);
        this.submit(payload);
    }

    // Returns 0 when nothing is stored, and 0 never matches a real day.
    private int getUVDay(String eventId) {
        JSONObject uvDayJson = PrefsUtils.getJson(mContext, "UVDay");
        return JsonHelper.optInt(uvDayJson, eventId, 0);
    }

    // Read-modify-write of the whole UVDay JSON; the capture methods that call it hold the
    // instance's lock, so concurrent calls neither lose entries nor both pass the day check.
    private void putUVDay(String eventId) {
        JSONObject uvDayJson = PrefsUtils.getJson(mContext, "UVDay");
        int today = DateUtils.getDayOfMonthLocal();
        uvDayJson = JsonHelper.putValue(uvDayJson, eventId, today);
        PrefsUtils.putJson(mContext, "UVDay", uvDayJson);
    }

    /**
     * Page tracking api
     * @param activity must not be null.
     * @param pageId optional page id.
     */
    public void pageResume(Activity activity, String pageId) {
        if (this.autoTracking) {
            if (logLevel.isEnabled()) {
                AnalyticsUtils.logDebug("Auto activity tracking is enabled, no need do this again.");
            }
            return;
        }
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        ScreenPayload payload = new ScreenPayload(activity, pageId, ScreenPayload.ScreenState.resume);
        this.submit(payload);
    }

    /**
     * Page tracking api
     * @param activity must not be null.
     * @param pageId optional page id.
     */
    public void pagePause(Activity activity, String pageId) {
        if (this.autoTracking) {
            if (logLevel.isEnabled()) {
                AnalyticsUtils.logDebug("Auto activity tracking is enabled, no need do this again.");
            }
            return;
        }
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        ScreenPayload payload = new ScreenPayload(activity, pageId, ScreenPayload.ScreenState.pause);
        this.submit(payload);
    }

    /**
     * Session tracking api
     * @param activity must not be null.
     */
    public void sessionResume(Activity activity) {
        if (this.autoTracking) {
            if (logLevel.isEnabled()) {
                AnalyticsUtils.logDebug("Auto session tracking is enabled, no need do this again.");
            }
            return;
        }
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        SessionPayload payload = new SessionPayload(activity, SessionPayload.SessionState.resume);
        this.submit(payload);
    }

    /**
     * Session tracking api
     * @param activity must not be null.
     */
    public void sessionPause(Activity activity) {
        if (this.autoTracking) {
            if (logLevel.isEnabled()) {
                AnalyticsUtils.logDebug("Auto session tracking is enabled, no need do this again.");
            }
            return;
        }
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        SessionPayload payload = new SessionPayload(activity, SessionPayload.SessionState.pause);
        this.submit(payload);
    }

    /**
     * Register the analytics one javascript interface for the target webview
     * @param webView must not be null.
     */
    public void registerJSInterface(WebView webView) {
        if (null == webView) {
            throw new IllegalArgumentException("webview must not be null.");
        }
        (new JsInterfaceBinder()).attach(this, webView, null);
    }

    /**
     * Register the analytics one javascript interface for the target webview
     * @param webView must not be null.
     * @param webChromeClient WebChromeClient instance
     */
    public void registerJSInterface(WebView webView, WebChromeClient webChromeClient) {
        if (null == webView) {
            throw new IllegalArgumentException("webview must not be null.");
        }
        (new JsInterfaceBinder()).attach(this, webView, webChromeClient);
    }

    /**
     * Dispatches the specified payload to the integration manager.
     * @param payload must not be null.
     */
    void submit(Payload payload) {
        if (logLevel.isEnabled()) {
            AnalyticsUtils.logDebug("Created payload %s.", payload);
        }
        integrationManager.postTrackingEvent(payload);
    }

    /**
     * Native debug messaging.
     * @param msg to be displayed in Toast instance
     */
    public void showToast(String msg) {
        if (logLevel.isEnabled()) {
            AnalyticsUtils.logDebug("Js Invoker Native Debug Function");
        }
        Toast.makeText(application, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Enables/disables automatic activity tracking feature. The default value is disabled.
     * @param enabled enables automatic activity tracking if true; otherwise disables it.
     */
    public void enableAutoTracking(boolean enabled) {
        this.autoTracking = enabled;
        integrationManager.setLifecycleCallbacks(enabled);
    }

    /**
     * Returns the application context in which the global singleton instance of the {@link AnalyticsOne}
     * client will be executed.
     */
    public Application getApplication() {
        return application;
    }

    /**
     * Gets the debugging log level.
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the debugging log level.
     */
    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    // Chains to the existing handler instead of replacing it, so the app's default crash behaviour
    // is kept.
    private synchronized void enableUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionReporter(this, currentHandler));
    }

}
