package ch.qos.logback.core.rolling;

import android.content.Context;

import com.lanvenor.analytics.AppContextHolder;
import com.lanvenor.analytics.EventTracker;
import com.lanvenor.analytics.Logger;
import com.lanvenor.analytics.utils.FileUtils;
import com.lanvenor.analytics.utils.GzipFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * DotAnalytics' record writer under an obfuscated name (project logic, not the logback library).
 * Appends a finished record to its priority's log under <files dir>/analytics-logs; when no gzipped
 * file of that priority waits for upload, gzips the log into "<time>_p<prior>.gz" and asks the
 * tracker to dispatch that priority.
 */
public class b_2 {
    private final int prior;

    public b_2(int prior) {
        this.prior = prior;
    }

    public void a(String record) {
        Context context = AppContextHolder.getInstance().getContext();
        File dir = new File(context.getFilesDir(), "analytics-logs");
        File log = new File(dir, "p" + prior + ".log");
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(log, true);
            try {
                out.write(record.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            for (File file : FileUtils.listFiles(dir.getPath())) {
                if (file.getName().contains("p" + prior + ".gz")) {
                    return;
                }
            }
            // Written under a name the poster does not pick up, then renamed when complete.
            File tmp = new File(dir, "p" + prior + ".tmp");
            GzipFiles.gzipFile(log, tmp, true);
            if (!tmp.renameTo(new File(dir, System.currentTimeMillis() + "_p" + prior + ".gz"))) {
                throw new IOException("Cannot rename " + tmp);
            }
            EventTracker.createTracker(context).dispatch(prior, 0L);
        } catch (IOException e) {
            Logger.logException(context, "DotAnalytics.Writer", "Cannot write the record of priority " + prior, e);
        }
    }
}
