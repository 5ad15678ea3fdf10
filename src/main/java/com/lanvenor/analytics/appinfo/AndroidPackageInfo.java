/*
 * Reads the running app's package name, version name and code, signing certificates and a channel
 * value from manifest meta-data once, in the constructor, then serves them through the AppInfo
 * getters. describe() joins the name, version name, version code and channel with tabs. A missing
 * package is logged instead of thrown, and the fields not yet set keep their defaults.
 */
package com.lanvenor.analytics.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.lanvenor.analytics.Logger;
import com.lanvenor.analytics.utils.Separators;

public class AndroidPackageInfo extends AppInfo {

    private String packageName;
    private int versionCode;
    private String versionName;
    private String signature;
    /**
     * Stays as the Separators "NULL" placeholder unless the application info carries a meta-data
     * bundle.
     */
    private String channel = Separators.getNullString();

    public AndroidPackageInfo(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final StringBuilder sb = new StringBuilder();
        try {
            packageName = context.getPackageName();
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            // Each signature's hex character form is appended with no separator, so several
            // certificates yield one long string.
            for (Signature signature : packageInfo.signatures) {
                sb.append(signature.toCharsString());
            }
            signature = sb.toString();

            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (null != applicationInfo && null != applicationInfo.metaData) {
                // If the bundle lacks the key, String.valueOf(null) stores the text "null", not
                // the placeholder.
                final Object channel = applicationInfo.metaData.get("UMENG_CHANNEL");
                this.channel = String.valueOf(channel);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(context, "AndroidPackageInfo", "System information constructed with a context that apparently doesn't exist.", e);
        }
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String describe() {
        return getPackageName() + Separators.getTab()
                + getVersionName() + Separators.getTab()
                + getVersionCode() + Separators.getTab()
                + getChannel();
    }
}
