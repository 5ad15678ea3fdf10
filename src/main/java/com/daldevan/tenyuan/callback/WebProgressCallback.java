/*
 * Relays load progress for a WebView, matching WebChromeClient's callback signature.
 */
package com.daldevan.tenyuan.callback;

import android.webkit.WebView;

public interface WebProgressCallback {
    void onProgressChanged(WebView view, int newProgress);
}
