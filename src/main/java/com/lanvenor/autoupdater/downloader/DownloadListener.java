/*
 * Callbacks through which a download task reports its lifecycle: start, progress, success, stop
 * and error, each with the task record. Progress, stop and error also carry whether resuming is
 * supported.
 */
package com.lanvenor.autoupdater.downloader;

import android.content.Context;

import com.lanvenor.autoupdater.db.model.DownloadInfo;

public interface DownloadListener {

    public void onStart(Context context, DownloadInfo task);

    public void onProgress(Context context, DownloadInfo task, boolean breakPointSupport);

	public void onSuccess(Context context, DownloadInfo task);

	public void onStop(Context context, DownloadInfo task,boolean breakPointSupport);

	public void onError(Context context, DownloadInfo task,boolean breakPointSupport);

}
