/*
 * Posts a system notification announcing an update from a version profile. Tapping it either opens
 * an installed market app or sends a download task to DownloadManagerService. The choice follows
 * the same rule as the dialog: relay enabled and a market installed. The notification text reuses
 * the dialog's string resources with some placeholders left blank. All methods are static and keep
 * no state between calls.
 */
package com.lanvenor.autoupdater.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.lanvenor.autoupdater.util.AppInfoProvider;
import com.lanvenor.autoupdater.util.IconLoader;
import com.lanvenor.autoupdater.util.ResourceUtils;
import com.lanvenor.autoupdater.util.SizeFormatter;
import com.lanvenor.autoupdater.downloader.DownloadManagerService;
import com.lanvenor.autoupdater.version.MarketResolver;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.util.ArrayList;

public class UpdateNotifier {
    public static void showUpdateNotification(Context context, VersionProfile versionProfile) {
        PendingIntent pendingIntent = null;
        ResolveInfo market = findMarketApp(context, versionProfile.marketArray());
        // When relay is off or no listed market is installed, the notification falls back to a
        // direct download.
        if (versionProfile.marketRelay() && market != null) {
            pendingIntent = buildMarketIntent(context, market);
        } else {
            pendingIntent = buildDownloadIntent(context, versionProfile.downloadUrl(), versionProfile.breakpointSupport());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(context.getString(ResourceUtils.getStringId(context, "updateTitle")))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setLargeIcon(IconLoader.getBitmap(context, context.getApplicationInfo().icon))
                .setContentTitle(context.getString(ResourceUtils.getStringId(context, "updateTitle")))
                .setContentText(context.getResources().getString(
                        ResourceUtils.getStringId(context, "updateMessage"),
                        "",
                        context.getResources().getString(
                                ResourceUtils.getStringId(context, "versionDownloadable"),
                                versionProfile.versionName()),
                        context.getResources().getString(
                                ResourceUtils.getStringId(context, "sizeDownloadable"),
                                SizeFormatter.formatSize(versionProfile.packageSize())),
                        ""))
                .setSubText(context.getResources().getString(
                        ResourceUtils.getStringId(context, "releaseNotes"), versionProfile.releaseNotes()))
                .setContentIntent(pendingIntent)
                .build();
        Notification notification = builder.build();
        // Ongoing keeps the notification from being swiped away, while auto-cancel removes it once
        // it is tapped.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        // Uses the device's default sound and vibration rather than custom ones.
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means a newer update notification replaces any earlier one still shown.
        manager.notify(0, notification);
    }

    /**
     * Returns the resolved activity for the first installed package in list order, or null when
     * none are installed or the list is empty.
     */
    private static ResolveInfo findMarketApp(Context context, ArrayList<String> marketArray) {
        for (String s : marketArray) {
            if (AppInfoProvider.isPackageInstalled(context, s)){
                return MarketResolver.resolve(context, s);
            }
        }
        return null;
    }

    private static PendingIntent buildMarketIntent(Context context, ResolveInfo resolveInfo) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        if (resolveInfo.activityInfo.packageName.equals("com.oppo.market")) {
            goToMarket.setData(Uri.parse("oppomarket://details?packagename=" + context.getPackageName()));
        } else {
            goToMarket.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        }
        return PendingIntent.getActivity(context, 0, goToMarket, 1);
    }

    private static PendingIntent buildDownloadIntent(Context context, String downloadUrl, boolean breakPointSupport) {
        Intent downloadService = new Intent(context, DownloadManagerService.class);
        downloadService.setAction("ADD_TASK");
        downloadService.putExtra("BreakPointSupport", breakPointSupport);
        downloadService.putExtra("DownloadUrl", downloadUrl);
        downloadService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching pending intent keeps
        // its identity but has its extras replaced by the newest URL.
        return PendingIntent.getService(context, 0, downloadService, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
