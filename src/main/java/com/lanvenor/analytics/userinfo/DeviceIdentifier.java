/*
 * Builds a device id as "<emmc part>_<device id>" from DeviceInfo, replacing an EMMC id judged
 * invalid with a hash of the device id. The result is cached, so DeviceInfo is queried once per
 * instance.
 */
package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.DeviceInfo;
import com.lanvenor.analytics.deviceinfo.DeviceInfoProvider;

import java.util.UUID;

public class DeviceIdentifier {

    private Context context = null;
    private String cachedDeviceId = null;

    public DeviceIdentifier(Context context) {
        this.context = context;
    }

    public String getDeviceId() {

        if (cachedDeviceId == null) {
            DeviceInfoProvider deviceInfo = new DeviceInfo(context);

            String emmcId = deviceInfo.getEmmcId();
            String deviceId = deviceInfo.getDeviceId();

            // EMMC ID is invalid and device id is valid: derive the first part from the device id.
            if (!isValidId(emmcId) && isValidId(deviceId)) {
                emmcId = toUuid(deviceId);
            }

            // If both ids are invalid, the EMMC id is kept as it was read.
            cachedDeviceId = emmcId + "_" + deviceId;
        }

        return cachedDeviceId;
    }

    /**
     * An id counts as invalid when it contains a run of 15 zeros anywhere in the string.
     */
    public boolean isValidId(String id) {
        return !id.contains("000000000000000");
    }

    /**
     * Hashes the id's bytes, in the platform default charset, into a name-based UUID and drops its
     * four hyphens, giving 32 hex characters. The same device id always maps to the same value.
     */
    private String toUuid(String id) {
        UUID u = UUID.nameUUIDFromBytes(id.getBytes());
        String result = u.toString();
        return result.substring(0, 8) + result.substring(9, 13)
                + result.substring(14, 18) + result.substring(19, 23)
                + result.substring(24);
    }
}
