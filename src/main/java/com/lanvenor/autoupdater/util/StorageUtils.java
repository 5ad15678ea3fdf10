/*
 * The app's own external Downloads folder; null when external storage is unavailable.
 */
package com.lanvenor.autoupdater.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    public static File getDownloadDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }
}
