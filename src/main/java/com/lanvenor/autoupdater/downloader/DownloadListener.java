package com.lanvenor.autoupdater.downloader;

import android.content.Context;

import com.lanvenor.autoupdater.db.model.DownloadInfo;

public interface DownloadListener {

    public void onStart(Context context, DownloadInfo task);

    public void onResume(Context context, DownloadInfo task, boolean sucess);

	public void onPause(Context context, DownloadInfo task);

	public void onStop(Context context, DownloadInfo task,boolean sucess);

	public void onFinish(Context context, DownloadInfo task,boolean sucess);

}
