/*
 * Reports to Umeng through MobclickAgent's static calls, using the application context that
 * initialize saves, so initialize must run before the other methods. Automatic activity duration
 * tracking is switched off, so pages are marked by hand. Starting an activity opens a page named
 * after it and resumes the session; stopping it closes the page and pauses. Screen and session
 * payloads drive each of those halves on their own. Events go out as a string map with "mask" and
 * "prior" removed.
 */
package com.lanvenor.analyticsone.integrations;

import android.app.Activity;
import android.content.Context;

import com.lanvenor.analyticsone.AnalyticsOne;
import com.lanvenor.analyticsone.Integration;
import com.lanvenor.analyticsone.AnalyticsUtils;
import com.lanvenor.analyticsone.payload.EventPayload;
import com.lanvenor.analyticsone.payload.IdentifyPayload;
import com.lanvenor.analyticsone.payload.ScreenPayload;
import com.lanvenor.analyticsone.payload.SessionPayload;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class UmengAnalyticsIntegration extends Integration {
    static final String UMENG_ANALYTICS_KEY = "Umeng Analytics";
    /**
     * Application context saved by initialize; it stays null until then.
     */
    private Context mContext;

    @Override
    public void initialize(AnalyticsOne analyticsOne) {
        mContext = analyticsOne.getApplication();
        // With automatic tracking off, the onPageStart and onPageEnd calls made here are the only
        // page records.
        MobclickAgent.openActivityDurationTrack(false);
        // Asks the Umeng SDK to record the app's uncaught exceptions as well.
        MobclickAgent.setCatchUncaughtExceptions(true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        MobclickAgent.onPageStart(activity.getComponentName().toShortString());
        // The page is opened before the session resumes, and onActivityStopped closes it before
        // pausing, so the two calls mirror each other.
        MobclickAgent.onResume(mContext);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        MobclickAgent.onPageEnd(activity.getComponentName().toShortString());
        MobclickAgent.onPause(mContext);
    }

    @Override
    public void screen(ScreenPayload payload) {
        Activity activity = payload.getActivity();
        String pageName = payload.getPageName();
        ScreenPayload.ScreenState state = payload.getState();
        // A blank name falls back to the activity's short component string, the same page name the
        // lifecycle methods use, so a start and its matching end name the same page.
        pageName = AnalyticsUtils.isBlank(pageName) ? activity.getComponentName().toShortString() : pageName;
        if (state == ScreenPayload.ScreenState.resume) MobclickAgent.onPageStart(pageName);
        else MobclickAgent.onPageEnd(pageName);
    }

    @Override
    public void identify(IdentifyPayload identifyInfoPayload) {
        super.identify(identifyInfoPayload);
    }

    @Override
    public void event(EventPayload payload) {
        String eventName = payload.getEventName();
        Map<String, String> properties = payload.getProperties();
        // Without a map, the JSON is turned into a map; if that also yields null, the event is
        // sent with no attributes.
        if (properties == null) properties = AnalyticsUtils.toMap(payload.getJson());
        if (properties != null) {
            properties.remove("mask");
            properties.remove("prior");
            MobclickAgent.onEvent(mContext, eventName, properties);
        } else {
            MobclickAgent.onEvent(mContext, eventName);
        }
    }

    @Override
    public void session(SessionPayload payload) {
        if (payload.getState() == SessionPayload.SessionState.resume) {
            MobclickAgent.onResume(mContext);
        } else {
            MobclickAgent.onPause(mContext);
        }
    }

    @Override
    public void flush() {
        super.flush();
    }

    @Override
    public Object getUnderlyingInstance() {
        return super.getUnderlyingInstance();
    }

    @Override
    public String key() {
        return UMENG_ANALYTICS_KEY;
    }

    @Override
    public int mask() {
        return 2;
    }

}
