/*
 * Gathers device readings (CPU ABI, memory, disk, battery, uptime, orientation, connectivity,
 * ringer state) as strings and joins them into one tab-separated record in getSystemInfo. Memory
 * and disk figures are in MB; total memory is read once from /proc/meminfo and kept in a static
 * field. Battery, orientation and connectivity can return null, which string concatenation writes
 * as "null".
 */
package com.lanvenor.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.Separators;

public class SystemInfo {
    /**
     * Set when the class loads, so getUptimeSeconds counts whole seconds from then.
     */
    private static long startTimeSeconds = DateUtils.getNowMillisLocal()/1000;
    private static boolean enabled = true;
    /**
     * Zero means not yet read; a failed read leaves it zero, so the next call tries again.
     */
    private static long cachedMemTotal = 0;

    /**
     * Reads the first line of /proc/meminfo, its total in kB, and divides by 1024, so the
     * cached value is in MB. Example: 2048000 kB gives 2000.
     */
    private static long readTotalMemoryMb() {
        if (cachedMemTotal == 0) {
            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                String load = reader.readLine();

                // Get the Number value from the string
                Pattern p = Pattern.compile("(\\d+)");
                Matcher m = p.matcher(load);
                String value = "";
                // Keeps the last run of digits found on that line.
                while (m.find()) {
                    value = m.group(1);
                }
                reader.close();
                cachedMemTotal = Long.parseLong(value)/1024;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return cachedMemTotal;
    }

    static String isEnabledString() { return Boolean.toString(enabled); }
    static String getCpuAbi() { return Build.CPU_ABI; }

    static String getUsedMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        // Subtracts available memory, turned from bytes into MB, from the cached total. Example: a
        // total of 2000 MB and availMem 524288000 bytes give "1500".
        return Long.toString(readTotalMemoryMb() - mi.availMem/(1024*1024));
    }
    static String getTotalMemory(Context context) { return Long.toString(readTotalMemoryMb()); }
    static String getDiskUsed() {
        StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        // Casting to long before multiplying keeps the byte count from overflowing int. Example:
        // 1000000 blocks of 4096 bytes are 4096000000 bytes, reported as 3906 MB.
        long sdTotal = (long) stat.getBlockCount() * stat.getBlockSize();
        long sdAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        return Long.toString((sdTotal - sdAvailable)/(1024*1024));
    }
    static String getDiskTotal() {
        StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        long sdTotal = (long) stat.getBlockCount() * stat.getBlockSize();
        return Long.toString(sdTotal/(1024*1024));
    }

    static String getBatteryLevel(Context context) {
        try {
            // With a null receiver, registerReceiver only returns the sticky battery broadcast; if
            // none comes back, the resulting exception is caught and null is returned.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Example: level 45 on scale 50 gives "90.0"; a missing level or a scale of zero or
            // less gives null.
            if (level > -1 && scale > 0) {
                return Float.toString(((float)level/scale) * 100.0f);
            }
        } catch (Exception e) {
            Logger.logException(context, "DotAnalytics.SystemInfo", "Can't get batter level", e);
        }
        return null;
    }

    static String getUptimeSeconds() {
        return String.valueOf(DateUtils.getNowMillisLocal()/1000 - startTimeSeconds);
    }

    static String getOrientation(Context context) {
        String orientation = null;
        // Any orientation outside these four cases leaves the result null.
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "Landscape";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "Portrait";
                break;
            case Configuration.ORIENTATION_SQUARE:
                orientation = "Square";
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                orientation = "Unknown";
                break;
        }
        return orientation;
    }

    static String getConnectivity(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // "true" only when there is an active network that is both available and connected; an
            // exception while checking gives null.
            return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected() ? "true" : "false";
        } catch (Exception e) {
            Logger.logException(context, "DotAnalytics.SystemInfo", "Got exception determining connectivity", e);
        }
        return null;
    }

    static String isSilent(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        switch( audio.getRingerMode() ){
            case AudioManager.RINGER_MODE_SILENT:
                return "true";
            // Vibrate mode counts as silent too.
            case AudioManager.RINGER_MODE_VIBRATE:
                return "true";
        }

        return "false";
    }

    static String getSystemInfo(Context context) {
        // Eleven fields in a fixed order, joined by Separators.getTab(); a reader must split on
        // the same separator and expect this order.
        return SystemInfo.getCpuAbi()+Separators.getTab()+
                SystemInfo.getUsedMemory(context)+Separators.getTab()+
                SystemInfo.getTotalMemory(context)+Separators.getTab()+
                SystemInfo.getDiskUsed()+Separators.getTab()+
                SystemInfo.getDiskTotal() + Separators.getTab() +
                SystemInfo.getBatteryLevel(context) + Separators.getTab() +
                SystemInfo.getUptimeSeconds() + Separators.getTab() +
                SystemInfo.getOrientation(context) + Separators.getTab() +
                SystemInfo.getConnectivity(context) + Separators.getTab() +
                SystemInfo.isSilent(context) + Separators.getTab() +
                SystemInfo.isEnabledString();
    }
}
