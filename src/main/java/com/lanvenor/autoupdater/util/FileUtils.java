/*
 * File helpers. closeQuietly closes a stream and only logs a failure, copyFile streams one file
 * into another, and moveFile copies then deletes the source, so a failed copy leaves the source in
 * place.
 */
package com.lanvenor.autoupdater.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static int counter = 0;

    public static void closeQuietly(Closeable target) {
        try {
            if (target != null) {
                target.close();
            }

        } catch (IOException e) {
            Logger.warnWithException("StorageHelper", "Failed to close the target", e);
        }
    }

    /**
     * @param src according to the absolute path of the source file.
     * @param dest the absolute path of the destination file.
     */
    public static void moveFile(String src,String dest) {
        // Nothing happens when both paths are equal or the source is missing.
        if(!src.equals(dest)) {
            File srcFile = new File(src);
            File destFile = new File(dest);
            if(srcFile.exists()) {
                if(destFile.exists()) {
                    // Any existing destination is removed first, and its parent directory, taken
                    // as everything before the last "/", is created if needed.
                    destFile.delete();
                }
                File dir = new File(dest.substring(0, dest.lastIndexOf("/")));
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                if (copyFile(srcFile, destFile)) {
                    srcFile.delete();
                }
            }
        }
    }

    public static boolean copyFile(File srcFile, File destFile) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int len = 0;
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // The explicit closes turn close errors into a false result; the finally block closes
            // again, which does nothing on an already closed file stream.
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }
}
