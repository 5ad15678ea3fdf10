/*
 * Turns the numbered messages posted by a DownloadTask into calls to that task's matching notify
 * method, on the thread whose Looper was current when the task was built.
 */
package com.lanvenor.autoupdater.downloader;

import android.os.Handler;
import android.os.Message;

class DownloadHandler extends Handler {

    final DownloadTask downloadTask;

    DownloadHandler(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes: 0 start, 1 pause, 2 progress, 3 error, 4 success; any other value is ignored.
        if(msg.what == 0)
            downloadTask.notifyStart();
        else if(msg.what == 1)
            downloadTask.notifyPause();
        else if(msg.what == 2)
            downloadTask.notifyProgress();
        else if(msg.what == 3)
            downloadTask.notifyError();
        else if(msg.what == 4)
            downloadTask.notifySuccess();
    }

}
