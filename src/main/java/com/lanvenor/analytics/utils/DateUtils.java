/*
 * Supplies the current time, Date conversions and the day of month, each in a plain form and a
 * "Local" form. When IntegrationManager.useUtc is set, the Local forms shift the instant back by
 * the default zone's raw and DST offsets, so fields read in the default zone show UTC wall-clock
 * values. The flag is read on every call.
 */
package com.lanvenor.analytics.utils;

import com.lanvenor.analytics.IntegrationManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static Long getNowMillis() {
        // Epoch milliseconds do not depend on the zone or the locale passed here.
        return Calendar.getInstance(Locale.ENGLISH)
                .getTimeInMillis();
    }

    public static Long getNowMillisLocal() {
        if (IntegrationManager.useUtc) {
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            // In a UTC+8 zone this subtracts 28,800,000 ms, so 09:00 local becomes an instant that
            // reads 01:00 locally.
            calendar.add(Calendar.MILLISECOND,
                    -(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)));
            return calendar.getTimeInMillis();
        }
        return getNowMillis();
    }

    public static Date toDate(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.getTime();
    }

    public static Date toDateLocal(long millis) {
        if (IntegrationManager.useUtc) {
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(millis);
            calendar.add(Calendar.MILLISECOND,
                    -(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)));
            return calendar.getTime();
        }
        return toDate(millis);
    }

    public static int getDayOfMonth() {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(getNowMillis());
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int getDayOfMonthLocal() {
        // At 01:00 on the 5th in UTC+8, the shifted instant falls on the 4th, so 4 is returned.
        if (IntegrationManager.useUtc) {
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(getNowMillisLocal());
            return calendar.get(Calendar.DAY_OF_MONTH);
        }
        return getDayOfMonth();
    }

    public static String formatTime(long millis, String pattern) {
        // Formats in the default zone through toDate, not toDateLocal, so no UTC shift applies
        // here.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(toDate(millis));
    }

}
