/*
 * Reports a changed URL to a listener as one string.
 */
package com.daldevan.tenyuan.callback;

public interface UrlCallback {
    void onUrlChanged(String url);
}
