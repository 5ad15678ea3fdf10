// Stand-in for Google Play Services analytics' Logger (not served on Maven Central): only the
// members GoogleAnalyticsIntegration calls.
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
    }
}
