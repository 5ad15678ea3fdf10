/*
 * Joins the EMMC id, device id and subscriber id from DeviceInfo with underscores, with no
 * validity check. The string is cached, so DeviceInfo is queried only on the first call per
 * instance.
 */
package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.DeviceInfo;
import com.lanvenor.analytics.deviceinfo.DeviceInfoProvider;

public class UserIdentifier {

    private Context context = null;
    private String cachedDefaultId = null;

    public UserIdentifier(Context context) {
        this.context = context;
    }

    public String getDefaultId() {

        if (cachedDefaultId == null) {
            DeviceInfoProvider deviceInfo = new DeviceInfo(context);
            String emmcId = deviceInfo.getEmmcId();
            String deviceId = deviceInfo.getDeviceId();
            String subscriberId = deviceInfo.getSubscriberId();
            cachedDefaultId = emmcId + "_" + deviceId + "_" + subscriberId;
        }

        return cachedDefaultId;
    }
}
