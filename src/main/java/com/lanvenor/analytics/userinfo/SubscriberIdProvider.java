/*
 * Lazily reads the subscriber id by building a DeviceInfo from the context given at construction,
 * then keeps the answer in this instance.
 */
package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.DeviceInfo;
import com.lanvenor.analytics.deviceinfo.DeviceInfoProvider;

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

        // A null answer leaves the cache empty, so the next call builds a new DeviceInfo and asks
        // again.
        if (cachedSubscriberId == null) {
            DeviceInfoProvider deviceInfo = new DeviceInfo(context);

            cachedSubscriberId = deviceInfo.getSubscriberId();
        }

        return cachedSubscriberId;
    }
}
