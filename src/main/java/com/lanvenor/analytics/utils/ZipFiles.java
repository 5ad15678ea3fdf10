/*
 * Writes a list of files into one zip archive with Commons Compress, one entry per file. Each
 * source file can be deleted once its entry is written.
 */
package com.lanvenor.analytics.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ZipFiles {

    /**
     * Returns null, with nothing written, if the zip file cannot be created.
     */
    public static File zipFiles(List<File> fileList, File zipFile, boolean isFullPath, boolean isDeleteSrcFile){
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(zipFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream zipOutputStream = new org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream(outputStream);
        // A failure on one file is printed and skipped. The loop goes on, and the archive file is
        // still returned.
        for (File f : fileList) {
            try {
                // With isFullPath the entry name is the path as the File holds it, which may be
                // relative. Otherwise only the base name is used, so same-named files from
                // different folders get the same entry name.
                if (isFullPath) {
                    zipOutputStream.putArchiveEntry(new org.apache.commons.compress.archivers.zip.ZipArchiveEntry(f, f.getPath()));
                } else {
                    zipOutputStream.putArchiveEntry(new org.apache.commons.compress.archivers.zip.ZipArchiveEntry(f, f.getName()));
                }
                //writing file content
                FileInputStream in = new FileInputStream(f);
                org.apache.commons.compress.utils.IOUtils.copy(in, zipOutputStream);
                in.close();
                zipOutputStream.closeArchiveEntry();
                // Deletion runs only after the entry has been copied and closed, so a failed copy
                // keeps its source file.
                if (isDeleteSrcFile) {
                    f.delete();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(null != zipOutputStream){
            try {
                // Closing finishes the archive and writes its central directory, after which the
                // zip can be read.
                zipOutputStream.flush();
                zipOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return zipFile;
    }
}
