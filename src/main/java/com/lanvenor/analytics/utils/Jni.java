package com.lanvenor.analytics.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the eMMC CID as the kernel's sysfs shows it.
 */
public class Jni {
    private static final Jni instance = new Jni();

    public static Jni getInstance() {
        return instance;
    }

    /**
     * Null when the device has no readable eMMC CID.
     */
    public String getEmmcId() {
        try {
            // Only the first block device's CID is read.
            BufferedReader reader = new BufferedReader(new FileReader("/sys/block/mmcblk0/device/cid"));
            try {
                String cid = reader.readLine();
                // trim drops surrounding spaces; an empty file gives null.
                return cid == null ? null : cid.trim();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // A missing file and a denied read both end here as null.
            return null;
        }
    }
}
