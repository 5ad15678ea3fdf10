/*
 * Records page resume and pause events for activities on a background handler thread, which builds
 * the event properties and hands them to the event tracker. One tracker exists per application
 * context, cached in a static map. Each resume or pause call packs the activity and an optional
 * page name into a JSONObject that travels as the message payload. The handler unpacks it and, on
 * resume, first checks whether an app-up event has already been sent today. That check uses a
 * day-of-month stored under "AppStatus" in preferences, and it is read and written only from the
 * handler thread.
 */
package com.lanvenor.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTracker {
    /**
     * Returns null for a null context. Trackers are keyed by the application context, so every
     * activity of one app shares a tracker. The eventTracker argument only matters on the first
     * call for that context; later calls return the cached instance and ignore it.
     */
    public static synchronized ActivityTracker getInstance(Context context, EventTracker eventTracker) {
        if (context == null) {
            Log.e(LOGTAG, "ActivityManager.getInstance got a null context object!");
            return null;
        } else {
            synchronized (activityTrackers) {
                Context appContext = context.getApplicationContext();
                ActivityTracker instance;
                if (!activityTrackers.containsKey(appContext)) {
                    instance = new ActivityTracker(appContext, eventTracker);
                    activityTrackers.put(appContext, instance);
                } else {
                    instance = activityTrackers.get(appContext);
                }
                return instance;
            }
        }
    }

    /**
     * Each construction starts its own HandlerThread named after the class. All resume and pause
     * messages for this tracker are then handled one at a time, in send order, on that thread.
     */
    public ActivityTracker(Context context, EventTracker tracker) {
        this.context = context;
        HandlerThread thread = new HandlerThread(getClass().getCanonicalName());
        thread.start();
        this.handler = new ActivityHandler(thread.getLooper());
        this.eventTracker = tracker;
    }

    /**
     * Only the payload is built on the caller's thread. The tracking work runs later on the
     * handler thread.
     */
    public void activityResume(Activity activity) {
        Message msg = handler.obtainMessage();
        msg.what = ActivityHandler.ON_RESUME;
        msg.obj = buildActivityJson(activity, null);
        handler.sendMessage(msg);
    }

    public void activityPause(Activity activity) {
        Message msg = handler.obtainMessage();
        msg.what = ActivityHandler.ON_PAUSE;
        msg.obj = buildActivityJson(activity, null);
        handler.sendMessage(msg);
    }

    /**
     * A null pageName behaves like the one-argument overload, because putting a null value into a
     * JSONObject removes the key, so the handler never sees "pagename".
     */
    public void activityResume(Activity activity, String pageName) {
        Message msg = handler.obtainMessage();
        msg.what = ActivityHandler.ON_RESUME;
        msg.obj = buildActivityJson(activity, pageName);
        handler.sendMessage(msg);
    }

    public void activityPause(Activity activity, String pageName) {
        Message msg = handler.obtainMessage();
        msg.what = ActivityHandler.ON_PAUSE;
        msg.obj = buildActivityJson(activity, pageName);
        handler.sendMessage(msg);
    }

    public class ActivityHandler extends Handler {
        public ActivityHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message){
            // The payload is the JSONObject from buildActivityJson, which holds the Activity
            // itself as the "activity" value.
            JSONObject json = (JSONObject)message.obj;
            Activity activity = null;
            String pagename = null;
            try {
                activity = (Activity)json.get("activity");

                // has() is false when the page name was null, since buildActivityJson's put of
                // null left no "pagename" key.
                if (json.has("pagename")) {
                    pagename = (String)json.get("pagename");
                }
            } catch (JSONException error) {
                Logger.logException(context, LOGTAG, "Fetch json error for activityManager handler.", error);
            }
            switch (message.what) {
                case ON_RESUME: {
                    try {
                        // The app-up check runs before PAGE_RESUME is tracked, so on a new day
                        // APPUP_EVENT is sent ahead of that day's first resume event.
                        trackAppUp();
                        JSONObject object = new JSONObject();
                        object.put("packageName", activity.getPackageName());
                        object.put("componentName", activity.getComponentName().toShortString());
                        object.put("callingActivity", activity.getCallingActivity());
                        if (pagename != null) {
                            object.put("pagename", pagename);
                        }
                        // Uses priority 2, the same value the DotAnalytics overloads use when no
                        // priority is given.
                        eventTracker.track("PAGE_RESUME", object, 2);
                    } catch (JSONException err) {
                        Logger.logException(context, LOGTAG, "Exception tracking activityOnResume", err);
                    }
                }
                break;
                // Pause sends the same properties as resume, under PAGE_PAUSE, but does not touch
                // the stored app-up day.
                case ON_PAUSE: {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("packageName", activity.getPackageName());
                        object.put("componentName", activity.getComponentName().toShortString());
                        object.put("callingActivity", activity.getCallingActivity());
                        if (pagename != null) {
                            object.put("pagename", pagename);
                        }
                        eventTracker.track("PAGE_PAUSE", object, 2);
                    } catch (JSONException err) {
                        Logger.logException(context, LOGTAG, "Exception tracking activityOnPause", err);
                    }
                }
                break;
            }
        }

        private static final int ON_RESUME = 0;
        private static final int ON_PAUSE  = 1;
    }

    /**
     * Returns 0 when no day has been stored yet, so the first comparison in trackAppUp differs
     * from any nonzero day.
     */
    private int getAppUpDay() {
        JSONObject upDayObject = PrefsUtils.getJson(context, "AppStatus");
        return JsonUtils.optInt(upDayObject, "AppUp", 0);
    }

    private void putAppUpDay() {
        JSONObject upDayObject = PrefsUtils.getJson(context, "AppStatus");
        upDayObject = JsonUtils.putValue(upDayObject, "AppUp", DateUtils.getDayOfMonthLocal());
        PrefsUtils.putJson(context, "AppStatus", upDayObject);
    }

    /**
     * Only the day of month is compared. For example, stored 5 and today 6 sends APPUP_EVENT and
     * stores 6. But if the last resume was on the 5th and the next is on the 5th of a later month,
     * the values match and nothing is sent.
     */
    private void trackAppUp() {
        int today = DateUtils.getDayOfMonthLocal();
        if (this.getAppUpDay() != today) {
            eventTracker.track("APPUP_EVENT", 0);
            this.putAppUpDay();
        }
    }

    /**
     * On a JSONException it logs and returns the object as far as it was built. Its return type is
     * Object because the result is used only as a Message payload.
     */
    private Object buildActivityJson(Activity activity, String pagename) {
        JSONObject finalObject = null;
        try {
            finalObject = new JSONObject();
            finalObject.put("activity", activity);
            finalObject.put("pagename", pagename);
        } catch (JSONException error) {
            Logger.logException(context, LOGTAG, "Json put error for activityManager resume.", error);
        }
        return finalObject;
    }

    private EventTracker eventTracker;
    private ActivityHandler handler;
    private final Context context;
    private static final String LOGTAG = "DotAnalytics.ActvtyMgr";
    /**
     * Keyed by application context. The map is private and entries are never removed, so each
     * tracker and its thread last as long as the process.
     */
    private static final Map<Context, ActivityTracker> activityTrackers =
        new HashMap<Context, ActivityTracker>();
}
