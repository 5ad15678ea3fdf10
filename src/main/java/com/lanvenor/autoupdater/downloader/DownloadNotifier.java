/*
 * Implements DownloadListener by turning one task's lifecycle callbacks into updates of a single
 * system notification. It also records an event for start, success and error. Each callback
 * fetches the task's own NotificationCompat.Builder from the service's task map, changes its text,
 * icon, progress bar and click intent, then posts it under notification id 0. Because every task
 * shares that id, each post replaces the last. Success installs the APK and drops the task. Error
 * turns the notification click into a service intent that adds the download again.
 */
package com.lanvenor.autoupdater.downloader;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanvenor.autoupdater.events.EventsCache;
import com.lanvenor.autoupdater.db.model.DownloadInfo;
import com.lanvenor.autoupdater.util.AppInfoProvider;
import com.lanvenor.autoupdater.util.ResourceUtils;

class DownloadNotifier implements DownloadListener {

    /**
     * The owning service supplies the task map, string resources and the NotificationManager used
     * by every callback.
     */
    final DownloadManagerService service;

    DownloadNotifier(DownloadManagerService service) {
        this.service = service;
    }

    @Override
    public void onStart(Context context, DownloadInfo taskInfo) {
        EventsCache.saveEvent(context.getApplicationContext(), "DownloadStart", null);
        // An empty Intent with request code 0 gives a click action that targets no component;
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same key.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        // Assumes the task is still registered in service.tasks under its key; onSuccess removes
        // it, so no callback for that key should follow.
        android.support.v4.app.NotificationCompat.Builder mBuilder = service.tasks.get(taskInfo.getTaskKey()).getNotificationBuilder();
        mBuilder.setContentText(service.getString(ResourceUtils.getStringId(context, "download_progress"), 0));
        mBuilder.setProgress(100, 0, false).setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setContentIntent(contentIntent);
        Notification note = mBuilder.build();
        // FLAG_NO_CLEAR keeps the user from swiping the notification away while the download is
        // running.
        note.flags = Notification.FLAG_NO_CLEAR;
        // Id 0 is shared by every task and every state, so this post replaces whatever download
        // notification was showing.
        service.notificationManager.notify(0, note);
    }

    @Override
    public void onProgress(Context context, DownloadInfo taskInfo, boolean breakPointSupport) {
        // Multiplying by 100L first keeps the math in long and keeps precision under integer
        // division; for example, 3,000 of 12,000 bytes gives 300,000 / 12,000 = 25.
        int percent = (int)(100L * taskInfo.getDownloadedSize() / taskInfo.getTotalSize());
        android.support.v4.app.NotificationCompat.Builder mBuilder = service.tasks.get(taskInfo.getTaskKey()).getNotificationBuilder();
        mBuilder.setContentText(service.getString(ResourceUtils.getStringId(context, "download_progress"), percent));
        mBuilder.setProgress(100, percent, false);
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT));
        service.notificationManager.notify(0, mBuilder.build());
    }

    @Override
    public void onSuccess(Context context, DownloadInfo taskInfo) {
        EventsCache.saveEvent(context.getApplicationContext(), "DownloadSuccessful", null);
        android.support.v4.app.NotificationCompat.Builder mBuilder = service.tasks.get(taskInfo.getTaskKey()).getNotificationBuilder();
        mBuilder.setContentText(service.getString(ResourceUtils.getStringId(context, "download_success")));
        // A max of 0 removes the progress bar, and the icon switches to the finished-download
        // icon.
        mBuilder.setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_download_done);
        mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT));
        service.notificationManager.notify(0, mBuilder.build());
        // Installation starts before the task is dropped and its notification is cancelled, so the
        // task entry is still there while the builder above is used.
        AppInfoProvider.installApk(context, taskInfo.getApkPath());
        service.tasks.remove(taskInfo.getTaskKey());
        service.notificationManager.cancel(0);
    }

    /**
     * Pausing leaves the notification as it is.
     */
    @Override
    public void onStop(Context context, DownloadInfo taskInfo, boolean breakPointSupport) {

    }

    @Override
    public void onError(Context context, DownloadInfo taskInfo, boolean breakPointSupport) {
        EventsCache.saveEvent(context.getApplicationContext(), "DownloadError", null);
        // Clicking the failure notification sends an ADD_TASK action to the service with the same
        // URL and resume flag, which restarts the download.
        Intent retry = new Intent(context, DownloadManagerService.class);
        retry.setAction("ADD_TASK");
        retry.putExtra("BreakPointSupport", breakPointSupport);
        retry.putExtra("DownloadUrl", taskInfo.getDownloadUrl());
        retry.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent with request code
        // 0, so the click always carries this task's URL.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, retry, PendingIntent.FLAG_UPDATE_CURRENT);
        android.support.v4.app.NotificationCompat.Builder mBuilder = service.tasks.get(taskInfo.getTaskKey()).getNotificationBuilder();
        mBuilder.setContentText(service.getString(ResourceUtils.getStringId(context, "download_failed")));
        mBuilder.setProgress(0, 0, false).setSmallIcon(android.R.drawable.stat_sys_download_done);
        mBuilder.setContentIntent(pendingIntent);
        service.notificationManager.notify(0, mBuilder.build());
    }

}
