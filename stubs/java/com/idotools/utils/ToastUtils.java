/*
 * Stand-in for com.idotools.utils.ToastUtils (an unpublished utility library, not on Maven Central):
 * only the member the app calls, show(context, text), which shows a short Toast.
 */
package com.idotools.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
