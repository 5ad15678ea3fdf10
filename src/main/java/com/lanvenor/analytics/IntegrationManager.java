package com.lanvenor.analytics;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The policy that steers DotAnalytics: built-in defaults, overridden by <files dir>/policy.xml,
 * whose elements are named after the fields. One instance per application context.
 * It never logs through Logger, which reads it on every call.
 */
public class IntegrationManager {
    public static String policyVersion;
    public static boolean useUtc;

    public boolean logEnabled, infoTrackEnabled, errorTrackEnabled, errorEventEnabled;
    public boolean crashHandlerEnabled, packageMonitorEnabled, idCorrectionEnabled, debug;
    public long minFixedDelay, maxFixedDelay, sessionExpiredPeriod;
    public String headerTag;
    public int connectTimeout, socketTimeout;
    // h: tracking on, A: reload after a download, q: alarms wake the device
    public boolean h, A, q;
    // D: error retries, K: 0 stops sending once L deferrals are used, L: offline retries,
    // M: non-Wi-Fi deferrals
    public int D, K, L, M;
    // G: fixed-data (user info), H: record-file, I: policy endpoint
    public String G, H, I;
    // N: alive interval; w/x fixed, y/z policy, B/C variable alarm windows (ms)
    public long N, w, x, y, z, B, C;

    private final Context context;
    /**
     * Keyed by application context, so all activities of one app share one policy; entries are
     * never removed.
     */
    private static final Map<Context, IntegrationManager> instances = new HashMap<Context, IntegrationManager>();

    IntegrationManager(Context context) {
        this.context = context;
        clearCache();
    }

    public static IntegrationManager getInstance(Context context) {
        synchronized (instances) {
            // Mapping to the application context stops each activity context from creating and
            // holding its own instance.
            Context appContext = context.getApplicationContext();
            IntegrationManager policy = instances.get(appContext);
            if (policy == null) {
                policy = new IntegrationManager(appContext);
                instances.put(appContext, policy);
            }
            return policy;
        }
    }

    public static IntegrationManager getPolicy(Context context) {
        return getInstance(context);
    }

    /**
     * Drops the loaded values and returns to the built-in defaults.
     */
    public synchronized void clearCache() {
        // policyVersion and useUtc are static, so resetting any instance resets them for every
        // instance.
        policyVersion = "0";
        useUtc = false;
        logEnabled = false;
        infoTrackEnabled = false;
        errorTrackEnabled = false;
        errorEventEnabled = true;
        crashHandlerEnabled = false;
        packageMonitorEnabled = false;
        idCorrectionEnabled = true;
        debug = false;
        // 60000 ms is 1 minute and 120000 ms 2 minutes; sessions expire after 30000 ms, 30
        // seconds.
        minFixedDelay = 60000L;
        maxFixedDelay = 120000L;
        sessionExpiredPeriod = 30000L;
        headerTag = "DotAnalytics";
        connectTimeout = 15000;
        socketTimeout = 15000;
        h = true;
        A = true;
        q = false;
        D = 3;
        K = 1;
        L = 3;
        M = 3;
        G = "http://analytics.example:30002/userinfo";
        H = "http://analytics.example:30002/records";
        I = "http://analytics.example:30002/policy";
        // N is 1800000 ms, 30 minutes; y and z span 3600000 to 7200000 ms, 1 to 2 hours.
        N = 1800000L;
        w = 60000L;
        x = 120000L;
        y = 3600000L;
        z = 7200000L;
        B = 60000L;
        C = 300000L;
    }

    public void refreshState() {
        init();
    }

    /**
     * Loads policy.xml, where EventPoster saves it, over the current values; a missing file keeps them.
     */
    public synchronized void init() {
        // A missing file keeps the current values, not the defaults; clearCache has to run first
        // for a full reset.
        File file = new File(context.getFilesDir(), "policy.xml");
        if (!file.exists()) {
            return;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    // Depth 2 selects only the root's direct children; the root itself and deeper
                    // elements are skipped.
                    if (type == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                        // nextText leaves the parser on the end tag, so the loop's next() carries
                        // on after this element.
                        String name = parser.getName();
                        set(name, parser.nextText().trim());
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // A parse error stops the load partway; elements applied before it keep their new
            // values.
            Log.e("DotAnalytics.Policy", "Cannot load " + file, e);
        }
    }

    private void set(String name, String value) {
        try {
            // getField finds only public fields, so context cannot be set; an unknown name throws
            // and is logged below.
            Field field = IntegrationManager.class.getField(name);
            Class<?> type = field.getType();
            if (type == boolean.class) {
                // parseBoolean gives true only for "true" in any case, so any other text turns a
                // flag off.
                field.setBoolean(this, Boolean.parseBoolean(value));
            } else if (type == int.class) {
                // Malformed or out-of-range numbers throw, and this element is skipped with the
                // old value kept.
                field.setInt(this, Integer.parseInt(value));
            } else if (type == long.class) {
                field.setLong(this, Long.parseLong(value));
            } else {
                // The other public fields here are Strings; the trimmed text is stored as it
                // stands, an empty one included.
                field.set(this, value);
            }
        } catch (Exception e) {
            Log.w("DotAnalytics.Policy", "Ignoring policy element " + name + ": " + e);
        }
    }
}
