/*
 * Public entry point of the analytics library, with one instance per application context. The
 * constructor wires an event tracker, an activity tracker that reports through it, and a session
 * manager whose listener reports expired sessions through it. The public methods reject a null key
 * argument and then delegate. trackUV adds a once-per-day filter per event name, using days stored
 * under "UVDay" in preferences.
 */
package com.lanvenor.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DotAnalytics {
    /**
     * Order matters here. mEventTracker must exist before ActivityTracker.getInstance receives it,
     * and before SessionEventListener later reads analytics.mEventTracker. If a tracker already
     * exists for this context, the one passed here is ignored.
     */
    DotAnalytics(Context context) {
        mContext = context;
        AppContextHolder.getInstance().setContext(context);        
        /* init event manager */
        mEventTracker = EventTracker.createTracker(context);
        /* init activity manager */
        mActivityTracker = ActivityTracker.getInstance(context, mEventTracker);
        /* init session manager */
        mSessionManager = SessionManager.getInstance(context, new SessionEventListener(this, context));
    }

    /**
     * Returns null for a null context. Otherwise instances are cached by application context, so
     * calls from different activities of one app get the same object.
     */
    public static synchronized DotAnalytics getInstance(Context context) {
        if (context == null) {
            Log.e(LOGTAG, "DotAnalytics.getInstance got a null context object!");
            return null;
        } else synchronized (sInstances) {
            Context appContext = context.getApplicationContext();
            DotAnalytics instance = sInstances.get(appContext);
            if (instance == null) {
                instance = new DotAnalytics(appContext);
                sInstances.put(appContext, instance);
            }
            return instance;
        }
    }

    public void userLogin() {
    }

    public void userLogout() {
    }

    public String getAppId() {
        return mEventTracker.getAppId();
    }

    public String getDeviceId() {
        return mEventTracker.getDeviceId();
    }

    public JSONObject getDeftIdList() {
        return mEventTracker.getDefaultIds();
    }

    /**
     * Sends the event at most once per day of month for each name, at priority 2. For example,
     * with "open" stored as 0 and today the 12th, it stores 12 and tracks "open"; a second call
     * that day sees 12 and does nothing. Synchronization stops two concurrent calls from both
     * reading the old day.
     */
    public synchronized void trackUV(String eventName) {
        if (this.getUVDay(eventName) != DateUtils.getDayOfMonthLocal()) {
            this.putUVDay(eventName);
            trackEvent(eventName);
        }
    }

    /**
     * Returns 0 when the name has no stored day.
     */
    private int getUVDay(String eventName) {
        JSONObject uvDayObject = PrefsUtils.getJson(mContext, "UVDay");
        return JsonUtils.optInt(uvDayObject, eventName, 0);
    }

    /**
     * Rewrites the whole "UVDay" object, so it relies on trackUV's lock to avoid losing a
     * concurrent update.
     */
    private void putUVDay(String eventName) {
        JSONObject uvDayObject = PrefsUtils.getJson(mContext, "UVDay");
        uvDayObject = JsonUtils.putValue(uvDayObject, eventName, DateUtils.getDayOfMonthLocal());
        PrefsUtils.putJson(mContext, "UVDay", uvDayObject);
    }

    public void timeEvent(String eventName) {
        if(null == eventName) {
            throw new IllegalArgumentException("eventName must not be null.");
        }
        mEventTracker.recordEventTime(eventName);
    }

    /**
     * Every trackEvent and trackError overload without a priority uses 2.
     */
    public void trackEvent(String eventName) {
        if(null == eventName) {
            throw new IllegalArgumentException("eventName must not be null.");
        }
        trackEvent(eventName, 2);
    }

    public void trackEvent(String eventName, String eventLabel) {
        if(null == eventName) {
            throw new IllegalArgumentException("eventName must not be null.");
        }
        mEventTracker.track(eventName, eventLabel, 2);
    }

    public void trackEvent(String eventName, JSONObject eventAttributes) {
        if(null == eventName) {
            throw new IllegalArgumentException("eventName must not be null.");
        }
        mEventTracker.track(eventName, eventAttributes, 2);
    }

    public void trackEvent(String eventName, Map<String, Object> eventAttributes) {
        if(null == eventName) {
            throw new IllegalArgumentException("eventName must not be null.");
        }
        mEventTracker.track(eventName, eventAttributes, 2);
    }

    /**
     * The priority is passed on unchanged, with no range check here.
     */
    public void trackEvent(String eventName, int eventPriority) {

        if(null == eventName) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.track(eventName, eventPriority);
    }

    public void trackEvent(String eventName, String eventNote, int eventPriority) {

        if(null == eventName) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.track(eventName, eventNote, eventPriority);
    }

    public void trackEvent(String eventName, JSONObject eventAttri, int eventPriority) {

        if(null == eventName) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.track(eventName, eventAttri, eventPriority);
    }

    public void trackEvent(String eventName, Map<String, Object> eventAttri, int eventPriority) {

        if(null == eventName) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.track(eventName, eventAttri, eventPriority);
    }

    public void trackError(String errName) {
        if(null == errName) {
            throw new IllegalArgumentException("errorName must not be null.");
        }
        // Overloads without a message or exception pass null for them.
        mEventTracker.trackError(errName, null, null, 2);
    }

    public void trackError(String errName, String errMsg) {
        if(null == errName) {
            throw new IllegalArgumentException("errorName must not be null.");
        }
        mEventTracker.trackError(errName, errMsg, null, 2);
    }

    public void trackError(String errName, Exception exception) {
        if(null == errName) {
            throw new IllegalArgumentException("errorName must not be null.");
        }
        mEventTracker.trackError(errName, null, exception, 2);
    }

    public void trackError(String errName, String errMsg, Exception exception) {
        if(null == errName) {
            throw new IllegalArgumentException("errorName must not be null.");
        }
        mEventTracker.trackError(errName, errMsg, exception, 2);
    }

    public void trackError(String errName, String errMsg, Exception exception, int priority) {
        if(null == errName) {
            throw new IllegalArgumentException("errorName must not be null.");
        }

        mEventTracker.trackError(errName, errMsg, exception, priority);
    }

    public void activityResume(Activity activity) {
        // A null activity is rejected here on the caller's thread. Without this check the problem
        // would only surface later on the handler thread, after the call has returned.
        if(null == activity) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        mActivityTracker.activityResume(activity);
    }

    public void activityPause(Activity activity) {
        if(null == activity) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        mActivityTracker.activityPause(activity);
    }

    public void activityResume(Activity activity, String pagename) {
        if(null == activity) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        mActivityTracker.activityResume(activity, pagename);
    }

    public void activityPause(Activity activity, String pagename) {
        if(null == activity) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        mActivityTracker.activityPause(activity, pagename);
    }

    /**
     * sessionStart and sessionEnd map to the session manager's onResume and onPause. Expiry is
     * reported through SessionEventListener.
     */
    public void sessionStart() {
        mSessionManager.onResume();
    }

    public void sessionEnd() {
        mSessionManager.onPause();
    }

    /**
     * Installs a JavaScript interface on the given WebView.
     */
    public void registerJSInterface(WebView webView) {
        if(webView == null) {
            throw new IllegalArgumentException("webview must not be null.");
        }
        // Each call creates a new JsBridge. This form passes no WebChromeClient.
        new JsBridge().register(this, webView, null);
    }

    public void registerJSInterface(WebView webView, WebChromeClient webChromeClient) {
        if(webView == null) {
            throw new IllegalArgumentException("webview must not be null.");
        }
        new JsBridge().register(this, webView, webChromeClient);
    }

    public void showToast(String content) {
        Log.d("TAG", "Js Invoker Native Debug Function");
        // Uses the stored context, which getInstance sets to the application context.
        Toast.makeText(mContext, content, Toast.LENGTH_LONG).show();
    }

    /**
     * Package-private so SessionEventListener can read it directly.
     */
    final EventTracker mEventTracker;
    private final Context mContext;
    private final ActivityTracker mActivityTracker;
    private final SessionManager mSessionManager;
    private static final String LOGTAG = "DotAnalytics.Api";
    /**
     * Private, and entries are never removed, so each instance lasts as long as the process.
     */
    private static final Map<Context, DotAnalytics> sInstances =
        new HashMap<Context, DotAnalytics>();
}
