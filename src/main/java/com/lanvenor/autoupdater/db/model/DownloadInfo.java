/*
 * Plain holder of one task's fields, filled by TaskDao from a row and saved back by it. Several
 * getters are named differently from their setters: getDownloadUrl pairs with setUrl, getApkPath
 * with setFilePath, and getTaskKey returns the same value as getTaskId.
 */
package com.lanvenor.autoupdater.db.model;

/**
 * One download task, a row of the downloadinfo table
 */
public class DownloadInfo {
    private String packageName;
    private String taskId;
    private String url;
    private String filePath;
    private String fileName;
    private long totalSize;
    /**
     * Nothing here ties this value to totalSize; both are set independently.
     */
    private long downloadedSize;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTaskId() {
        return taskId;
    }

    // The service keys its tasks by task id
    public String getTaskKey() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getDownloadUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getApkPath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }
}
