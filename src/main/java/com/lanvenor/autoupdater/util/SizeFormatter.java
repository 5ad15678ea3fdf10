/*
 * Formats a byte count with 1024-based units and at most one decimal, for example 1536 gives
 * "1.5KB" and 1048576 gives "1MB"; below 1024 the raw count is shown.
 */
package com.lanvenor.autoupdater.util;

import java.text.DecimalFormat;

public class SizeFormatter {
    public static String formatSize(long size) {
        DecimalFormat df = new DecimalFormat(".#");
        if (size < 1024)
            return size + "B";
        else if (size < 1024 * 1024)
            return df.format(size / 1024.0) + "KB";
        else if (size < 1024 * 1024 * 1024)
            return df.format(size / 1024.0 / 1024) + "MB";
        else
            return df.format(size / 1024.0 / 1024 / 1024) + "GB";
    }
}
