/*
 * Header map for the check request, preset to declare a UTF-8 JSON body; HttpUtils.post receives
 * it as its header argument.
 */
package com.lanvenor.autoupdater.checker;

import java.util.HashMap;

class RequestHeaders extends HashMap<String, String> {
    final UpdateChecker updater;
    RequestHeaders(UpdateChecker updater) {
        super();
        this.updater = updater;
        put("Content-Type", "application/json; charset=utf-8");
    }
}
