/*
 * Downloads one APK over HTTP on a pool thread and reports each stage back through a Handler. The
 * stages are start 0, pause 1, progress 2, error 3 and success 4, and they reach the registered
 * listeners on the handler's thread. start() queues a DownloadThread on the shared executor. The
 * thread learns the size from the first 200 response, or resumes with a Range header into the
 * existing temp file, then streams 4 KB chunks into it. When the stream completes, the file is
 * moved to the APK path, success is posted and the saved task record is deleted. Progress is
 * written to TaskDao only when break-point support is on. stop() cancels the thread, which posts a
 * pause.
 */
package com.lanvenor.autoupdater.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.lanvenor.autoupdater.db.TaskDao;
import com.lanvenor.autoupdater.db.model.DownloadInfo;
import com.lanvenor.autoupdater.util.FileUtils;
import com.lanvenor.autoupdater.util.Logger;
import com.lanvenor.autoupdater.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadTask {

    /**
     * When true, progress is persisted and failures keep downloadedSize so a later run can resume;
     * when false, failures and pauses reset it to 0.
     */
    private boolean breakPointSupport = false;

    /**
     * Stays 0 until a 200 response gives a positive Content-Length, and 0 sends the thread down
     * the fresh-download path.
     */
    private long totalSize = 0;
    private long downloadedSize = 0;

    /**
     * Non-null while a download is queued or running; start() does nothing while it is set, and it
     * is cleared on completion, failure or stop().
     */
    private DownloadThread downloadThread;
    private ThreadPoolExecutor threadPoolExecutor;

    private DownloadInfo taskInfo;

    private String packageName;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * With maxRetries 1, the retry loop runs a single attempt: the first failure raises retryCount
     * to 1 and ends it.
     */
    private int retryCount = 0;
    private int maxRetries = 1;

    private Context context;
    private File storageDir;
    private TaskDao taskDao;

    /**
     * Starts true, so isDownloading() reports false until start() runs, and it returns to true on
     * stop, failure or success.
     */
    private boolean isCanceled = true;
    /**
     * Keyed by caller id, so adding with an id already present replaces that listener.
     */
    private HashMap<String, DownloadListener> listenerHashMap;

    /**
     * Built when the task is constructed, so it binds to that thread's Looper and all notify
     * methods run there.
     */
    Handler downloadHandler = new DownloadHandler(this);

    public DownloadTask(Context context, DownloadInfo taskInfo, ThreadPoolExecutor threadPoolExecutor,
                        NotificationCompat.Builder notificationBuilder, String packageName, boolean breakPointSupport, boolean resumeBreakPoint) {
        this.context = context;
        this.breakPointSupport = breakPointSupport;
        this.threadPoolExecutor = threadPoolExecutor;
        this.notificationBuilder = notificationBuilder;
        this.packageName = packageName;

        this.totalSize = taskInfo.getTotalSize();
        this.downloadedSize = taskInfo.getDownloadedSize();

        this.taskDao = new TaskDao(context);
        this.listenerHashMap = new HashMap<>();
        this.taskInfo = taskInfo;
        this.storageDir = StorageUtils.getDownloadDir(context);
        // Writes the size carried in taskInfo back to the database at once, but only when
        // break-point support is on.
        if(resumeBreakPoint)
            saveProgress();
    }

    /**
     * Resets the retry counter and posts the start message before queueing the thread, so
     * listeners hear onStart before any progress.
     */
    public void start() {
        if(downloadThread == null) {
            this.retryCount = 0;
            isCanceled = false;
            downloadHandler.sendEmptyMessage(0);
            this.downloadThread = new DownloadThread();
            threadPoolExecutor.execute(downloadThread);
        }
    }

    /**
     * Sets canRun false so the read loop exits, and removes the thread from the executor in case
     * it is still queued. Clearing the field lets start() launch a new thread.
     */
    public void stop() {
        if(downloadThread!=null) {
            isCanceled = true;
            downloadThread.cancel(); //取消执行中的下载线程
            threadPoolExecutor.remove(downloadThread); //从线程队列中移除这条下载任务
            downloadThread = null; //释放下载任务线程
        }
    }

    /**
     * Passing null unregisters the id instead of storing a null listener.
     */
    public void addListener(String taskId, DownloadListener downloadListener) {
        if(downloadListener == null)
            removeListener(taskId);
        else
            listenerHashMap.put(taskId, downloadListener);
    }

    public void removeListener(String taskId) {
        if(listenerHashMap.containsKey(taskId))
            listenerHashMap.remove(taskId);
    }

    public boolean isDownloading() {
        return !isCanceled;
    }

    /**
     * Copies the live byte count into taskInfo first, so callers and listeners see the current
     * progress.
     */
    public DownloadInfo getTaskInfo() {
        taskInfo.setDownloadedSize(downloadedSize);
        return taskInfo;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return this.notificationBuilder;
    }

    public void setBreakPointSupport(boolean breakPointSupport) {
        this.breakPointSupport = breakPointSupport;
    }

    /**
     * Returns false if the directory is missing and cannot be created, or if creation throws; the
     * exception is printed, not rethrown.
     */
    private boolean ensureDownloadDir() {
        try {
            File downloadDir = new File(storageDir.toString());
            if(downloadDir.exists()) {
                return true;
            } else {
                if(downloadDir.mkdirs())
                    return true;
                else
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing unless break-point support is on, so the stored row keeps the last size written
     * while it was enabled.
     */
    private void saveProgress() {
        if(breakPointSupport) {
            taskInfo.setDownloadedSize(downloadedSize);
            taskDao.saveTask(taskInfo);
        }
    }

    final void notifyStart() {
        if(!listenerHashMap.isEmpty())
            for(DownloadListener listener : listenerHashMap.values())
                listener.onStart(context, getTaskInfo());
    }

    final void notifyProgress() {
        if(!listenerHashMap.isEmpty())
            for(DownloadListener listener : listenerHashMap.values())
                listener.onProgress(context, getTaskInfo(), breakPointSupport);
    }

    /**
     * Without break-point support, the next start writes from offset 0 and sends a Range starting
     * at 0.
     */
    final void notifyPause() {
        if(!breakPointSupport)
            downloadedSize = 0;
        if(!listenerHashMap.isEmpty())
            for(DownloadListener listener : listenerHashMap.values())
                listener.onStop(context, getTaskInfo(), breakPointSupport);
    }

    final void notifyError() {
        if(!listenerHashMap.isEmpty())
            for(DownloadListener listener : listenerHashMap.values())
                listener.onError(context, getTaskInfo(), breakPointSupport);
    }

    final void notifySuccess() {
        if(!listenerHashMap.isEmpty())
            for(DownloadListener listener : listenerHashMap.values())
                listener.onSuccess(context, getTaskInfo());
    }

    /**
     * Runs the transfer on an executor thread. canRun is volatile because cancel() sets it from
     * another thread while the read loop checks it.
     */
    class DownloadThread extends Thread {
        private URL downloadUrl;
        private HttpURLConnection conn;

        private RandomAccessFile apkFile;
        private InputStream inputStream;

        private int lastNotifyPercent = -1;

        private volatile boolean canRun = true;

        public DownloadThread() {}

        @Override
        public void run() {
            while(retryCount < maxRetries) {
                try {
                    // A file already fully downloaded sends a progress message with arg1 100 and
                    // ends without opening a connection.
                    if(downloadedSize >= totalSize && totalSize > 0) {

                        isCanceled = true;
                        Message msg = new Message();
                        msg.what = 2;
                        msg.arg1 = 100;
                        downloadHandler.sendMessage(msg);

                        retryCount = maxRetries;
                        downloadThread = null;
                        return;

                    }
                    downloadUrl = new URL(taskInfo.getDownloadUrl());
                    conn = (HttpURLConnection)downloadUrl.openConnection();
                    // Connecting may take up to 5 s and each read may wait up to 10 s before
                    // throwing, which drops into the catch below.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    // An unknown size means a fresh download: checkResponse opens the temp file
                    // and records the size from the 200 response.
                    if(totalSize < 1) {
                        checkResponse();
                        Logger.debug("AutoUpdater", "To be download a file whose size is: "+totalSize);
                    } else {
                        File tmpFile = new File(storageDir+"/"+taskInfo.getFileName());
                        // Resuming needs the temp file: writing continues at downloadedSize and
                        // the server is asked for the remaining bytes only.
                        if(tmpFile.exists()) {
                            apkFile = new RandomAccessFile(storageDir+"/"+taskInfo.getFileName(),"rwd");
                            apkFile.seek(downloadedSize);
                            conn.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
                        } else {
                            // The temp file is gone, so the saved progress is cleared and the
                            // download starts over from a full response.
                            totalSize = 0;
                            downloadedSize = 0;
                            saveProgress();
                            checkResponse();
                        }
                    }
                    inputStream = conn.getInputStream();
                    byte[] buffer = new byte[4096];
                    int length;
                    // Stops at end of stream, at cancel, or once the count passes totalSize.
                    while((length = inputStream.read(buffer)) != -1 && downloadedSize <= totalSize && canRun) {
                        apkFile.write(buffer, 0, length);
                        downloadedSize += length;
                        // Posts progress only when the whole percent rises, for example 2,048,000
                        // of 4,096,000 bytes is 50, so there are at most about 101 progress
                        // messages per run.
                        int percent = (int)(downloadedSize*100/totalSize);
                        if(percent > lastNotifyPercent) {
                            lastNotifyPercent = percent;
                            downloadHandler.sendEmptyMessage(2);
                        }
                    }
                    // Reached after the loop ends for any reason; the move, success message and
                    // record deletion happen only when every expected byte arrived.
                    if (downloadedSize >= totalSize) {
                        FileUtils.moveFile(storageDir + "/" + taskInfo.getFileName(), taskInfo.getApkPath());
                        downloadHandler.sendEmptyMessage(4);

                        taskDao.deleteTask(packageName, taskInfo.getTaskKey());

                        downloadThread = null;
                        isCanceled = true;

                    }
                    // Ends the while loop whether or not the download finished; a cancelled run
                    // has already posted its pause from cancel().
                    retryCount = maxRetries;
                    return;
                } catch(Exception e) {
                    // Once cancelled, an exception is expected from the torn-down transfer, so it
                    // ends quietly with no error message.
                    if(!canRun) {
                        retryCount = maxRetries;
                    } else {
                        if(breakPointSupport) {
                            retryCount++;
                            if(retryCount >= maxRetries) {
                                // Progress is saved only when the size is known, so the next
                                // attempt can resume from the stored offset.
                                if(totalSize > 0)
                                    saveProgress();
                                threadPoolExecutor.remove(downloadThread);
                                downloadThread = null;
                                isCanceled = true;
                                downloadHandler.sendEmptyMessage(3);
                            }
                        } else {
                            // Without resume support, partial data is discarded and the error is
                            // reported after the first failure.
                            downloadedSize = 0;
                            retryCount = maxRetries;
                            isCanceled = true;
                            downloadThread = null;
                            downloadHandler.sendEmptyMessage(3);
                        }
                    }
                    e.printStackTrace();
                } finally {
                    // Each resource is closed in its own try, so a failure closing one still lets
                    // the others close.
                    try {
                        if(conn != null)
                            conn.disconnect();
                    } catch (Exception e) {e.printStackTrace();}

                    try {
                        if(inputStream != null)
                            inputStream.close();
                    } catch (Exception e) {e.printStackTrace();}

                    try {
                        if (apkFile != null)
                            apkFile.close();
                    } catch (Exception e) {e.printStackTrace();}
                }
            }
        }

        /**
         * Setting retryCount to the limit stops the loop after the current attempt. Progress is
         * saved first when the size is known, then the pause message triggers onStop.
         */
        public void cancel() {
            canRun = false;
            retryCount = maxRetries; //中断下载后不再重试
            if(totalSize > 0) {
                saveProgress();
            }
            downloadHandler.sendEmptyMessage(1);
        }

        /**
         * Anything but a 200 is only logged. On a 200 with a positive Content-Length, the temp
         * file is created at that full length and the size is stored in both taskInfo and
         * totalSize.
         */
        private void checkResponse() throws IOException {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn("AutoUpdater", "Open connection error: " + conn.getResponseCode());
            } else {
                long contentLength = conn.getContentLength();
                if(contentLength > 0) {
                    ensureDownloadDir();
                    apkFile = new RandomAccessFile(storageDir+"/"+taskInfo.getFileName(), "rwd");
                    apkFile.setLength(contentLength);
                    taskInfo.setTotalSize(contentLength);

                    totalSize = contentLength;

                    // Skips the save when the task was cancelled while the response was read, so
                    // cancel()'s own save is not overwritten.
                    if(canRun)
                        saveProgress();
                }
            }
        }
    }

}
