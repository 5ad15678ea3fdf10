/*
 * Looks up layout, view and string resource ids by name in the app's own package at run time;
 * getIdentifier returns 0 when no resource has that name.
 */
package com.lanvenor.autoupdater.util;

import android.content.Context;

public class ResourceUtils {
    public static int getLayoutId(Context context, String layoutName) {
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    public static int getViewId(Context context, String id) {
        return context.getResources().getIdentifier(id, "id", context.getPackageName());
    }

    public static int getStringId(Context context, String id) {
        return context.getResources().getIdentifier(id, "string", context.getPackageName());
    }

    public static String getStringValue(Context context, String id) {
        // A 0 id here makes getString throw Resources.NotFoundException.
        return context.getResources().getString(getStringId(context, id));
    }
}
