/*
 * Lazily created, process-wide holder for a single Context. DotAnalytics stores its context here
 * from its constructor, and the last setContext call wins.
 */
package com.lanvenor.analytics;

import android.content.Context;

/**
 * Holds the application context.
 */
public class AppContextHolder {

    AppContextHolder() {
    }

    public synchronized static AppContextHolder getInstance() {
        if (instance == null) {
            instance = new AppContextHolder();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    private static AppContextHolder instance;
    private Context context;
}
