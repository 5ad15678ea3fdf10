/*
 * Hands the URL of every page that finishes loading to the callback.
 */
package com.daldevan.tenyuan.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldevan.tenyuan.callback.UrlCallback;

/**
 * Reports each finished page's URL to the callback.
 */
public class UrlWebViewClient extends WebViewClient {
    private UrlCallback callback;

    public UrlWebViewClient(UrlCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // MainActivity stores this URL in the history when it is not yet there.
        callback.onUrlChanged(url);
    }
}
