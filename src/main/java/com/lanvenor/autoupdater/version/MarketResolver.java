/*
 * Asks PackageManager which activity of one market package would open this app's market details
 * link.
 */
package com.lanvenor.autoupdater.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class MarketResolver {

    // The market's activity that opens a market:// details link, or null
    public static ResolveInfo resolve(Context context, String marketPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.setPackage(marketPackage);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        // No match, including when that package isn't installed, gives null; with several matches
        // the first is taken.
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
