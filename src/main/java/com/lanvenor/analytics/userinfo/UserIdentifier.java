package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.AppInfoProvider;
import com.lanvenor.analytics.deviceinfo.DeviceInfo;

/**
 * Builds and caches an identifier from the EMMC id, device id and subscriber id joined by
 * underscores.
 */
public class UserIdentifier {

    private Context context = null;
    private String cachedIdentifier = null;

    public UserIdentifier(Context context) {
        this.context = context;
    }

    public String getIdentifier() {

        // Computed once per instance; later device changes are not picked up.
        if (cachedIdentifier == null) {
            AppInfoProvider deviceInfo = new DeviceInfo(context);
            String emmcId = deviceInfo.getEmmcId2();
            String deviceId = deviceInfo.getDeviceId2();
            String subscriberId = deviceInfo.getSubscriberId2();
            String identifier = emmcId + "_" + deviceId + "_" + subscriberId;
            cachedIdentifier = identifier;
        }

        return cachedIdentifier;
    }
}
