/*
 * Collects analytics events for one app context and turns each into a tab-separated record that
 * RecordWriter writes. Each tracker owns a low-priority HandlerThread. The constructor queues
 * message 0 (load policy) and then message 1 (identify user), and every track call queues message
 * 2, so all of them are handled one at a time on that thread. identifyUser merges the identifiers
 * kept in preferences ("userInfo", "idInfo") with copies in Settings.System, which are read and
 * written only below API 23. When a queued event is handled, its line is built from buildHeader,
 * buildEventBody and a body prepared earlier; flushing and policy loading go to EventPoster.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.lanvenor.analytics.appinfo.AndroidPackageInfo;
import com.lanvenor.analytics.appinfo.AppInfo;
import com.lanvenor.analytics.deviceinfo.DeviceInfo;
import com.lanvenor.analytics.userinfo.AppIdProvider;
import com.lanvenor.analytics.userinfo.DeviceIdentifier;
import com.lanvenor.analytics.userinfo.SubscriberIdProvider;
import com.lanvenor.analytics.userinfo.UserIdentifier;
import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.JsonUtils;
import com.lanvenor.analytics.utils.Separators;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

    /**
     * One tracker per application context, filled only by createTracker while it holds both the
     * class monitor and this map's monitor.
     */
    private static final Map<Context, EventTracker> instances = new HashMap<Context, EventTracker>();
    private final Context context;
    private final Handler handler;
    /**
     * Serializes obtaining and posting messages from any caller thread.
     */
    private final Object lock = new Object();
    /**
     * Start times from recordEventTime, keyed by event name and guarded by the map's own monitor;
     * buildEventBody removes each entry as it reads it.
     */
    private final Map<String, Long> eventStartTimes;
    private AppIdProvider appIdProvider;
    private DeviceIdentifier deviceIdProvider;
    private UserIdentifier defaultIdProvider;
    private SubscriberIdProvider subscriberIdProvider;
    private AppInfo appInfo;
    private DeviceInfo phoneInfo;
    /**
     * Read and set only inside the synchronized installCrashHandler, so the wrapper is installed
     * at most once per tracker.
     */
    private boolean crashHandlerInstalled = false;
    /**
     * Null until message 0 has been handled; buildHeader, buildEventBody, trackError and
     * getEventSender all read it.
     */
    private IntegrationManager policy;
    /**
     * These three flags become true once the matching id is accepted or its "TRUE" marker is found
     * in idInfo; while any of them is false and policy.idCorrectionEnabled is set, buildEventBody
     * runs identifyUser again.
     */
    private boolean appIdOk = false;
    private boolean deviceIdOk = false;
    private boolean defaultIdOk = false;

    /**
     * Always called with an application context from createTracker. The thread must be started
     * before getLooper, which returns a looper only for a running thread.
     */
    EventTracker(Context context) {
        this.context = context;
        HandlerThread messageThread = new HandlerThread("com.lanvenor.analytics.AnalyticsTracker", Thread.MIN_PRIORITY);
        messageThread.start();
        this.handler = new MessageHandler(messageThread.getLooper());

        this.appIdProvider = new AppIdProvider(this.context);
        this.deviceIdProvider = new DeviceIdentifier(this.context);
        this.subscriberIdProvider = new SubscriberIdProvider(this.context);
        this.defaultIdProvider = new UserIdentifier(this.context);
        this.eventStartTimes = new HashMap<String, Long>();

        this.appInfo = new AndroidPackageInfo(this.context);
        this.phoneInfo = new DeviceInfo(this.context);

        // Both messages have a zero delay and are posted in this order, so the policy is loaded
        // before identification starts and before any event queued later.
        scheduleInit(0);
        scheduleIdentify(0);
    }

    /**
     * Returns the tracker bound to the application context of the given context,
     * creating it on first use.
     *
     * @param context any context of the app
     * @return the shared tracker, or null if the context is null
     */
    public static synchronized EventTracker createTracker(Context context) {
        // Keyed by getApplicationContext, so activities, services and the application itself share
        // one tracker.
        EventTracker tracker = null;
        if (context == null) {
            Log.e("DotAnalytics.Tracker", "EventTracker.createTracker got a null context object!");
        } else {
            synchronized (instances) {
                Context appContext = context.getApplicationContext();
                if (!instances.containsKey(appContext)) {
                    tracker = new EventTracker(appContext);
                    instances.put(appContext, tracker);
                } else {
                    tracker = instances.get(appContext);
                }
            }
        }
        return tracker;
    }

    /**
     * Posts message 1; MessageHandler then runs identifyUser on the tracker thread.
     */
    private void scheduleIdentify(long startDelay) {
        synchronized (lock) {
            final Message msg = Message.obtain();
            msg.what = 1;
            Logger.logInfo(context, "DotAnalytics.Tracker", "send a delayed message: " + msg.what + ", delayed: " + startDelay);
            this.handler.sendMessageDelayed(msg, startDelay);
        }
    }

    /**
     * Posts message 0, which loads the policy and applies its switches.
     */
    private void scheduleInit(long startDelay) {
        synchronized (lock) {
            final Message msg = Message.obtain();
            msg.what = 0;
            Logger.logInfo(context, "DotAnalytics.Tracker", "send a delayed message: " + msg.what + ", delayed: " + startDelay);
            this.handler.sendMessageDelayed(msg, startDelay);
        }
    }

    /**
     * The body is built on the caller's thread, but the header and event body are built later on
     * the tracker thread, so their timestamps, counts and durations reflect when the message is
     * handled.
     */
    private void sendEvent(String name, String body, int prior, long startDelay) {
        synchronized (lock) {
            final Message msg = Message.obtain();
            Bundle work = new Bundle();
            work.putString("name", name);
            work.putString("body", body);
            work.putInt("prior", prior);
            msg.what = 2;
            msg.setData(work);
            Logger.logInfo(context, "DotAnalytics.Tracker", "send a delayed message: " + msg.what + ", delayed: " + startDelay);
            this.handler.sendMessageDelayed(msg, startDelay);
        }
    }

    /**
     * Returns null from API 23 on, so every restore from Settings.System below is skipped there,
     * and writeSetting does nothing on those versions.
     */
    private String readSetting(String key) {
        return Build.VERSION.SDK_INT >= 23 ? null : Settings.System.getString(context.getContentResolver(), key);
    }

    private void writeSetting(String key, String value) {
        if (Build.VERSION.SDK_INT < 23) {
            Settings.System.putString(context.getContentResolver(), key, value);
        }
    }

    /**
     * Runs on the tracker thread, either from message 1 or from buildEventBody. It first restores
     * missing preference data from Settings.System, then either updates the stored userInfo with
     * any newly usable ids or, if there is none, creates it, and finally tracks USER_INCREASE or
     * USER_RECALL.
     */
    private void identifyUser() {
        boolean recallUser = false;
        boolean userInfoChanged = false;
        String packageName = context.getPackageName();

        // idInfo is restored from the system copy only when the preferences lack it, so local data
        // takes priority.
        String idsFromSystem = readSetting(context.getPackageName() + "_idInfo");
        if (idsFromSystem != null && PrefsUtils.getJson(context, "idInfo") == null) {
            PrefsUtils.putJson(context, "idInfo", this.parseJson(idsFromSystem));
        }

        // A system backup without local userInfo means the local data is gone but the backup
        // survived. The user is marked type 2, the backup becomes userInfo, and USER_RECALL is
        // tracked at the end.
        String backupInfo = readSetting(context.getPackageName() + "_userInfo");
        if (backupInfo != null && PrefsUtils.getJson(context, "userInfo") == null) {
            recallUser = true;
            Logger.logInfo(context, "DotAnalytics.Tracker", "This is a recall user, update user type to settings.system or somewhere.");
            PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "_userType", (short) 2));
            Logger.logInfo(context, "DotAnalytics.Tracker", "Settings.System had backup about userInfo, sync it to local preference.");
            PrefsUtils.putJson(context, "userInfo", this.parseJson(backupInfo));
        }
        try {
            JSONObject currentInfo = PrefsUtils.getJson(context, "userInfo");
            // Starts from the persisted flag, so a change flagged earlier is still treated as
            // pending.
            userInfoChanged = JsonUtils.optBoolean(PrefsUtils.getJson(context, "flag"), "userInfoChanged", false);
            if (currentInfo != null) {
                Logger.logInfo(context, "DotAnalytics.Tracker", "userInfo is not null, update it if necessary.");
                // getJSONObject and getJSONArray throw if a key is missing; the catch at the end
                // then abandons the rest of the update.
                JSONObject appIds = currentInfo.getJSONObject("deftIdList");
                JSONArray subId = currentInfo.getJSONArray("subscriberList");

                String newAppId = appIdProvider.getAppId();
                String appIdInfo = JsonUtils.optString(PrefsUtils.getJson(context, "idInfo"), packageName + "_appIdOk");

                if (appIdInfo != null && appIdInfo.equals("TRUE")) appIdOk = true;

                // An app id is accepted only once, and only if it contains the package name; after
                // that, the "TRUE" marker keeps it from being replaced.
                if ((appIdInfo == null || !appIdInfo.equals("TRUE")) && newAppId != null && newAppId.contains(packageName)) {
                    currentInfo.put("appId", newAppId);
                    currentInfo.put("application", packageName);

                    PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), "appId", newAppId));
                    PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "_appIdOk", "TRUE"));

                    appIdOk = true;
                    userInfoChanged = true;
                }

                String newDeviceId = deviceIdProvider.getDeviceId();
                String deviceIdInfo = JsonUtils.optString(PrefsUtils.getJson(context, "idInfo"), packageName + "_deviceIdOk");

                if (deviceIdInfo != null && deviceIdInfo.equals("TRUE")) deviceIdOk = true;

                // A device id containing the run of fifteen zeros is not accepted, so a later run
                // can try again.
                if ((deviceIdInfo == null || !deviceIdInfo.equals("TRUE")) && !newDeviceId.contains("000000000000000")) {
                    currentInfo.put("deviceId", newDeviceId);

                    PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "_deviceIdOk", "TRUE"));

                    deviceIdOk = true;
                    userInfoChanged = true;
                }

                String newSubId = subscriberIdProvider.getSubscriberId();
                String newDeftId = defaultIdProvider.getDefaultId();
                String deftIdInfo = JsonUtils.optString(PrefsUtils.getJson(context, "idInfo"), packageName + "_" + newSubId + "_defaultIdOk");

                if (deftIdInfo != null && deftIdInfo.equals("TRUE")) defaultIdOk = true;

                // A subscriber not seen before is appended to subscriberList. Its default id
                // replaces the app id only when that default id is accepted; otherwise the app id
                // is stored unmarked, and the branch below can replace it later.
                if (!appIds.has(newSubId)) {
                    subId.put(newSubId);
                    if (newDeftId.contains("000000000000000")) {
                        newDeftId = currentInfo.getString("appId");
                    } else {
                        PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "_" + newSubId + "_defaultIdOk", "TRUE"));
                        defaultIdOk = true;
                    }
                    appIds.put(newSubId, newDeftId);

                    currentInfo.put("subscriberList", subId);
                    currentInfo.put("deftIdList", appIds);
                    userInfoChanged = true;
                } else if (appIds.has(newSubId) && (deftIdInfo == null || !deftIdInfo.equals("TRUE")) && !newDeftId.contains("000000000000000")) {
                    appIds.put(newSubId, newDeftId);

                    currentInfo.put("subscriberList", subId);
                    currentInfo.put("deftIdList", appIds);

                    PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "_" + newSubId + "_defaultIdOk", "TRUE"));
                    defaultIdOk = true;
                    userInfoChanged = true;
                }

                // The current subscriber id is recorded as the user role on every run, whether or
                // not anything changed.
                PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "_userRole", newSubId));

                // userInfo is rewritten, with fresh phone info, timestamp and purpose 1, only when
                // something changed; the system backups are refreshed at the same time.
                if (userInfoChanged) {
                    currentInfo.put("phoneInfo", phoneInfo.getDeviceInfoJson());
                    currentInfo.put("timestamp", DateUtils.getNowMillisLocal());
                    currentInfo.put("purpose", 1);

                    PrefsUtils.putJson(context, "userInfo", currentInfo);
                    PrefsUtils.putJson(context, "flag", JsonUtils.putValue(PrefsUtils.getJson(context, "flag"), "userInfoChanged", true));

                    writeSetting(packageName + "_userInfo", JsonUtils.toJsonString(currentInfo));
                    writeSetting(packageName + "_idInfo", JsonUtils.toJsonString(PrefsUtils.getJson(context, "idInfo")));
                }
            } else {
                // First run: builds userInfo from the providers, substitutes the app id for any
                // device or default id that contains the zero run, and marks each accepted id in
                // idInfo.
                Logger.logInfo(context, "DotAnalytics.Tracker", "userInfo is null, this is a new device, generate user info for it.");
                String appIdInfo = appIdProvider.getAppId();
                if (appIdInfo != null && appIdInfo.length() > 0 && appIdInfo.contains(packageName)) {
                    PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "_appIdOk", "TRUE"));

                    appIdOk = true;
                } else {
                    appIdInfo = appIdProvider.getAppId();
                }

                // This key has no underscore between the package name and "appId".
                PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "appId", appIdInfo));
                PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "_userType", (short) 1));

                String newDeviceId = deviceIdProvider.getDeviceId();
                String deftIdInfo = defaultIdProvider.getDefaultId();
                String subIdInfo = subscriberIdProvider.getSubscriberId();

                JSONObject json = new JSONObject();
                json.put("appId", appIdInfo);
                json.put("application", packageName);
                json.put("versionCode", appInfo.getVersionCode());
                json.put("signature", appInfo.getSignature());
                if (newDeviceId.contains("000000000000000")) {
                    newDeviceId = appIdInfo;
                } else {
                    PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "_deviceIdOk", "TRUE"));

                    deviceIdOk = true;
                }
                json.put("deviceId", newDeviceId);

                JSONArray subidList = new JSONArray();
                subidList.put(subIdInfo);
                json.put("subscriberList", subidList);

                JSONObject deftIdList = new JSONObject();
                if (deftIdInfo.contains("000000000000000")) {
                    deftIdInfo = appIdInfo;
                } else {
                    PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "_" + subIdInfo + "_defaultIdOk", "TRUE"));

                    defaultIdOk = true;
                }

                deftIdList.put(subIdInfo, deftIdInfo);

                json.put("deftIdList", deftIdList);
                json.put("phoneInfo", phoneInfo.getDeviceInfoJson());
                json.put("timestamp", DateUtils.getNowMillisLocal());

                PrefsUtils.putJson(context, "idInfo", JsonUtils.putValue(PrefsUtils.getJson(context, "idInfo"), packageName + "_userRole", subIdInfo));

                // The same object is stored under "userInfoNewly" with purpose 0 and its own
                // changed flag, then stored as "userInfo" with purpose 1.
                json.put("purpose", 0);
                PrefsUtils.putJson(context, "userInfoNewly", json);
                PrefsUtils.putJson(context, "flag", JsonUtils.putValue(PrefsUtils.getJson(context, "flag"), "userInfoNewlyChanged", true));

                json.put("purpose", 1);
                PrefsUtils.putJson(context, "userInfo", json);
                writeSetting(packageName + "_userInfo", JsonUtils.toJsonString(json));
                writeSetting(packageName + "_idInfo", JsonUtils.toJsonString(PrefsUtils.getJson(context, "idInfo")));

                // The flush is requested at once, and USER_INCREASE is queued behind the message
                // now being handled.
                scheduleFlush(0);
                track("USER_INCREASE", 0);
            }

            if (recallUser) {
                track("USER_RECALL", 0);
            }
        } catch (JSONException e) {
            Logger.logException(context, "DotAnalytics.Tracker", "Exception to identify user info", e);
        }
    }

    /**
     * Prefers the id stored in userInfo and falls back to the provider when that is null or empty.
     */
    protected String getAppId() {
        String appId = JsonUtils.optString(PrefsUtils.getJson(context, "userInfo"), "appId");

        if (appId == null || appId.equals("")) appId = appIdProvider.getAppId();

        return appId;
    }

    protected String getDeviceId() {
        String deviceId = JsonUtils.optString(PrefsUtils.getJson(context, "userInfo"), "deviceId");

        if (deviceId == null || deviceId.equals("")) deviceId = deviceIdProvider.getDeviceId();

        return deviceId;
    }

    protected JSONObject getDefaultIds() {
        JSONObject jsonObject = PrefsUtils.getJson(context, "userInfo");

        JSONObject deftIds = null;
        try {
            if (jsonObject != null) {
                deftIds = jsonObject.getJSONObject("deftIdList");
            }
        } catch (JSONException e) {
            Logger.logException(context, "DotAnalytics.Tracker", "Exception to get deftIdList", e);
        }
        return deftIds;
    }

    /**
     * Defaults to 1 when idInfo has no user type; identifyUser writes 1 for a new user and 2 for a
     * recall user.
     */
    protected int getUserType() {
        return JsonUtils.optInt(PrefsUtils.getJson(context, "idInfo"), context.getPackageName() + "_userType", 1);
    }

    protected String getUserRole() {
        String userRole = JsonUtils.optString(PrefsUtils.getJson(context, "idInfo"), context.getPackageName() + "_userRole");
        // With no role stored, the zero run is reported in its place.
        if (userRole == null) userRole = "000000000000000";

        return userRole;
    }

    /**
     * Pairs with buildEventBody: a later event of the same name reports the time since this call.
     * A second call before that event overwrites the first start.
     */
    protected void recordEventTime(String name) {
        Long start = DateUtils.getNowMillisLocal();
        synchronized (eventStartTimes) {
            eventStartTimes.put(name, start);
        }
    }

    /**
     * Header fields: arrow, local time to the millisecond, space-dash-space, the policy's header
     * tag, then two fixed strings, each followed by a tab. Needs the policy loaded by message 0.
     */
    protected String buildHeader() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(Separators.getArrow())
                .append(DateUtils.formatTime(DateUtils.getNowMillisLocal(), "yyyy-MM-dd HH:mm:ss.SSS"))
                .append(Separators.getSpace())
                .append(Separators.getDash())
                .append(Separators.getSpace())
                .append(policy.headerTag)
                .append(Separators.getTab())
                .append("1.0.2")
                .append(Separators.getTab())
                .append("1.6.1")
                .append(Separators.getTab());

        return buffer.toString();
    }

    /**
     * Runs on the tracker thread for each queued event. It consumes the start time, increments the
     * per-name count, may rerun identification and schedule a flush, then appends the id and
     * device fields, user type and role, priority, count, current time and duration.
     */
    protected String buildEventBody(final String name, final int prior) {
        StringBuilder buffer = new StringBuilder();
        Long start = null;
        long duration = 0;

        // Reading and removing in one synchronized block lets a start time be used by only one
        // event.
        synchronized (eventStartTimes) {
            start = eventStartTimes.get(name);
            eventStartTimes.remove(name);
        }

        // The system copy of the counts is restored only when the preferences have none.
        String eventCountInfo = readSetting(context.getPackageName() + "_eventCount");
        if (eventCountInfo != null && PrefsUtils.getJson(context, "eventCount") == null) {
            Logger.logInfo(context, "DotAnalytics.Tracker", "EventCount preferences is null, load it from system.settings");
            PrefsUtils.putJson(context, "eventCount", this.parseJson(eventCountInfo));
        }

        // Counts are per event name; with stored {"LOGIN":4}, a LOGIN event records 5 and stores
        // it in the preferences and, below API 23, in Settings.System.
        long count = JsonUtils.optLong(PrefsUtils.getJson(context, "eventCount"), name, 0l);
        count += 1;
        PrefsUtils.putJson(context, "eventCount", JsonUtils.putValue(PrefsUtils.getJson(context, "eventCount"), name, count));

        writeSetting(context.getPackageName() + "_eventCount", JsonUtils.toJsonString(PrefsUtils.getJson(context, "eventCount")));

        if (policy.idCorrectionEnabled && (!appIdOk || !deviceIdOk || !defaultIdOk)) {
            Logger.logInfo(context, "DotAnalytics.Tracker", "App Id state: " + appIdOk + ", Device Id state: " + deviceIdOk + ", Default Id state: " + defaultIdOk +", Run the id correcting process ...");
            // This is already running on the handler thread, so the identify runs here and the
            // flags checked below hold its outcome.
            identifyUser();
            if (appIdOk && deviceIdOk && defaultIdOk) {
                // nextInt needs a positive bound, so maxFixedDelay must be greater than
                // minFixedDelay, or IllegalArgumentException is thrown.
                Long delay = (policy.maxFixedDelay - policy.minFixedDelay);
                Random random = new Random(DateUtils.getNowMillisLocal());
                // This is an absolute time: now + min + random [0, max-min). With min 60000 and
                // max 120000, the flush lands one to two minutes from now. It is logged as a date
                // and handed to scheduleFlush as the delay from now.
                Long randomDelay = (DateUtils.getNowMillisLocal() + policy.minFixedDelay) + random.nextInt(delay.intValue());

                Logger.logInfo(context, "DotAnalytics.Tracker", "Id correct successfull, " + "flush fixed data in : " + DateUtils.formatTime(randomDelay, "yyyy-MM-dd HH:mm:ss"));
                scheduleFlush(randomDelay.longValue() - DateUtils.getNowMillisLocal());
            }
        }

        // Twelve tab-separated fields. getAppId and getUserRole read values that identifyUser may
        // have just updated.
        buffer.append(getAppId())
                .append(Separators.getTab())
                .append(phoneInfo.getLocale())
                .append(Separators.getTab())
                .append(phoneInfo.getTimeZoneName())
                .append(Separators.getTab())
                .append(phoneInfo.getTimeZoneId())
                .append(Separators.getTab())
                .append(phoneInfo.getNetworkOperatorName())
                .append(Separators.getTab())
                .append(phoneInfo.getNetworkType())
                .append(Separators.getTab())
                .append(phoneInfo.getNetworkAddress())
                .append(Separators.getTab())
                .append(getUserType())
                .append(Separators.getTab())
                .append(getUserRole())
                .append(Separators.getTab())
                .append(prior)
                .append(Separators.getTab())
                .append(count)
                .append(Separators.getTab())
                .append(DateUtils.getNowMillisLocal());

        // A start recorded 1500 ms earlier yields "1500"; with no start, the null-string marker
        // takes its place. Both cases end with a tab so the caller's body follows directly.
        if (start != null) {
            duration = DateUtils.getNowMillisLocal() - start;
            buffer.append(Separators.getTab())
                    .append(duration)
                    .append(Separators.getTab());
        } else {
            buffer.append(Separators.getTab())
                    .append(Separators.getNullString())
                    .append(Separators.getTab());
        }

        return buffer.toString();
    }

    /**
     * Body layout: name, event type, app description, string content and JSON content, with the
     * null-string marker in each content slot that is not filled. track passes type 2 and
     * trackError type 3.
     */
    protected String buildEvent(String name, short event) {
        return name + Separators.getTab() + event + Separators.getTab() +
                this.appInfo.describe() + Separators.getTab() +
                Separators.getNullString() + Separators.getTab() +
                Separators.getNullString() +
                Separators.getNewline();
    }

    /**
     * A null string falls back to the form with no content.
     */
    protected String buildEvent(String name, short event, String content) {
        if (content == null) {
            return buildEvent(name, event);
        }

        return name + Separators.getTab() + event + Separators.getTab() +
                this.appInfo.describe() + Separators.getTab() +
                content + Separators.getTab() +
                Separators.getNullString() +
                Separators.getNewline();
    }

    /**
     * JSON content goes in the last slot; a null object falls back through the string overload to
     * the form with no content.
     */
    protected String buildEvent(String name, short event, JSONObject content) {
        if (content == null) {
            return buildEvent(name, event, (String) null);
        }

        return name + Separators.getTab() + event + Separators.getTab() +
                this.appInfo.describe() + Separators.getTab() +
                Separators.getNullString() + Separators.getTab() +
                content +
                Separators.getNewline();
    }

    /**
     * Adds a system-info field after the app description. The stack trace is stored under
     * "StackTrace" and is an empty string when throwable is null.
     */
    protected String buildErrorEvent(String name, short event, String content, Throwable throwable) {
        StringWriter buffer = new StringWriter();
        PrintWriter writer = new PrintWriter(buffer);
        if (throwable != null) {
            throwable.printStackTrace(writer);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("StackTrace", buffer.toString());
        } catch (JSONException e) {
            Logger.logException(context, "DotAnalytics.Tracker", "Put exception event failed", e);
        }

        if (content == null) {
            return name + Separators.getTab() + event + Separators.getTab() +
                    appInfo.describe() + Separators.getTab() +
                    SystemInfo.getSystemInfo(context) + Separators.getTab() +
                    Separators.getNullString() + Separators.getTab() +
                    json.toString() +
                    Separators.getNewline();
        }

        return name + Separators.getTab() + event + Separators.getTab() +
                appInfo.describe() + Separators.getTab() +
                SystemInfo.getSystemInfo(context) + Separators.getTab() +
                content + Separators.getTab() +
                json.toString() +
                Separators.getNewline();
    }

    /**
     * Each track overload builds the body on the caller's thread and queues it with no delay.
     */
    protected void track(String eventName, int prior) {
        String body = this.buildEvent(eventName, (short) 2);
        sendEvent(eventName, body, prior, 0);
    }

    protected void track(String eventName, String content, int prior) {
        String body = this.buildEvent(eventName, (short) 2, content);
        sendEvent(eventName, body, prior, 0);
    }

    protected void track(String eventName, JSONObject value, int prior) {
        String body = this.buildEvent(eventName, (short) 2, value);
        sendEvent(eventName, body, prior, 0);
    }

    /**
     * A null map is tracked with no content. A null key makes the JSONObject constructor throw
     * NullPointerException, which is logged, and the event is not queued.
     */
    protected void track(String eventName, Map<String, Object> properties, int prior) {
        if (properties == null) {
            track(eventName, prior);
            return;
        }
        try {
            track(eventName, new JSONObject(properties), prior);
        } catch (NullPointerException npe) {
            Logger.logException(context, "DotAnalytics.Tracker", "Can't have null keys in the properties of track!", npe);
        }
    }

    /**
     * Nothing is queued unless the loaded policy enables error events.
     */
    protected void trackError(String name, String content, Throwable throwable, int prior) {
        if (!policy.errorEventEnabled) {
            return;
        }

        String message = this.buildErrorEvent(name, (short) 3, content, throwable);
        sendEvent(name, message, prior, 0);
    }

    /**
     * Wraps whatever default handler exists now, so that handler still runs after the crash is
     * recorded.
     */
    synchronized protected void installCrashHandler() {
        if (!crashHandlerInstalled) {
            Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerWrapper(this, currentHandler));
            crashHandlerInstalled = true;
        }
    }

    /**
     * Returns null for null or malformed input, so callers store null rather than failing.
     */
    protected JSONObject parseJson(String json) {
        JSONObject jsonObject = null;
        if (json != null) {
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Each call gets the poster from EventPoster.getInstance with the current policy.
     */
    protected void scheduleFlush(long startDelay) {
        EventPoster poster = getEventSender(context);
        poster.flushFixed(startDelay);
    }

    public void dispatch(int prior, long startDelay) {
        EventPoster poster = getEventSender(context);
        poster.flushVariable(prior, startDelay);
    }

    protected void scheduleLoadPolicy(long startDelay) {
        EventPoster poster = getEventSender(context);
        poster.loadPolicy(startDelay);
    }

    /**
     * Queues an ALIVE_EVENT with priority 2 and asks the poster to tick with no delay.
     */
    protected void trackAlive() {
        track("ALIVE_EVENT", 2);
        EventPoster poster = getEventSender(context);
        poster.tickAlive(0l);
    }

    private EventPoster getEventSender(Context context) {
        return EventPoster.getInstance(context, policy);
    }

    // 0: load the policy, 1: identify the user, 2: write a queued event
    private class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The policy is fetched again each time message 0 is handled; its switches decide
                // on the crash handler and the package receiver.
                policy = IntegrationManager.getPolicy(context);

                if (policy != null) {
                    policy.init();

                    if (policy.crashHandlerEnabled) {
                        installCrashHandler();
                    }

                    if (policy.packageMonitorEnabled) {
                        // Each message 0 registers a new receiver, and the constructor posts it
                        // once.
                        PackageMonitor receiver = new PackageMonitor();
                        EventTracker.this.context.registerReceiver(receiver, PackageMonitor.INTENT_FILTER);
                    }
                } else {
                    Logger.logInfo(context, "DotAnalytics.Tracker", "mPolicyParser is null in EventTracker.MessageHandler");
                }
            } else if (msg.what == 1) {
                identifyUser();
            } else if (msg.what == 2) {
                // The line written is header + event body + the caller's body, with the body
                // ending in the newline that buildEvent or buildErrorEvent appended; the priority
                // selects the RecordWriter.
                Bundle data = msg.getData();
                String eventName = data.getString("name");
                String body = data.getString("body");
                int prior = data.getInt("prior");

                StringBuilder sb = new StringBuilder();
                sb.append(buildHeader());
                sb.append(buildEventBody(eventName, prior));
                sb.append(body);

                new RecordWriter(prior).write(sb.toString());
            }
        }
    }
}
