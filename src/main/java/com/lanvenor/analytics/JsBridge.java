/*
 * Enables JavaScript on a WebView and installs a chrome client that wraps the app's own. Prompt
 * calls whose message is one of five keywords become analytics events or a debug toast and are
 * answered at once. Every other prompt, and every other listed callback, is passed to the wrapped
 * client unchanged.
 */
package com.lanvenor.analytics;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes a page's prompt(data, type) calls to DotAnalytics: trackEv, trackEkv, ekv and event become
 * events, debug a toast; every other prompt and callback goes to the app's own chrome client.
 */
class JsBridge {

    public void register(DotAnalytics analytics, WebView webView, WebChromeClient client) {
        // Scripts must run for the page to call prompt at all.
        webView.getSettings().setJavaScriptEnabled(true);
        // A null client is replaced by a plain WebChromeClient, so delegate is never null. The
        // wrapper replaces whatever chrome client the view had.
        webView.setWebChromeClient(new BridgeChromeClient(analytics, client == null ? new WebChromeClient() : client));
    }

    private static final class BridgeChromeClient extends WebChromeClient {
        final DotAnalytics analytics;
        final WebChromeClient delegate;

        BridgeChromeClient(DotAnalytics analytics, WebChromeClient delegate) {
            this.analytics = analytics;
            this.delegate = delegate;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String type, String data, JsPromptResult result) {
            try {
                if ("trackEv".equals(type)) {
                    analytics.trackEvent(data);
                } else if ("trackEkv".equals(type)) {
                    // For example, data {"id":"buy","n":1} sends event buy with properties
                    // {"n":1}. Without an id, the name becomes the string null.
                    JSONObject jsonObject = new JSONObject(data);
                    analytics.trackEvent(String.valueOf(jsonObject.remove("id")), jsonObject);
                } else if ("ekv".equals(type)) {
                    analytics.trackEvent("JS_EKV", new JSONObject(data));
                } else if ("event".equals(type)) {
                    analytics.trackEvent("JS_EVENT", new JSONObject(data));
                } else if ("debug".equals(type)) {
                    analytics.showToast(data);
                } else {
                    // Unknown types go to the app's client, which then owns the result and decides
                    // whether a dialog appears.
                    return delegate.onJsPrompt(view, url, type, data, result);
                }
            } catch (JSONException e) {
                // Malformed JSON drops the event but still falls through to confirm, so the page's
                // script is not left waiting.
                e.printStackTrace();
            }
            // Handled prompts are answered here, and returning true tells the WebView that no
            // dialog is needed.
            result.confirm();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // This and the overrides below only forward, so the app's client keeps its window,
            // dialog, progress, title and icon behaviour.
            delegate.onCloseWindow(window);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return delegate.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return delegate.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return delegate.onJsConfirm(view, url, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            delegate.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            delegate.onReceivedIcon(view, icon);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            delegate.onReceivedTitle(view, title);
        }

        @Override
        public void onRequestFocus(WebView view) {
            delegate.onRequestFocus(view);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The delegate's return value decides whether a file chooser is shown; forwarding it
            // leaves that choice with the app.
            return delegate.onShowFileChooser(view, filePathCallback, fileChooserParams);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            delegate.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            delegate.onHideCustomView();
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            delegate.onPermissionRequest(request);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            delegate.onPermissionRequestCanceled(request);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            delegate.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            delegate.onGeolocationPermissionsHidePrompt();
        }
    }
}
