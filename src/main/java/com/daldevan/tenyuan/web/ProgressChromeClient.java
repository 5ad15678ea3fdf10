/*
 * Passes every WebView loading-progress update, from 0 to 100, on to the callback after the base
 * class has handled it.
 */
package com.daldevan.tenyuan.web;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.daldevan.tenyuan.callback.WebProgressCallback;

/**
 * Reports the loading progress to the callback.
 */
public class ProgressChromeClient extends WebChromeClient {
    private WebProgressCallback callback;

    public ProgressChromeClient(WebProgressCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // MainActivity uses this value to show or hide its progress bar.
        callback.onProgressChanged(view, newProgress);
    }
}
