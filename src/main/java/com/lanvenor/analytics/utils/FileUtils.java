package com.lanvenor.analytics.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    /**
     * The files in the folder, in no particular order; none when it is missing.
     */
    public static List<File> listFiles(String dir) {
        File[] files = new File(dir).listFiles();
        // Arrays.asList gives a fixed-size list, so callers must not add to or remove from the
        // result.
        return files == null ? new ArrayList<File>() : Arrays.asList(files);
    }
}
