/*
 * Collects identifiers and properties of the device from Build fields, the telephony,
 * connectivity, wifi and window services, the default locale and time zone, plus an eMMC id from
 * Jni. Most string getters never return null. A missing value becomes the string "NULL", or, for
 * the three id getters, a fixed string of fifteen zeros, so callers test for these sentinels.
 * getNetworkAddress picks the wifi or interface-scan path from the active network type.
 * getDeviceInfoJson bundles the OS, brand, model and screen values into one JSON object.
 */
package com.lanvenor.analytics.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.lanvenor.analytics.utils.Jni;
import com.lanvenor.analytics.utils.JsonUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DeviceInfo extends DeviceInfoProvider
{
	private final Context context;

	public DeviceInfo(Context context) {
		this.context = context;
	}

	@Override
	public String getOs() {
		return "Android";
	}

	@Override
	public String getOsVersion() {
		return android.os.Build.VERSION.RELEASE == null ? "NULL" : android.os.Build.VERSION.RELEASE;
	}

	@Override
	public String getSubscriberId() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
		String result = telephonyManager.getSubscriberId();
		// A null or empty subscriber id is replaced by fifteen zeros, and getDeviceId and
		// getEmmcId apply the same fallback, so a missing id and a real one have the same length.
		if (result == null || result.equals(""))
		{
			result = "000000000000000";
		}
		return result;
	}

	@Override
	public String getDeviceId() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
		String result = telephonyManager.getDeviceId();
		if (result == null || result.equals(""))
		{
			result = "000000000000000";
		}
		return result;
	}

	@Override
	public String getEmmcId()
	{
		// The id comes from the Jni singleton, and only a null or empty result is handled here.
		String result = Jni.getInstance().getEmmcId();
		if (result == null || result.equals(""))
		{
			result = "000000000000000";
		}
		return result;
	}

	/**
	 * Get the device brand, returns String "NULL" instead of null, if impossible to retrieve
	 */
	@Override
	public String getBrand() {
		return Build.BRAND == null ? "NULL" : Build.BRAND;
	}

	/**
	 * Get the device model
	 */
	@Override
	public String getModel() {
		return Build.MODEL == null ? "NULL" : Build.MODEL;
	}

	/**
	 * Get the device manufacturer
	 */
	@Override
	public String getManufacturer() {
		return Build.MANUFACTURER == null ? "NULL" : Build.MANUFACTURER;
	}

	/**
	 * Get the display metrics
	 */
	@Override
	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * Get the network operator name
	 */
	@Override
	public String getNetworkOperatorName() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = tm != null ? tm.getNetworkOperatorName() : "NULL";
		// A missing telephony service and an empty operator name both end up as "NULL".
		return carrier == null || carrier.length() == 0 ? "NULL" : carrier;
	}

	@Override
	public String getLocale() {
		Locale locale = Locale.getDefault();
		// Joins language and country with an underscore, so "en" and "US" give "en_US". A locale
		// with no country yields a trailing underscore, such as "en_".
		return locale.getLanguage() + "_" + locale.getCountry();
	}

	@Override
	public String getTimeZoneName() {
		// Passing false asks for the standard-time name even while daylight time is in effect.
		return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
	}

	@Override
	public String getTimeZoneId() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * Get the type name of the active network
	 */
	@Override
	public String getNetworkType() {
		ConnectivityManager connectMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMng != null ?   connectMng.getActiveNetworkInfo() : null;
		String netType = info != null ? info.getTypeName() : "NULL";
		// With no connectivity service or no active network the result is "NULL". Otherwise it is
		// the type name, such as "WIFI" or "MOBILE".
		return netType == null || netType.length() == 0 ? "NULL" : netType;
	}

	/**
	 * Get the ip address of the active wifi or mobile network
	 */
	@Override
	public String getNetworkAddress() {
		ConnectivityManager connectMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectMng != null) {
			NetworkInfo info = connectMng.getActiveNetworkInfo();
			if (info == null) return "NULL";

			// Only the wifi and mobile types get an address. Any other active type, such as
			// ethernet, falls through to "NULL".
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return getWifiIpAddress();
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				return getMobileIpAddress();
			}
		}

		return "NULL";
	}

	/**
	 * Octets are read from the lowest byte up, so 0x0100A8C0 gives 192.168.0.1. The 0xff mask
	 * keeps each octet in 0 to 255 even when the shifted value carries the sign bit.
	 */
	public String formatIpAddress(int ipAddress) {
		StringBuilder ip = new StringBuilder();
		ip.append(ipAddress & 0xff).append(".");
		ip.append((ipAddress >> 8) & 0xff).append(".");
		ip.append((ipAddress >> 16) & 0xff).append(".");
		ip.append((ipAddress >> 24) & 0xff);
		return ip.toString();
	}


	/**
	 * Get the wifi ip address
	 */
	public String getWifiIpAddress() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		String ipStr = formatIpAddress(ip);

		return ipStr == null || ipStr.length() == 0 ? "NULL" : ipStr;
	}


	/**
	 * Get the first non-loopback address of any network interface
	 */
	public String getMobileIpAddress() {
		try {
			// Scans interfaces in enumeration order and returns the first non-loopback address,
			// which may be IPv6 or belong to a non-mobile interface. It returns null, not "NULL",
			// when none is found or the scan throws.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}


		} catch (SocketException ex) {
			Log.e("DotAnalytics.PhoneInfo", "getMobileIpAddress IpAddress" + ex.toString());
		}
		return null;
	}

	@Override
	public JSONObject getDeviceInfoJson()
	{
		JSONObject obj = new JSONObject();
		// Keys and values alternate. Keys are sent exactly as written, so renaming one changes the
		// JSON. Screen numbers are stored as strings, and getDisplayMetrics is queried afresh for
		// each of the three.
		JsonUtils.putPairs(obj,
				"Os", getOs(),
				"OsVersion", getOsVersion(),
				"Brand", getBrand(),
				"Model", getModel(),
				"Manufacture", getManufacturer(),
				"ScreenDpi", String.valueOf(getDisplayMetrics().densityDpi),
				"ScreenHeight", String.valueOf(getDisplayMetrics().heightPixels),
				"ScreenWidth", String.valueOf(getDisplayMetrics().widthPixels));
		return obj;
	}
}
