package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.AppInfoProvider;
import com.lanvenor.analytics.deviceinfo.DeviceInfo;

/**
 * Caches the value once per instance; the value comes from getSubscriberId2.
 */
public class AppVersionProvider {

    private Context context = null;
    private String cachedVersionName = null;

    public AppVersionProvider(Context context) {
        this.context = context;
    }

    public String getVersionName() {

        if (cachedVersionName == null) {
            AppInfoProvider deviceInfo = new DeviceInfo(context);

            String versionName = deviceInfo.getSubscriberId2();
            cachedVersionName = versionName;
        }

        return cachedVersionName;
    }
}
