package com.lanvenor.analytics.appinfo;

/**
 * What the tracker reads about the app itself.
 */
public abstract class AppInfo {
    public abstract String getPackageName();

    public abstract int getVersionCode();

    public abstract String getVersionName();

    /**
     * The distribution channel the build reports; its source is left to implementations.
     */
    public abstract String getChannel();

    public abstract String getSignature();

    public abstract String describe();
}
