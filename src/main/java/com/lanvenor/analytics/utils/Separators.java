/*
 * Returns fixed separator strings used to build tab-separated records and similar text.
 */
package com.lanvenor.analytics.utils;

public class Separators {

    public static String getTab() {
        return "\t";
    }

    public static String getSpace() {
        return " ";
    }

    /**
     * The "NULL" text stands for a missing value, as in AndroidPackageInfo's default channel.
     */
    public static String getNullString() {
        return "NULL";
    }

    public static String getArrow() {
        return ">";
    }

    public static String getDash() {
        return "-";
    }

    public static String getNewline(){
        return "\n";
    }
}
