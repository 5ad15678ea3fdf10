/*
 * Lets JavaScript in a WebView send analytics calls through the prompt() dialog. attach enables
 * JavaScript and installs a chrome client that wraps the app's own client. When the page calls
 * prompt, the prompt message selects a command and its default value carries the data, which is
 * forwarded to AnalyticsOne. Prompts with any other message, and every other chrome callback, go
 * to the wrapped client unchanged, so existing WebView behaviour is kept.
 */
package com.lanvenor.analyticsone;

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
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsInterfaceBinder {

    /**
     * Read by the inner client, which as a non-static inner class sees whatever this binder last
     * attached.
     */
    private AnalyticsOne analytics;

    public void attach(AnalyticsOne analytics, WebView webView, WebChromeClient client) {
        // Assigned before the client is installed, so a prompt reaching the new client finds
        // analytics already set.
        this.analytics = analytics;
        WebSettings settings = webView.getSettings();
        // Without JavaScript the page cannot call prompt, so no command would ever arrive.
        settings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new JsBridgeChromeClient(client));
    }


    public final class JsBridgeChromeClient extends WebChromeClient {

        WebChromeClient delegate = null;

        public JsBridgeChromeClient(WebChromeClient client) {
            // A plain WebChromeClient stands in when none is given, so every forwarded call has a
            // target with the platform's default behaviour.
            if (client == null) {
                delegate = new WebChromeClient();
            } else {
                delegate = client;
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String type, String data, JsPromptResult result) {
            // trackEv captures data as the event name; trackEkv parses a JSON object whose "id"
            // becomes the event name and the remaining keys the parameters, so
            // {"id":"buy","sku":"a1"} captures buy with {"sku":"a1"} left for
            // AnalyticsUtils.toMap.
            if ("trackEv".equals(type)) {
                analytics.capture(data);
            } else if ("trackEkv".equals(type)) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // remove returns null when there is no "id", and String.valueOf then makes the
                    // event name the text "null".
                    String event = String.valueOf(jsonObject.remove("id"));
                    HashMap<String, String> params = AnalyticsUtils.toMap(jsonObject);
                    analytics.capture(event, params);
                } catch (JSONException e) {
                    // Malformed JSON is only printed; nothing is captured, but the prompt is still
                    // confirmed below.
                    e.printStackTrace();
                }
            } else if ("ekv".equals(type)) {
                try {
                    // ekv and event capture the whole parsed object under a fixed event name.
                    analytics.capture("JS_EKV", new JSONObject(data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("event".equals(type)) {
                try {
                    analytics.capture("JS_EVENT", new JSONObject(data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("debug".equals(type)) {
                analytics.showToast(data);
            } else {
                // Unrecognised messages return the wrapped client's own answer without confirming,
                // leaving the prompt to it.
                return delegate.onJsPrompt(view, url, type, data, result);
            }
            // Confirming and returning true marks the prompt as handled, so the WebView shows no
            // dialog and the page's prompt() call returns.
            result.confirm();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // This and every override below forward to the wrapped client unchanged, keeping its
            // return values and behaviour.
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
