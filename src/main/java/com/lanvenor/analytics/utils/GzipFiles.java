package com.lanvenor.analytics.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipFiles {

    /**
     * Both streams are closed even if gzipStream throws. The input is deleted only after a full write.
     */
    public static void gzipFile(File inputFile, File gzipedFile, boolean deleteInput) throws IOException{
        FileInputStream in = new FileInputStream(inputFile);
        FileOutputStream out = new FileOutputStream(gzipedFile);
        try {
            gzipStream(in, out);
        } finally {
            in.close();
            out.close();
        }
        if(deleteInput) {
            inputFile.delete();
        }
    }

    /**
     * Closing the gzip stream also closes out. The caller's later close of out is then an extra
     * call on an already closed stream.
     */
    public static void gzipStream(InputStream in, OutputStream out) throws IOException{
        GZIPOutputStream gout = new GZIPOutputStream(out);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf, 0, buf.length)) != -1) {
            gout.write(buf, 0, len);
        }
        // finish writes the gzip trailer; without it the output is truncated.
        gout.finish();
        gout.close();
    }
}
