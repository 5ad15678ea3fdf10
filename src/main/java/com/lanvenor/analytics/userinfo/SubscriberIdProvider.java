package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.AppInfoProvider;
import com.lanvenor.analytics.deviceinfo.DeviceInfo;

/**
 * Caches the value once per instance; the value comes from getSubscriberId.
 */
public class SubscriberIdProvider {

    private Context context = null;
    private String cachedSubscriberId = null;

    public SubscriberIdProvider(Context context) {
        this.context = context;
    }

    public String getSubscriberId() {

        if (cachedSubscriberId == null) {
            AppInfoProvider deviceInfo = new DeviceInfo(context);

            cachedSubscriberId = deviceInfo.getSubscriberId();
        }

        return cachedSubscriberId;
    }
}
