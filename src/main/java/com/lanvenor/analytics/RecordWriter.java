package com.lanvenor.analytics;

import android.content.Context;

import com.lanvenor.analytics.utils.GzipFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * DotAnalytics' record writer.
 * Appends a finished record to its priority's log under <files dir>/analytics-logs, gzips the log
 * into a new "<time>[_<n>]_p<prior>.gz" beside any that still wait for upload, and asks the tracker
 * to dispatch that priority.
 */
public class RecordWriter {
    private final int prior;

    public RecordWriter(int prior) {
        this.prior = prior;
    }

    public void write(String record) {
        // The holder must have been given a context before any record is written.
        Context context = AppContextHolder.getInstance().getContext();
        File dir = new File(context.getFilesDir(), "analytics-logs");
        File log = new File(dir, "p" + prior + ".log");
        try {
            dir.mkdirs();
            // Opened in append mode, so each record joins what the log already holds.
            FileOutputStream out = new FileOutputStream(log, true);
            try {
                out.write(record.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Written under a name the poster does not pick up, then renamed when complete.
            File tmp = new File(dir, "p" + prior + ".tmp");
            GzipFiles.gzipFile(log, tmp, true);
            long time = System.currentTimeMillis();
            File gz = new File(dir, time + "_p" + prior + ".gz");
            // A second write in the same millisecond gets a counter suffix, e.g. 1000_p2.gz, then
            // 1000_1_p2.gz.
            for (int n = 1; gz.exists(); n++) {
                gz = new File(dir, time + "_" + n + "_p" + prior + ".gz");
            }
            // renameTo reports failure by returning false; throwing here skips the dispatch.
            if (!tmp.renameTo(gz)) {
                throw new IOException("Cannot rename " + tmp);
            }
            EventTracker.createTracker(context).dispatch(prior, 0L);
        } catch (IOException e) {
            // Failures are only logged; the caller is never told the record was lost.
            Logger.logException(context, "DotAnalytics.Writer", "Cannot write the record of priority " + prior, e);
        }
    }
}
