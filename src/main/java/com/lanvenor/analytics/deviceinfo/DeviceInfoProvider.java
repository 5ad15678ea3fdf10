/*
 * Abstract contract of device facts; each getter is implemented elsewhere, so callers such as
 * SubscriberIdProvider depend only on these signatures. Most values come back as strings, the
 * screen comes as Android DisplayMetrics, and getDeviceInfoJson gathers its answer into one
 * JSONObject.
 */
package com.lanvenor.analytics.deviceinfo;

import android.util.DisplayMetrics;

import org.json.JSONObject;

/**
 * What the tracker and the id providers read about the device.
 */
public abstract class DeviceInfoProvider {
    public abstract String getOs();

    public abstract String getOsVersion();

    public abstract String getSubscriberId();

    public abstract String getDeviceId();

    public abstract String getEmmcId();

    public abstract String getBrand();

    public abstract String getModel();

    public abstract String getManufacturer();

    public abstract DisplayMetrics getDisplayMetrics();

    public abstract String getNetworkOperatorName();

    public abstract String getLocale();

    public abstract String getTimeZoneName();

    public abstract String getTimeZoneId();

    public abstract String getNetworkType();

    public abstract String getNetworkAddress();

    public abstract JSONObject getDeviceInfoJson();
}
