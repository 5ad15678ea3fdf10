package com.lanvenor.autoupdater.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtils {
    public static int getLayoutId(Context context, String layoutName) {
        Resources resources = context.getResources();
        int layout = resources.getIdentifier(layoutName, "layout", context.getPackageName());
        return layout;
    }

    public static int getViewId(Context context, String id) {
        Resources resources = context.getResources();
        int viewId = resources.getIdentifier(id, "id", context.getPackageName());
        return viewId;
    }

    public static int getStringId(Context context, String id) {
        Resources resources = context.getResources();
        int stringId = resources.getIdentifier(id, "string", context.getPackageName());
        return stringId;
    }

    public static String getString2(Context context, String id) {
        return context.getResources().getString(getStringId(context, id));
    }
}
